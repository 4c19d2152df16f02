package com.solsatra.android.GAND.GloftMOTR;

import java.util.Vector;

/**
 * A thin wrapper over a synchronized Vector.
 */
public class BaseList
{
  Vector items;

  public BaseList()
  {
    items = new Vector();
  }

  // The requested capacity is not used
  public BaseList(int initialCapacity)
  {
    items = new Vector(1);
  }

  public final void add(Object item)
  {
    items.addElement(item);
  }

  /**
   * elementAt throws ArrayIndexOutOfBoundsException when the index is out of range.
   */
  public final Object get(int index)
  {
    return items.elementAt(index);
  }
}
