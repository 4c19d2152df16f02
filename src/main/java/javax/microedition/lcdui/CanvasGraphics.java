/*
 * Draws onto an Android Canvas, reusing one Paint whose style is switched between stroke and fill
 * by preparePaint, and turns anchor flags, angles and half-pixel offsets into Canvas calls. Clip
 * state is mirrored in clipX, clipY, clipWidth and clipHeight so the getters answer without
 * querying the canvas. setClip replaces the clip by restoring to its own save point, while
 * clipRect intersects and reads the result back. Color, font and text alignment stay in the shared
 * Paint until changed. drawRegion either rotates and scales the canvas or, when the static switch
 * is off, mirrors pixels inside the source bitmap.
 */
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

public final class CanvasGraphics 
{

    /**
     * The save count taken by this instance's last setClip on its own canvas.
     */
    private int clipSaveCount = -1;

    public Canvas canvas;
    private Paint paint;
	private int color;
	
	/**
	 * Leaves canvas null, so the public field must be assigned before any draw call.
	 */
	public CanvasGraphics()
	{
		initState();
	}
	
    public CanvasGraphics(Canvas canvas)
    {
        this.canvas = canvas;
        
        // The clip starts as the whole canvas at the origin, and clipX and clipY stay 0.
        this.clipWidth = canvas.getWidth();
    	this.clipHeight = canvas.getHeight();
    	
    	int width = canvas.getWidth();
    	int height = canvas.getHeight();
    	
    	initState();
	}
    
    /**
     * Static, so every instance uses the same drawRegion branch.
     */
    private static boolean useCanvasTransform = true;

    // style 1 strokes, anything else fills
    private Paint preparePaint(int style)
    {
    	// Mutates and returns the shared paint, so the style and anti-aliasing set here carry into
    	// later calls.
    	Paint p = paint;
    	p.setAntiAlias(true);
    	p.setStyle((style == 1) ? Paint.Style.STROKE : Paint.Style.FILL);
    	return p;
    }
    
    public static int getDebugColor(int color) 
    {
    	return 0xFF00FF;
    }
    
    
    private void initState()
    {
    	paint = new Paint();
    	paint.setDither(false);
    	
    	paint.setStrokeWidth(1.0f);
    	paint.setStrokeCap(Paint.Cap.SQUARE);
    	
    	font = Font.getDefault();
    	tempRect = new RectF();
    	path = new Path();
    }
    
    private Font font;
    private RectF tempRect;
    private Path path;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    
    /**
     * A null argument falls back to Font.getDefault(), so font is never null after this
     * call.
     */
    public final void setFont(Font f) 
    {
    	if (f == null)
    		f = Font.getDefault();
    	
		font = f;
		f.applyTo(paint);
    }
    
