package com.solsatra.android.GAND.GloftMOTR;

import java.util.HashMap;

/**
 * Broad phase: the boxes of all attached objects. commit() tests the boxes moved since the last
 * commit against all others and tells the world of pairs that begin or stop overlapping; the
 * world's answer (a contact, or null) is kept with the pair until it stops overlapping; a null
 * answer is asked for again when one of the two moves.
 */
public final class SpatialIndex
{
  private World world;
  private Aabb bounds;
  /**
   * Parallel arrays indexed by handle; a null owner marks a free slot.
   */
  private Aabb[] boxes = new Aabb[0];
  private Object[] owners = new Object[0];
  private boolean[] moved = new boolean[0];
  private HashMap pairs = new HashMap();

  public SpatialIndex(Aabb bounds, World world)
  {
    this.bounds = bounds;
    this.world = world;
  }

  public final boolean isValid(Aabb aabb)
  {
    return aabb.lower.x >= this.bounds.lower.x && aabb.lower.y >= this.bounds.lower.y
        && aabb.upper.x <= this.bounds.upper.x && aabb.upper.y <= this.bounds.upper.y;
  }

  public final int insert(Aabb aabb, Object owner)
  {
    int handle = 0;
    // The first free slot is reused, so handles of live objects never change.
    while (handle < this.owners.length && this.owners[handle] != null)
    {
      ++handle;
    }
    if (handle == this.owners.length)
    {
      // Growth from 0 gives 8, from 8 gives 24.
      int size = handle * 2 + 8;
      Aabb[] newBoxes = new Aabb[size];
      Object[] newOwners = new Object[size];
      boolean[] newMoved = new boolean[size];
      System.arraycopy(this.boxes, 0, newBoxes, 0, handle);
      System.arraycopy(this.owners, 0, newOwners, 0, handle);
      System.arraycopy(this.moved, 0, newMoved, 0, handle);
      this.boxes = newBoxes;
      this.owners = newOwners;
      this.moved = newMoved;
    }
    this.boxes[handle] = new Aabb();
    this.owners[handle] = owner;
    // update marks the box as moved, so the new object is tested at the next commit.
    update(handle, aabb);
    return handle;
  }

  public final void update(int handle, Aabb aabb)
  {
    this.boxes[handle].lower.set(aabb.lower);
    this.boxes[handle].upper.set(aabb.upper);
    // No overlap test happens here; commit does it.
    this.moved[handle] = true;
  }

  /**
   * Ends every pair of the handle at once.
   */
  public final void removeHandle(int handle)
  {
    for (int other = 0; other < this.owners.length; ++other)
    {
      if (other != handle && this.owners[other] != null)
      {
        // Pairs end before the owner is cleared; after that the slot can be reused by insert.
        removePair(handle, other);
      }
    }
    this.owners[handle] = null;
    this.boxes[handle] = null;
    this.moved[handle] = false;
  }

  public final void commit()
  {
    for (int handle = 0; handle < this.owners.length; ++handle)
    {
      if (!this.moved[handle])
      {
        continue;
      }
      // Cleared before testing. When both handles moved, the pair is visited twice; a stored
      // non-null answer keeps the world from being asked again.
      this.moved[handle] = false;
      for (int other = 0; other < this.owners.length; ++other)
      {
        if (other == handle || this.owners[other] == null)
        {
          continue;
        }
        Long key = key(handle, other);
        if (this.boxes[handle].overlaps(this.boxes[other]))
        {
          // A pair the world refused is asked again, as the bodies may have changed since.
          if (this.pairs.get(key) == null)
          {
            // The lower handle is always the first object.
            int first = Math.min(handle, other);
            int second = Math.max(handle, other);
            this.pairs.put(key, this.world.pairAdded(this.owners[first], this.owners[second]));
          }
        }
        else
        {
          removePair(handle, other);
        }
      }
    }
  }

  private void removePair(int handle, int other)
  {
    Long key = key(handle, other);
    // containsKey tells a stored null answer, which gets no pairRemoved, apart from a pair never
    // tracked.
    if (this.pairs.containsKey(key))
    {
      Object pair = this.pairs.remove(key);
      if (pair != null)
      {
        this.world.pairRemoved(pair);
      }
    }
  }

  private static Long key(int a, int b)
  {
    // Lower handle in the high 32 bits, higher in the low ones, so (3,5) and (5,3) share one key.
    // Handles are never negative, so the low int does not sign-extend into the high half.
    return Long.valueOf((long) Math.min(a, b) << 32 | Math.max(a, b));
  }
}
