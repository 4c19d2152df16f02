/*
 * Static utilities shared across the game. They include a byte cursor over data (read and write
 * calls advance the same pos), counted reads from an InputStream, and 13-bit fixed-point math
 * where 8192 stands for 1.0 or one full turn. There is also a sprite rotator, integer geometry, an
 * LCG random source and time/number formatting. drawRotated fills GameController.rgbBuffer and
 * records the offset and size in static fields, which flushBuffer reads next. The rotator must run
 * before flushBuffer, and clipping is on only during drawSpriteClipped.
 */
package com.solsatra.android.GAND.GloftMOTR;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.CanvasGraphics;
import javax.microedition.lcdui.BitmapImage;

public final class Util
{
    /**
     * Big-endian cursor: setData resets pos to 0, and reads and writes advance pos. Going past the
     * end throws ArrayIndexOutOfBoundsException.
     */
    public static byte[] data;
    private static int pos;
    private static boolean clipEnabled;
    private static int offsetX;
    private static int offsetY;
    private static int bufW;
    private static int bufH;
    private static int[] pixelBuf;
    private static long seed;
    /**
     * Copied from GameController once, when this class is initialized; later changes there are not
     * seen.
     */
    public static final int unit;
    public static final int screenWidth;
    public static final int screenHeight;
    public static InputStream input;
    private static int bytesRead;
    
    /**
     * Computed in long because time is long. Example: time 250, duration 1000, from 0, to 100
     * gives 25. A duration of 0 throws ArithmeticException.
     */
    public static int lerp(final long time, final long duration, final int from, final int to) {
        return (int)(from + (to - from) * time / duration);
    }
    
    /**
     * Returns the first matching index, or -1.
     */
    public static int indexOf(final short[] array, final int value) {
        for (int i = 0; i < array.length; ++i) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }
    
    public static void writeByte(final byte value) {
        Util.data[Util.pos++] = value;
    }
    
    /**
     * Shifts the elements after index one slot left within the first length slots; the last slot
     * keeps its old value. Example: length 5, index 1 moves slots 2..4 to 1..3.
     */
    public static void removeElement(final int index, final int length, final Object array) {
        System.arraycopy(array, index + 1, array, index, length - index - 1);
    }
    
    /**
     * Rotates into the buffer around (0,0) with clipping off, unless a caller has turned it on.
     * Nothing is drawn until flushBuffer.
     */
    public static void drawSprite(final SpriteFont spriteFont, final int module, final int sin, final int cos) {
        drawRotated(spriteFont, module, spriteFont.getPalette(), 0, 0, sin, cos, 13);
    }
    
    /**
     * Clipping is enabled just for this call. The buffer is flushed only when part of the sprite
     * lands on the 800x480 area.
     */
    public static void drawSpriteClipped(final SpriteFont spriteFont, final int module, final CanvasGraphics graphics, final int x, final int y, final int sin, final int cos) {
        final int palette = spriteFont.getPalette();
        Util.clipEnabled = true;
        if (drawRotated(spriteFont, module, palette, x, y, sin, cos, 13)) {
            flushBuffer(graphics, x, y);
        }
        Util.clipEnabled = false;
    }
    
    /**
     * Uses the offset and size recorded by the last drawRotated, with bufW as the row stride.
     */
    public static void flushBuffer(final CanvasGraphics graphics, final int x, final int y) {
        GameController.drawPixelBlock(graphics, GameController.rgbBuffer, 0, Util.bufW, x + Util.offsetX, y + Util.offsetY, Util.bufW, Util.bufH, true, 0);
    }
    
    public static void drawImage(final BitmapImage image, final int transform, final int x, final int y) {
        GameController.drawImage(image, image.getWidth(), image.getHeight(), transform, x, y, 3);
    }
    
    static void check(final boolean condition, final String message) {
        if (!condition) {
            log(message);
            try {
                throw new Exception(message);
            }
            catch (Exception ex) {
                log(ex.toString());
                log(ex.getMessage());
            }
        }
    }
    