    // anchor bits: 1 = horizontal center, 2 = vertical center, 8 = right, 0x20 = bottom
    public final void drawRegion(BitmapImage image, int xSrc, int ySrc, int width, int height, int transform, int x_dest, int y_dest, int anchor) 
    {
		// A region with zero or negative size draws nothing.
		if((width<=0) || (height <=0))
			return;   	
    	
    	if (useCanvasTransform) 
    	{
			// Saved only for non-zero transforms, and matched by the restore after drawing.
			if (transform != 0) 
				canvas.save();

			// transforms above 3 swap the width and height of the drawn area
			if(transform <= 3)
			{
				// For example, a 40x20 region with anchor 1|0x20 at (100,100) is placed at
				// (80,80).
				if ((anchor & 1) != 0)
					x_dest -= width >> 1;
				else 
		        	if ((anchor & 8) != 0)
		        		x_dest -= width;
				if ((anchor & 2) != 0)
					y_dest -= height >> 1;
				else 
		        	if ((anchor & 0x20) != 0)
		        		y_dest -= height;	
			}
			else
			{
				// With width 40 and height 20, anchor 8 subtracts 20 here, because the drawn area
				// is 20 wide.
				if ((anchor & 1) != 0)
					x_dest -= height >> 1;
				else 
		        	if ((anchor & 8) != 0)
		        		x_dest -= height;
				if ((anchor & 2) != 0)
					y_dest -= width >> 1;
				else 
		        	if ((anchor & 0x20) != 0)
		        		y_dest -= width;	
				
			}
			
	    	// Each case rotates or scales about a corner of the destination box, then moves
	    	// x_dest/y_dest to where the bitmap's top-left must land. For case 2 with x 10 and
	    	// width 40, scaling by -1 about x=50 maps a draw spanning 50..90 onto 50..10.
	    	switch(transform)
	    	{
	    		case 5: 
	    			canvas.rotate(90,x_dest + height, y_dest);  
	    			x_dest=x_dest+height;
	    		break;
	    		
	    		case 3: 
	    			canvas.rotate(180, x_dest+width, y_dest+height); 
	    			x_dest=x_dest+width;
	    			y_dest=y_dest+height;
	    		break;
	    		
	    		case 7: 
	    			canvas.rotate(90,x_dest+height,y_dest+width);
	    			canvas.scale(-1, 1,x_dest+height,y_dest+width);
	    			y_dest=y_dest+width;
	    			x_dest=x_dest+height;
	    		break;
	    		
	    		case 2: 
	    			canvas.scale(-1, 1, x_dest + width, y_dest);
	    			x_dest=x_dest+width; 
	    		break;
	    		
	    		case 4: 
	    			canvas.rotate(-90, x_dest, y_dest);
	    			canvas.scale(-1, 1, x_dest, y_dest);
	    		break;
	    		
	    		case 1: 
	    			canvas.scale(1,-1,x_dest,y_dest+height); 
	    			y_dest = y_dest+height; 
	    		break;
	    		
	    		case 6: 
	    			canvas.rotate(-90, x_dest, y_dest+width); 
	    			y_dest = y_dest+width; 
	    		break;
	    	} 
	    	
	    	// A partial region is drawn by offsetting the whole bitmap and clipping to the box:
	    	// with xSrc 16 and width 16 at x_dest 0, the bitmap starts at -16 and columns 16..31
	    	// show.
	    	if((width == image.width) && (height == image.height))
	    	{
	    		canvas.drawBitmap(image.bitmap,  x_dest, y_dest,null);
	    	}
	    	else
	    	{
		      	canvas.save(Canvas.CLIP_SAVE_FLAG);
		    	canvas.clipRect(x_dest, y_dest, x_dest + width, y_dest + height, Region.Op.INTERSECT);
		    	canvas.drawBitmap(image.bitmap,  x_dest - xSrc, y_dest - ySrc,null); 	    		
	    		canvas.restore();
	    	}
	    	

	    	if (transform != 0) 
				canvas.restore();
	    	return;
    	}
    	else
    	{

	    	// In this branch the anchor offsets do not swap dimensions for any transform, and a
	    	// center bit is applied on top of a right or bottom bit.
	    	if ((anchor & 8) != 0)
	    		x_dest -= width;
	    	if ((anchor & 0x20) != 0)
	    		y_dest -= height;
	    	if ((anchor & 2) != 0)
	    		y_dest -= height >> 1;
	    	if ((anchor & 1) != 0)
	    		x_dest -= width >> 1;
	    	
	    	
	    	if (transform != 0) 
				canvas.save();
	    	
			Paint p = preparePaint(0);
			
			canvas.save();
			
			boolean flipped = false;
			int [] pixels = null;
			// The mirrored transforms 1, 2, 4 and 7 are drawn by flipping the top-left width x
			// height pixels of the bitmap in place; the original pixels are written back after
			// drawing.
			if((transform==2)|| (transform==7) ||(transform==4) ||(transform==1))
			{
				flipped = true;
				pixels = new int[width*height];
				image.bitmap.getPixels(pixels,0,width,0,0,width,height);
				
				if(!image.isMutable())
				{
					image.bitmap = Bitmap.createBitmap(width,height, image.bitmap.getConfig());
				}
				
				int len = pixels.length;
				int pixels2[] = new int[len];
			     
				// mirror each row horizontally
				for(int yy=0;yy<height;yy++)
				{ 
					for(int xx = 0; xx< width; xx++)
					{
						// With width 4, a row a b c d becomes d c b a.
						pixels2[yy*width + xx] = pixels[yy*width +(width - xx - 1)];
					}
				}
				
				image.bitmap.setPixels(pixels2,0,width,0,0,width,height);
			}
	    	
	    	Rect src;    
	    	Rect dst;                                                                                                                       
	    	
			switch (transform) 
	        {
	            case 1: 
	            	src = new Rect(0-xSrc, ySrc,0-xSrc+width, ySrc+height);				
	        		dst = new Rect(x_dest-width,y_dest+height,x_dest+width-width,y_dest+height+height);	
	        		canvas.rotate(180,x_dest,y_dest+height);
	            	break;
	            	
	            case 2: 
	            	src = new Rect(0-xSrc, ySrc,0-xSrc+width, ySrc+height);
	        		dst = new Rect(x_dest,y_dest,x_dest+width, y_dest+height);
	            	break;
	            	
	            case 4: 
	            	src = new Rect(0-xSrc, ySrc,0-xSrc+width, ySrc+height);
	        		dst = new Rect(x_dest-width,y_dest , x_dest+width-width, y_dest+height);
	        		canvas.rotate(-90,x_dest,y_dest);
	            	break;
	            	
	            case 3: 
	            	src = new Rect(xSrc, ySrc,xSrc+width, ySrc+height);				
	        		dst = new Rect(x_dest-width,y_dest+height,x_dest,y_dest+height+height);
	        		canvas.rotate(180,x_dest,y_dest+height);
	            	break;
	            	
	            case 6: 
	            	src = new Rect(xSrc, ySrc,xSrc+width, ySrc+height);				
	        		dst = new Rect(x_dest-width,y_dest,x_dest+width-width, y_dest+height);	
	        		canvas.rotate(-90,x_dest,y_dest);
	            	break;
	            	
	            case 0:
	            	src = new Rect(xSrc, ySrc,xSrc+width, ySrc+height);
	        		dst = new Rect(x_dest,y_dest,x_dest+width, y_dest+height);
	        		break;
	            case 7:
	        		src = new Rect(0-xSrc, ySrc,0-xSrc+width, ySrc+height);
	        		dst = new Rect(x_dest-height,y_dest ,x_dest+width-height, y_dest+height);
	        		canvas.rotate(90,x_dest,y_dest+height);
	        		break;
	        	case 5:
	        		src = new Rect(xSrc, ySrc,xSrc+width, ySrc+height);
	        		dst = new Rect(x_dest-height,y_dest ,x_dest+width-height, y_dest+height);
	        		canvas.rotate(90,x_dest,y_dest+height);
	        		break;
	        	default:
	        		src = new Rect(xSrc, ySrc,xSrc+width, ySrc+height);
	        		dst = new Rect(x_dest,y_dest,x_dest+width, y_dest+height);
	        }
				
			canvas.drawBitmap(image.bitmap, src, dst,p);
			
			if(flipped)
			{
				image.bitmap.setPixels(pixels,0,width,0,0,width,height);
			}

			canvas.restore();
	    	
    	}
    }
         
    
    public final void drawRGB(int argb[], int offset, int scanlength, int x, int y, int width, int height, boolean alpha)
    {
        Paint p = preparePaint(0);
        
        // When the absolute scan length is shorter than a row, nothing is drawn.
        if(Math.abs(scanlength) < width) 
        {
        	String pd = "DRAWRGB ERROR: " + offset + " " + scanlength + " " + x + " " + y + " " + width + " " + height + " " + alpha;
        }
        else
        {
        	canvas.drawBitmap(argb, offset, scanlength, x, y, width, height, alpha, p);
        }
    }
    
