package com.solsatra.android.GAND.GloftMOTR;

public final class MathUtil
{
  /**
   * Four slots, one for each of Add, Sub, Mul and Div.
   */
  private static long[] opCounts = new long[new String[] { "Add", "Sub", "Mul", "Div" }.length];
  
  public static void resetOpCounts()
  {
    for (int i = 0; i < opCounts.length; i++) {
      opCounts[i] = 0L;
    }
  }
  
  public static float toFloat(int paramInt)
  {
    return paramInt;
  }
  
  public static float getPi()
  {
    return 3.1415927F;
  }
  
  public static float sqrt(float paramFloat)
  {
    return (float)Math.sqrt(paramFloat);
  }
  
  public static float sin(float paramFloat)
  {
    return (float)Math.sin(paramFloat);
  }
  
  public static float cos(float paramFloat)
  {
    return (float)Math.cos(paramFloat);
  }
  
  /**
   * Returns its argument unchanged.
   */
  public static float identity(float paramFloat)
  {
    return paramFloat;
  }
  
  /**
   * The cast truncates toward zero: 2.7f gives 2, -2.7f gives -2, and NaN gives 0.
   */
  public static int toInt(float paramFloat)
  {
    return (int)paramFloat;
  }
  
  public static int toIntValue(float paramFloat)
  {
    return (int)paramFloat;
  }
}
