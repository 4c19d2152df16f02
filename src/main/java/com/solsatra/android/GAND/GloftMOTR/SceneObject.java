package com.solsatra.android.GAND.GloftMOTR;

/**
 * Base of every object placed in the spatial index. A handle of Integer.MAX_VALUE means the object
 * is not in the index.
 */
public abstract class SceneObject
{
	/**
	 * Number of created instances
	 */
	public static int instanceCount = 0;

	/**
	 * Type of object
	 */
	public int type;

	/**
	 * next object
	 */
	public SceneObject next;

	/**
	 * the body the object belongs to
	 */
	public Body body;

	/**
	 * Handle of this object in the spatial index
	 */
	public int handle;

	/**
	 * User data for a scene object.
	 */
	public Object userData;

	/**
	 * friction and restitution
	 */
	public float friction;
	public float restitution;

	/**
	 * radius around the body's center of mass that holds the whole object
	 */
	public float sweepRadius;

	/**
	 * density
	 */
	public float density;

	/**
	 * belongs to category bits
	 */
	public int categoryBits;

	/**
	 * masked out by these bits
	 */
	public int maskBits;

	/**
	 * group index. Non-zero if connected to other objects.
	 */
	public int groupIndex;

	public boolean sensor;

	/**
	 * temporary aabb used for temporary storage
	 */
	private static Aabb sharedTemp = new Aabb();

	public SceneObject()
	{

	}

	public SceneObject(final ObjectParams op)
	{
		// Counts every constructed object. The count is never decremented here.
		++instanceCount;

		userData = null;

		friction = op.friction;
		restitution = op.restitution;
		density = op.density;

		body = null;

		sweepRadius = 0.0f;

		next = null;

		// Starts detached from the index. attach() requires this value.
		handle = Integer.MAX_VALUE;

		categoryBits = op.categoryBits;
		maskBits = op.maskBits;
		groupIndex = op.groupIndex;
		sensor = op.sensor;
	}

	/**
	 * recycles the object
	 */
	public static void recycle(final SceneObject object)
	{
		// An object must be detached before it is recycled.
		FloatMath.require(object.handle == Integer.MAX_VALUE);

		// Type 2 objects (circles) keep their links: nothing is released for them.
		if (object.type == 2)
			return;
		if ((object.type == 3) || (object.type == 4))
		{
			// Only types 3 and 4 (polygons) drop their links, matching how create() makes them.
			PolygonObject.release((PolygonObject) object);
		}
	}

	/**
	 * creates a scene object
	 */
	public static SceneObject create(final ObjectParams params)
	{
		SceneObject result = null;

		// Type 2 makes a circle, types 3 and 4 a polygon. Any other type fails
		// the check and returns null.
		if (params.type == 2)
		{
			result = new ShapeObject(params);
		}
		else if ((params.type == 3) || (params.type == 4))
		{
			result = PolygonObject.obtain(params);
		}
		else
		{
			FloatMath.require(false);
		}

		return result;
	}

	/**
	 * computes the bounds of this object.
	 */
	public abstract void computeAabb(final Aabb output, final Transform xf);

	/**
	 * Update range of object.
	 */
	public abstract void computeSweptAabb(final Aabb output, final Transform xf1, final Transform xf2);

	/**
	 * computes the mass, center and inertia of this object from its density.
	 */
	public abstract void computeMass(final MassData massData);

	/**
	 * removes the object from the grid
	 */
	public final void detach(final SpatialIndex grid)
	{
		// Safe to call twice: a detached object is left untouched.
		if (handle != Integer.MAX_VALUE)
		{
			grid.removeHandle(handle);
			handle = Integer.MAX_VALUE;
		}
	}

	/**
	 * updates the object in the grid
	 */
	public final void attachTo(final SpatialIndex grid, final Transform xf)
	{
		// Removes any previous entry first, so attaching again never leaves a duplicate handle in
		// the index.
		if (handle != Integer.MAX_VALUE)
		{
			grid.removeHandle(handle);
		}

		Aabb aabb = new Aabb();

		computeAabb(aabb, xf);

		// check that the object bounds are valid
		final boolean isValid = grid.isValid(aabb);
		// Invalid bounds fail the check. If execution continues, the object is left detached.
		FloatMath.require(isValid);

		// add the object back to the tree
		if (isValid)
		{
			handle = grid.insert(aabb, this);
		}
		else
		{
			handle = Integer.MAX_VALUE;
		}
	}

	/**
	 * update the range of the object.
	 */
	public final boolean updateIn(final SpatialIndex grid, final Transform oldPos, final Transform newPos)
	{
		boolean success = false;

		// Does nothing and returns false for a detached object or invalid bounds. The old entry
		// then stays in place.
		if (handle != Integer.MAX_VALUE)
		{
			Aabb aabb = new Aabb();
			computeSweptAabb(aabb, oldPos, newPos);

			// the object bounds are valid
			if (grid.isValid(aabb))
			{
				grid.update(handle, aabb);
				success = true;
			}
		}
		return success;
	}

	/**
	 * adds the object to the grid
	 */
	public final void attach(final SpatialIndex grid, final Transform xf)
	{
		// Use only on a detached object. To re-insert an object already in the index, use
		// attachTo.
		FloatMath.require(handle == Integer.MAX_VALUE);

		// Reuses one static Aabb to avoid allocation. This is not safe for calls from more than
		// one thread at a time.
		computeAabb(sharedTemp, xf);

		// check that the object bounds are valid
		final boolean isValid = grid.isValid(sharedTemp);
		FloatMath.require(isValid);

		// add the object to the tree
		if (isValid)
		{
			handle = grid.insert(sharedTemp, this);
		}
		else
		{
			handle = Integer.MAX_VALUE;
		}
	}

	public final boolean isSensor()
	{
		return sensor;
	}

	public final Body getBody()
	{
		return body;
	}

	public abstract void updateSweepRadius(final Vec2 localCenter);
}
