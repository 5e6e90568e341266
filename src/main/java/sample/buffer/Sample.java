/*
 * Mutable record of a key, five int values and other readings, overwritten in place by copyFrom
 * and setValues.
 */
package sample.buffer;

public class Sample
{
	public int   source;
	public int   key;

	public int []values = new int[5];
	public float altitude;
	public int   count;
	public float speed;
	public float climbRate;
	public int   flags;

	boolean dirty = false;

	/**
	 * Copies element by element into this sample's own values array, so it does not share the
	 * source's array.
	 */
	public void copyFrom( Sample s )
	{
		key       = s.key;
		altitude  = s.altitude;
		count     = s.count;
		values[0] = s.values[0];
		values[1] = s.values[1];
		values[2] = s.values[2];
		values[3] = s.values[3];
		values[4] = s.values[4];
		source    = s.source;
		dirty     = s.dirty;
		speed     = s.speed;
		climbRate = s.climbRate;
		flags     = s.flags;
	}

	/**
	 * Only the key and the five values change; altitude, speed, flags and the rest keep their old
	 * contents.
	 */
	void setValues( int k, int i0, int i1, int i2, int i3, int i4 )
	{
		key       = k;
		values[0] = i0;
		values[1] = i1;
		values[2] = i2;
		values[3] = i3;
		values[4] = i4;
	}
}