    // anchor bits: 1 = horizontal center, 2 = vertical center, 4 = left, 8 = right, 0x10 = top, 0x20 = bottom
    public final void drawString(String s, int x, int y, int anchor)
    {
        int countChars = s.length();

        // With no vertical bit, the text is anchored at the top; with no horizontal bit, it is
        // anchored at the left.
        if (((anchor & 0x10) == 0) && ((anchor & 0x20) == 0)&& ((anchor & 2) == 0))
        {
            anchor |= 0x10;
        }
        
        if (((anchor & 4) == 0) && ((anchor & 1) == 0) && ((anchor & 8) == 0)) 
        {
            anchor |= 4;
        }
        if ((anchor & 4) != 0)
        {
        	// The alignment stays in the shared paint for later text.
        	paint.setTextAlign(Paint.Align.LEFT);
        }
        else if ((anchor & 8) != 0)
        {
        	paint.setTextAlign(Paint.Align.RIGHT);
        }
        else if ((anchor & 1) != 0)
        {
        	paint.setTextAlign(Paint.Align.CENTER);
        }
        // Canvas draws text from its baseline and ascent is negative, so with ascent -12 a top
        // anchor at y 10 draws at 22, a vertical-center anchor draws at 16, and 0x20 keeps y as
        // the baseline.
        if ((anchor & 0x10) != 0)
        {
        	y -= paint.ascent();
        }
        else if ((anchor & 2) != 0)
        {
        	y -= paint.ascent() / 2.0f;
        }
        Paint p = preparePaint(0);
        
        canvas.drawText(s,0, countChars,x, y, p);
    }