    public static void copyShorts(final short[] source, final short[] target) {
        System.arraycopy(source, 0, target, 0, source.length);
    }
    
    // Line intersection in integer math; the result goes to out and true means it lies within both segments' ranges.
    public static boolean intersectLines(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3, final int x4, final int y4, final int[] out) {
        final int dx1 = x1 - x2;
        final int dy1 = y1 - y2;
        final int dx2 = x3 - x4;
        final int dy2 = y3 - y4;
        final int termA1 = dy1 * x2;
        final int termA2 = dx1 * y2;
        final int termB1 = dy2 * x3;
        final int termB2 = dx2 * y3;
        final int crossA = dy1 * dx2;
        final int offsetB = (termB1 - termB2) * dy1;
        final int crossB = dy2 * dx1;
        final int offsetA = (termA1 - termA2) * dy2;
        if (crossA != crossB) {
            final int y = (offsetA - offsetB) / (crossA - crossB);
            // x comes from a vertical segment's x when either segment is vertical. Otherwise it
            // comes from a line whose dy is not zero.
            out[0] = x1 == x2 ? x1 : x3 == x4 ? x3 : dy2 != 0 ? (dx2 * y - termB2 + termB1) / dy2 : (dx1 * y - termA2 + termA1) / dy1;
            out[1] = y;
        }
        return inRange(out[0], x1, x2) && inRange(out[0], x3, x4) && inRange(out[1], y1, y2) && inRange(out[1], y3, y4);
    }
    
