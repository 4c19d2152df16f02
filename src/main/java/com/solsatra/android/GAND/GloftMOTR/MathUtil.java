/*
 * Float wrappers over java.lang.Math, plus int/float casts and a four-slot operation counter that
 * resetOpCounts zeroes. Casts to int truncate toward zero, so toInt(-2.7f) gives -2 and NaN gives
 * 0.
 */
package com.solsatra.android.GAND.GloftMOTR;

public final class MathUtil
{
  private static long[] opCounts = new long[new String[] { "Add", "Sub", "Mul", "Div" }.length];
  
  public static void resetOpCounts()
  {
    for (int i = 0; i < opCounts.length; i++) {
      opCounts[i] = 0L;
    }
  }
  
  public static float toFloat(int value)
  {
    return value;
  }
  
  public static float getPi()
  {
    return 3.1415927F;
  }
  
  public static float sqrt(float value)
  {
    return (float)Math.sqrt(value);
  }
  
  public static float sin(float value)
  {
    return (float)Math.sin(value);
  }
  
  public static float cos(float value)
  {
    return (float)Math.cos(value);
  }
  
  public static float identity(float value)
  {
    return value;
  }
  
  public static int toInt(float value)
  {
    return (int)value;
  }
  
  public static int toIntValue(float value)
  {
    return (int)value;
  }
}