    public final void drawImage(BitmapImage image, int x, int y, int anchor) 
    {
    	Paint p = preparePaint(0);
    	int w = image.getWidth();
        int h = image.getHeight();
        // Offsets stack: a 32x16 image with anchor 1|2 at (50,50) is drawn at (34,42).
        if ((anchor & 8) != 0)
        	x -= w;
        if ((anchor & 0x20) != 0)
        	y -= h;
        if ((anchor & 2) != 0)
        	y -= h >> 1;
        if ((anchor & 1) != 0)
        	x -= w >> 1;
        canvas.drawBitmap(image.bitmap,   x,y,p);
    }


    public final void drawLine(int x1, int y1, int x2, int y2) 
    {
    	// A zero-length line becomes a 1x1 fillRect, so its single pixel is still set.
    	if((x1==x2) && (y1==y2))
    	{
    		fillRect(x1, y1, 1, 1);
    		return;
    	}

        Paint p = preparePaint(1);

        // always draw from the upper end point
        if (y1 > y2) 
        {
        	int tmp = y1;
        	y1=y2;
        	y2=tmp;
        	
        	int tmp2 = x1;
        	x1=x2;
        	x2=tmp2;
        }
        
    	// The half-pixel shift centers the one-pixel stroke on pixel centers, so whole pixels are
    	// covered.
    	canvas.drawLine(x1+0.5f, y1+0.5f, x2+0.5f, y2+0.5f, p);    	
    }
    
 
    public final void drawRect(int x, int y, int width, int height) 
    {
        // The OR is non-negative only when both sizes are, so a negative width or height draws
        // nothing; drawRect(5,5,0,3) becomes a line from (5,5) to (5,8).
        if ((width | height) >= 0) 
        {
            if ((width | height) == 0) 
            {
                fillRect(x, y, 1, 1);
            }
            else if (width == 0)
            {
                drawLine(x, y, x, y + height);
            }
            else if (height == 0)
            {
                drawLine(x, y, x + width, y);
            }
            else 
            {
                Paint p = preparePaint(1);
                // Because the stroke is centered on pixel centers, the outline covers width+1 by
                // height+1 pixels.
                canvas.drawRect(x+0.5f, y+0.5f, x+width+0.5f, y+height+0.5f, p);
            }
        }
    }