    // Rotates a sprite module into the shared RGB buffer using 13-bit fixed-point sin/cos; false when clipped away entirely.
    private static boolean drawRotated(final SpriteFont spriteFont, final int module, final int palette, final int x, final int y, final int sin, final int cos, final int precision) {
        // Pixels come from the font's cache if present. Otherwise a cached image is read into
        // pixelBuf, which grows when too small, or getPixels fills pixelBuf. Rows are expected to
        // have a stride of width.
        int[] pixels = spriteFont.cachedPixelsAt(module, palette);
        if (pixels == null) {
            final BitmapImage image = spriteFont.cachedImageAt(module, palette);
            if (image == null) {
                Util.pixelBuf = spriteFont.getPixels(module, palette, Util.pixelBuf);
            }
            else {
                final int size = image.getWidth() * image.getHeight();
                if (Util.pixelBuf == null || Util.pixelBuf.length < size) {
                    Util.pixelBuf = new int[size];
                }
                GameController.readPixels(image, Util.pixelBuf, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
            }
            pixels = Util.pixelBuf;
        }
        final int left = spriteFont.partLeft(module);
        final int top = spriteFont.partTop(module);
        final int width = spriteFont.partWidth(module);
        final int height = spriteFont.partHeight(module);
        final int right = left + width;
        final int bottom = top + height;
        final int absSin = sin < 0 ? -sin : sin;
        final int absCos = cos < 0 ? -cos : cos;
        // The output box is the rotated rectangle's extent plus 1. Example: a quarter turn (sin
        // 8192, cos 0) gives outW = height + 1 and outH = width + 1.
        int outW = (width * absCos + height * absSin >> 13) + 1;
        int outH = (absCos * height + absSin * width >> 13) + 1;
        // srcX/srcY are the smallest rotated corner coordinates, rounded. They are the output's
        // top-left in rotated space.
        int srcY = roundShift(min4(-sin * left + top * cos, -sin * right + top * cos, -sin * left + bottom * cos, -sin * right + bottom * cos), 13);
        int srcX = roundShift(min4(left * cos + top * sin, right * cos + top * sin, left * cos + bottom * sin, right * cos + bottom * sin), 13);
        int destX = x + srcX;
        int destY = y + srcY;
        if (Util.clipEnabled) {
            // A sprite fully outside returns false and leaves the buffer as it was. Trimming an
            // edge moves srcX/srcY by the same amount, so the remaining pixels still sample the
            // same source points.
            if (destX >= 800 || destX + outW <= 0 || destY >= 480 || destY + outH <= 0) {
                return false;
            }
            if (destX < 0) {
                srcX -= destX;
                outW = destX + outW;
                destX = 0;
            }
            if (destX + outW > 800) {
                outW = 800 - destX;
            }
            if (destY < 0) {
                srcY -= destY;
                outH += destY;
                destY = 0;
            }
            if (destY + outH > 480) {
                outH = 480 - destY;
            }
        }
        if (GameController.rgbBuffer == null || GameController.rgbBuffer.length < outW * outH) {
            // Grown to 1.5 times the needed size, so slightly larger sprites later reuse it.
            GameController.rgbBuffer = new int[outW * outH * 3 / 2];
        }
        final int[] buffer = GameController.rgbBuffer;
        int index = 0;
        for (int row = 0; row < outH; row++) {
            int col = 0;
            while (col < outW) {
                final int px = col + srcX;
                final int py = row + srcY;
                // Each output pixel is mapped back through the inverse rotation into module
                // coordinates. Pixels landing outside the module are written as 0, which has zero
                // alpha in ARGB.
                final int u = roundShift(px * cos - py * sin, 13) - left;
                final int v = roundShift(px * sin + py * cos, 13) - top;
                if (u >= 0 && u < width && v >= 0 && v < height) {
                    buffer[index] = pixels[v * width + u];
                }
                else {
                    buffer[index] = 0;
                }
                col++;
                index++;
            }
        }
        Util.offsetX = destX - x;
        Util.offsetY = destY - y;
        Util.bufW = outW;
        Util.bufH = outH;
        return true;
    }
    
    private static void log(final String message) {
    }
    
    /**
     * LCG: seed = (seed·59050 + 177148) mod 14348907, and seed starts at 0. The first call
     * nextRandom(0,9) sets seed to 177148 and returns 8. A negative max makes low equal max, so
     * the result is max.
     */
    public static int nextRandom(final int min, final int max) {
        final int low = (max < 0) ? max : min;
        Util.seed = (Util.seed * 59050L + 177148L) % 14348907L;
        return (int)Util.seed % (max - low + 1) + low;
    }
    
    public static int scaleByWidth(final int offset, final int value) {
        return GameController.sinFixed(GameController.screenWidth - offset) * value >> 12;
    }
    
    /**
     * A negative number is shown as its absolute value with text 1147, zero uses text 1145, and
     * anything else uses textId. The text parameter flag is cleared afterward, so it does not leak
     * into later strings.
     */
    public static String lookupText(final int number, final int textId) {
        int value = number;
        int id = textId;
        if (value < 0) {
            value = -value;
            id = 1147;
        }
        else if (value == 0) {
            id = 1145;
        }
        GameController.setTextParam(GameController.formatNumber(value));
        final String text = GameController.applyTextParams(GameController.getString(id));
        GameController.textParamSet = false;
        return text;
    }
    
    /**
     * Rounds half away from zero. Example: with shift 13, 12288 gives 2 and −12288 gives −2.
     */
    private static int roundShift(final int value, final int shift) {
        int result;
        if (value >= 0) {
            result = value + (1 << shift - 1) >> shift;
        }
        else {
            result = -(-value + (1 << shift - 1) >> shift);
        }
        return result;
    }
    
    public static int readIntBE(final byte[] bytes, final int offset) {
        return (0xFF & bytes[offset]) << 24 | (0xFF & bytes[offset + 1]) << 16 | (0xFF & bytes[offset + 2]) << 8 | (0xFF & bytes[offset + 3]);
    }
    
    /**
     * Rectangles are {minX, minY, maxX, maxY}. Edges are inclusive, so touching rectangles
     * overlap.
     */
    public static boolean overlaps(final int[] a, final int[] b) {
        return a[0] <= b[2] && a[1] <= b[3] && a[2] >= b[0] && a[3] >= b[1];
    }
    
    public static boolean overlaps(final int[] a, final short[] b) {
        return a[0] <= b[2] && a[1] <= b[3] && a[2] >= b[0] && a[3] >= b[1];
    }
    
    /**
     * Moves current toward target by |step| without passing it; the sign of step is ignored.
     * Example: (0, −3, 5) gives 3, and (4, 3, 5) gives 5.
     */
    static float approach(final float current, final float step, final float target) {
        float result = current;
        if (result != target) {
            final boolean increasing = result < target;
            final float next = (increasing ? 1.0f : -1.0f) * Math.abs(step) + result;
            if (increasing && next >= target) {
                result = target;
            }
            else {
                result = next;
                if (!increasing && next <= target) {
                    result = target;
                }
            }
        }
        return result;
    }
    
    private static int min4(final int a, final int b, final int c, final int d) {
        int minAB;
        if (a < b) {
            minAB = a;
        }
        else {
            minAB = b;
        }
        int minCD;
        if (c < d) {
            minCD = c;
        }
        else {
            minCD = d;
        }
        return (minAB < minCD) ? minAB : minCD;
    }
    
    /**
     * Strict test: a point on an edge is outside, unlike overlaps.
     */
    public static boolean inside(final int x, final int y, final int[] rect) {
        return x > rect[0] && x < rect[2] && y > rect[1] && y < rect[3];
    }
    
    /**
     * Zero-pads or truncates the copy to length.
     */
    public static short[] copyOf(final short[] source, final int length) {
        final short[] result = new short[length];
        System.arraycopy(source, 0, result, 0, Math.min(length, source.length));
        return result;
    }
    
    public static int readIntLE(final byte[] bytes, final int offset) {
        return (0xFF & bytes[offset]) | (0xFF & bytes[offset + 1]) << 8 | (0xFF & bytes[offset + 2]) << 16 | (0xFF & bytes[offset + 3]) << 24;
    }
    
    public static void writeInt(final int value) {
        writeByte((byte)(value >> 24));
        writeByte((byte)(value >> 16));
        writeByte((byte)(value >> 8));
        writeByte((byte)value);
    }
    
    public static short[] duplicate(final short[] source) {
        return copyOf(source, source.length);
    }
    
    /**
     * Rounds a 13-bit fixed value to an int, with halves going up. Example: 12288 gives 2 and
     * −12288 gives −1.
     */
    public static int toIntRounded(final int value) {
        return value + 4096 >> 13;
    }
    
    /**
     * Adds whatever count read returns to the running total.
     */
    static int readBytes(final byte[] buffer) throws IOException {
        final int read = Util.input.read(buffer);
        Util.bytesRead += read;
        return read;
    }
    
    public static int readUShortLE(final byte[] bytes, final int offset) {
        return (0xFF & bytes[offset]) | (0xFF & bytes[offset + 1]) << 8;
    }
    
    /**
     * Operands are evaluated left to right, so the first byte read is the most significant.
     */
    static int readStreamInt() throws IOException {
        return (0xFF & readStreamByte()) << 24 | (0xFF & readStreamByte()) << 16 | (0xFF & readStreamByte()) << 8 | (0xFF & readStreamByte());
    }
    
    public static String numberText(final int number) {
        return GameController.formatNumber(number);
    }
    
    /**
     * Only real bytes are counted; end of stream returns −1 uncounted.
     */
    private static int readStreamByte() throws IOException {
        final int read = Util.input.read();
        if (read >= 0) {
            ++Util.bytesRead;
        }
        return read;
    }
    
    static void closeInput() throws IOException {
        if (Util.input != null) {
            Util.input.close();
            Util.input = null;
        }
    }
    
    public static boolean atEnd() {
        return Util.pos >= Util.data.length;
    }
    
    public static String defaultText(final int number) {
        return lookupText(number, 1145);
    }
    
    public static int readByte() {
        return Util.data[Util.pos++];
    }
    
    /**
     * Left-pads with zeros to three characters; longer numbers are unchanged. Example: 7 gives
     * "007".
     */
    public static String pad3(final int number) {
        final StringBuffer sb = new StringBuffer();
        sb.append(number);
        while (sb.length() < 3) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }
    
    /**
     * Writes bytes 0 and 11, which readUShort would decode as 11.
     */
    public static void writeEnd() {
        writeByte((byte)0);
        writeByte((byte)11);
    }
    
    /**
     * The left call runs first, so the first byte is the high byte. Example: 0x01, 0x02 gives 258.
     */
    public static int readUShort() {
        return ((readByte() & 0xFF) << 8) + (readByte() & 0xFF);
    }
    
    /**
     * Sign-extends the 16-bit value. Example: 0xFF, 0xFE gives −2.
     */
    public static int readShort() {
        return (short)readUShort();
    }
    
    public static int readInt() {
        return ((readByte() & 0xFF) << 24) + ((readByte() & 0xFF) << 16) + ((readByte() & 0xFF) << 8) + (readByte() & 0xFF);
    }
    
    /**
     * The first byte is the low byte, and the result is sign-extended.
     */
    public static int readShortLE() {
        return (short)((readByte() & 0xFF) + ((readByte() & 0xFF) << 8));
    }
    
    public static void setData(final byte[] bytes) {
        Util.data = bytes;
        Util.pos = 0;
    }
    
    /**
     * Truncates rather than rounds. Example: 12345 gives "12.34" and 5678 gives "5.67", and no
     * leading zero is added.
     */
    public static String formatElapsed(final long time) {
        final StringBuffer sb = new StringBuffer();
        long rest = time;
        if (time >= 10000L) {
            sb.append(rest / 10000L);
            rest %= 10000L;
        }
        sb.append(rest / 1000L);
        final long millis = rest % 1000L;
        sb.append('.').append(millis / 100L).append(millis % 100L / 10L);
        return sb.toString();
    }
    
    /**
     * Always writes two leading digits. Example: 5678 gives "05.67" and 123456 gives "123.45".
     */
    public static String formatSeconds(final long time) {
        final StringBuffer sb = new StringBuffer();
        sb.append(time / 10000L);
        long rest = time % 10000L;
        sb.append(rest / 1000L);
        rest %= 1000L;
        sb.append('.').append(rest / 100L).append(rest % 100L / 10L);
        return sb.toString();
    }
    
    /**
     * Swaps the bounds through their sum, so either order works. Wraparound of the sum still
     * recovers both values. Bounds are inclusive.
     */
    static boolean inRange(final int value, int min, int max) {
        if (min > max) {
            final int sum = max + min;
            min = sum - min;
            max = sum - min;
        }
        return value >= min && value <= max;
    }
    
    /**
     * 1.0 maps to 8192, and the cast truncates toward zero.
     */
    public static int toFixed(final float value) {
        return (int)(value * 8192.0f);
    }
    
    /**
     * Same stepping rule as the float approach.
     */
    static int approach(final int current, final int step, final int target) {
        int result = current;
        if (result != target) {
            final boolean increasing = result < target;
            final int next = (increasing ? 1 : -1) * Math.abs(step) + result;
            if (increasing && next >= target) {
                result = target;
            }
            else {
                result = next;
                if (!increasing) {
                    result = next;
                    if (next <= target) {
                        result = target;
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * A full turn of 2π maps to 8192, so π/2 gives 2048.
     */
    public static int angleToFixed(final float radians) {
        return (int)(radians / 6.283185307179586 * 8192.0);
    }
    
    /**
     * Writes minutes, seconds and hundredths with two digits each. Example: 754321 gives
     * "12:34.32".
     */
    public static String formatClock(final long time) {
        final StringBuffer sb = new StringBuffer();
        sb.append(time / 600000L);
        sb.append(time % 600000L / 60000L);
        sb.append(':');
        sb.append(time % 60000L / 10000L);
        sb.append(time % 10000L / 1000L);
        sb.append('.');
        sb.append(time % 1000L / 100L);
        sb.append(time % 100L / 10L);
        return sb.toString();
    }
    
    static {
        unit = GameController.screenWidth / 90;
        screenWidth = GameController.screenWidth;
        screenHeight = GameController.screenHeight;
        new Random();
    }
}
