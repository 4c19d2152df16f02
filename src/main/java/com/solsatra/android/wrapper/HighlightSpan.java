/*
 * Text span that draws its characters and then a bar 4 pixels high, in the span's own color,
 * across the vertical middle of the text.
 */
package com.solsatra.android.wrapper;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public final class HighlightSpan extends ReplacementSpan {

	private int color = 0xff000000;
	private float textSize;
	/**
	 * Set in getSize and read in draw, so draw uses the size and width from the last measurement.
	 */
	private int measuredWidth;

	public HighlightSpan(int color) {
		this.color = color;
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end,
			float x, int top, int y, int bottom, Paint paint) {

		Paint newPaint = new Paint();
		newPaint.setColor(this.color);
		paint.setTextSize(textSize);
		String s = text.subSequence(start, end).toString();
		canvas.drawText(s, x, y, paint);
		// Ascent is negative, so with ascent -30 and descent 8 the bar starts 11 pixels above the
		// baseline, in the middle of the glyphs.
		float lineY = y + (paint.ascent() + paint.descent()) / 2;
		canvas.drawRect(x, lineY, x + measuredWidth, lineY + 4, newPaint);

	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end,
			Paint.FontMetricsInt fm) {
		textSize = paint.getTextSize();
		measuredWidth = (int) paint.measureText(text, start, end);
		return measuredWidth;
	}

}
