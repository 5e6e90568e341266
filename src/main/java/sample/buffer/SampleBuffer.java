/*
 * Keeps a fixed pool of Sample objects ordered by descending key. Each new five-value reading
 * either refreshes a close match or takes over the last, lowest-keyed slot. update is the entry
 * point: it asks findIndex for a match and falls back to insert.
 */
package sample.buffer;

public class SampleBuffer
{
	public Sample []samples;
	public int highestKey;
	public int lowestKey;

	public SampleBuffer( int size, int source )
	{
		samples = new Sample[size];

		for (int i = 0; i < size; i++)
		{
			samples[i] = new Sample();
			samples[i].source = source;
		}
	}

	/**
	 * With 100, 200, 300, 400, 500 each gap gives 25, but i4/10 = 50 raises every tolerance to 50,
	 * so a sample matches only if each value lies within 49; the first match is returned, else -1.
	 */
	private int findIndex( int i0, int i1, int i2, int i3, int i4 )
	{
		// Tolerances shrink with the spacing of the values, but never below a tenth of the last value (at most 50)
		int R0 = (i1 - i0) / 4;
		int R1 = Math.min(R0, (i2 - i1) / 4);
		int R2 = Math.min(R1, (i3 - i2) / 4);
		int R4 = (i4 - i3) / 4;
		int R3 = Math.min(R2, R4);

		int r = i4 / 10;
		if (r > 50) r = 50;

		if (R0 < r) R0 = r;
		if (R1 < r) R1 = r;
		if (R2 < r) R2 = r;
		if (R3 < r) R3 = r;
		if (R4 < r) R4 = r;

		for (int i = 0; i < samples.length; i++)
		{
			Sample s = samples[i];

			if (Math.abs(s.values[0] - i0) >= R0) continue;
			if (Math.abs(s.values[1] - i1) >= R1) continue;
			if (Math.abs(s.values[2] - i2) >= R2) continue;
			if (Math.abs(s.values[3] - i3) >= R3) continue;
			if (Math.abs(s.values[4] - i4) >= R4) continue;

			return i;
		}

		return -1;
	}

	public void insert( int part, int i0, int i1, int i2, int i3, int i4 )
	{
		for (int i=0; i<samples.length; i++)
		{
			Sample s = samples[i];

			if (s.key < part)
			{
				// The last sample object is recycled and the entries from i shift down one, which
				// keeps the keys in descending order; if no key is below part, nothing is stored.
				Sample sample = samples[samples.length-1];

				for (int j=samples.length-1; j>i; j--)
					samples[j] = samples[j-1];

				samples[i] = sample;

				sample.setValues(part, i0, i1, i2, i3, i4);
				break;
			}
		}

		highestKey = samples[0].key;
		lowestKey = samples[samples.length-1].key;
	}

	public void update( int part, int i0, int i1, int i2, int i3, int i4 )
	{
		int i = findIndex(i0, i1, i2, i3, i4);

		if (i != -1)
		{
			Sample sr = samples[i];

			if (part > sr.key)
			{
				sr.setValues(part, i0, i1, i2, i3, i4);

				// The refreshed sample moves toward the front past every sample with a smaller
				// key, which restores the descending order.
				for (i--; i>=0; i--)
				{
					Sample s = samples[i];

					if (s.key >= part)
						break;

					samples[i] = samples[i+1];
					samples[i+1] = s;
				}

				if (part > highestKey)
					highestKey = part;
			}
		}
		else
			insert(part, i0, i1, i2, i3, i4);
	}

	public Sample getLatest()
	{
		int idx = 0;
		int key = 0;

		for (int i = 0; i<samples.length; i++)
		{
			if (samples[i].key > key)
			{
				idx = i;
				key = samples[i].key;
			}
		}

		return samples[idx];
	}
}
