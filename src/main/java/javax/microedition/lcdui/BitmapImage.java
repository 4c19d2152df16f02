/*
 * Wraps an Android Bitmap whose width and height are read once at construction. Images come from
 * an ARGB int array, a blank size, or encoded bytes decoded by BitmapFactory, and the static
 * lowColorMode switch picks smaller pixel configs for new bitmaps. getGraphics lazily builds one
 * CanvasGraphics over a Canvas on the bitmap and returns that same object each time. On each later
 * call it first restores the canvas to the save point taken by the previous call, so clips and
 * transforms applied since then are dropped.
 */
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

public final class BitmapImage
{
	public Bitmap bitmap;
	private CanvasGraphics graphics;
	private int canvasSaveCount; 
    public static boolean lowColorMode = false;
    private static boolean defaultLowColor = false;
    /**
     * Read once from the bitmap, so assigning a new bitmap to the public field does not update
     * these.
     */
    public final int width;
	public final int height;
	
	private BitmapImage(Bitmap source)
	{
		this.bitmap = source;
		width  = source.getWidth();
        height = source.getHeight();
	}
	



	
	
	public static BitmapImage fromPixels(int[] pixels, int width, int height,boolean processAlpha) 
	{	
		
		Bitmap.Config config = Bitmap.Config.ARGB_8888;
		
		// ARGB_4444 keeps an alpha channel for pixel-array images, while createBlank's low-color
		// choice, RGB_565, has none.
		if(lowColorMode)
		{
		    config = Bitmap.Config.ARGB_4444;
		    Bitmap.Config config2 = Bitmap.Config.RGB_565;
		}
		// Without processAlpha every pixel is opaque, whatever its alpha byte holds.
		if(!processAlpha)
		{
		    // Only the first width*height entries are read, so a shorter array throws; for example
		    // 0x00123456 becomes 0xFF123456.
		    int[] opaque = new int[width * height];
		    for(int i = 0; i < opaque.length; i++)
		        opaque[i] = pixels[i] | 0xFF000000;
		    pixels = opaque;
		}
		
		return new BitmapImage(Bitmap.createBitmap(pixels, width, height,config));
	}
	
	public static BitmapImage createBlank(int width, int height) 
	{
		Bitmap.Config config = lowColorMode ? Bitmap.Config.RGB_565  : Bitmap.Config.ARGB_8888;
		
		return new BitmapImage(Bitmap.createBitmap(width, height, config));
	}
	
	public static BitmapImage fromBytes(byte[] imageData, int offset, int length) 
	{
		// BitmapFactory returns null for undecodable data, and the constructor then throws
		// NullPointerException.
		return new BitmapImage(BitmapFactory.decodeByteArray(imageData, offset, length));
	}
	
	public final void getPixels(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height)
	{
		bitmap.getPixels(rgbData, offset, scanlength, x, y, width, height);
	}
	
	@Override
	public final boolean equals(Object o) {
		return super.equals(o);
	}
	
	public final int getHeight() 
	{
		return height;
	}
	
	
	public final int getWidth() 
	{
		return width;
	}

	public final CanvasGraphics getGraphics() 
	{
        // Bitmaps built from pixel arrays or decoded bytes are immutable by default, so only
        // createBlank images reach the drawing code.
        if(!bitmap.isMutable())
            throw new IllegalStateException();
        
        if(graphics == null)
        {
    		graphics = new CanvasGraphics(new Canvas(bitmap));	
        }
        else
        {
	        if(canvasSaveCount > 0)
	        	graphics.canvas.restoreToCount(canvasSaveCount);
        }
        canvasSaveCount = graphics.canvas.save();
		return graphics;
	}

	public final boolean isMutable() 
	{
		return bitmap.isMutable();
	}
}