    public final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle)
    {
        Paint p = preparePaint(1);
        
        RectF oval = new RectF(x, y, x + width, y + height);
        
        // Canvas measures angles clockwise from three o'clock, so the start and sweep are both
        // negated. Start 90 with arc 90 becomes start 270 with sweep -90, running from the top to
        // the left.
        canvas.drawArc(oval, 360 - startAngle, -arcAngle, false, p);
    }

    public final void fillRect(int x, int y, int width, int height) 
    {
        Paint p = preparePaint(0);
        // No half-pixel offset here, so the fill covers exactly width by height pixels.
        canvas.drawRect(x, y, x + width, y + height, p);
    }

    
    public final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) 
    {
        Paint p = preparePaint(0);

        RectF oval = new RectF(x, y, x + width, y + height);
       
        
        // Mirrored as in drawArc: both angles are negated.
        canvas.drawArc(oval, 360 - startAngle, -arcAngle, true, p);
    }

    public final void setClip(int x, int y, int width, int height)
    {
    	// A negative origin is clamped to 0 and the size shrinks by the same amount: x -5 with
    	// width 20 becomes x 0 with width 15.
    	if(x<0)
    	{
    		width+=x;
    		x=0;
    	}
    		try
    		{
    			
        		if(y < 0)
        		{
        			height+=y;
        			y=0;
        		}
        		
    		clipX = x;
    		clipY = y;
    		clipWidth = width;
    		clipHeight = height;	
    	try 
    	{
	    	// Restoring to the earlier save also drops any canvas state saved after it. REPLACE
	    	// lets the new clip grow past the old one.
	    	if(clipSaveCount> 0)
	    	canvas.restoreToCount(clipSaveCount);
    	}
    	catch(Exception e)  { }
    	
    	clipSaveCount = canvas.save();
    	canvas.clipRect(clipX , clipY, clipX + clipWidth, clipY + clipHeight, Region.Op.REPLACE);					  			
    	}
		catch(Exception e) {
			e.getMessage();
		}
    	
    }

    public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
    {
    	// Reuses one Path, so reset must clear the previous triangle; filling closes the shape
    	// implicitly.
    	Path p = path;
    	p.reset();
    	
    	p.moveTo(x1, y1);
    	p.lineTo(x2, y2);
    	p.lineTo(x3, y3);
        canvas.drawPath(p, preparePaint(0));
    }

    public final void clipRect(int x, int y, int width, int height)
    {
    	// If either size is negative, the clip becomes empty.
    	if((width | height) < 0)
    	{
    		width  = 0;
    		height = 0;
    	}
    	
    	canvas.clipRect(x, y, x+width, y+height);
    	// Reading back the canvas bounds makes the fields hold the intersection with the earlier
    	// clip.
    	clipX = canvas.getClipBounds().left;
    	clipY = canvas.getClipBounds().top;
    	clipWidth = canvas.getClipBounds().right  - clipX;
    	clipHeight= canvas.getClipBounds().bottom - clipY;
    }




    public final void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
    {
    	RectF r = tempRect;
    	// Unlike fillRect, the box is shifted half a pixel, matching drawRect's outline.
    	r.set(x+0.5f, y+0.5f, x + width+0.5f, y + height+0.5f);
        // The radii are half the arc sizes.
        Paint p = preparePaint(0);
        canvas.drawRoundRect(r, arcWidth * 0.5f, arcHeight * 0.5f, p);
    }
    public final Font getFont() {
		return font;
	}

	public final int getClipHeight() {
		return clipHeight;
	}

	public final int getClipWidth() {
		return clipWidth;
	}

	public final int getClipX() {
		return clipX;
	}

	public final int getClipY() {
		return clipY;
	}

	public final void setRGB(int r, int g, int b) 
    {
    	// Each component must lie in 0..255; r=256 gives 0x100>>8 = 1, and any negative value sets
    	// high bits, so both throw.
    	if (((r | g | b) >> 8) != 0) 
    		throw new IllegalArgumentException();
    	final int ALPHA = 0xff000000;
    	// color keeps only RGB, and the paint always gets full opacity.
    	color = r << 16 | g << 8 | b;
    	paint.setColor(ALPHA | color);
    }
    
    public final void setColor(int rgb) 
    {
    	final int COLOR_MASK = 0x00ffffff;
    	final int ALPHA = 0xff000000;
        // The alpha byte of the argument is dropped: 0x80FF0000 stores 0xFF0000 and paints
        // 0xFFFF0000.
        color = COLOR_MASK & rgb;
    	paint.setColor(ALPHA | color);
    }
}
