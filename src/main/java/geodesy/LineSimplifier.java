/*
 * Reduces a track of latitude/longitude samples to the indices of the points to keep, using a
 * Douglas–Peucker split driven by an explicit stack instead of recursion. Each popped index range
 * is either accepted, which records its start, or split at its farthest point into two ranges, and
 * the last index is appended after the loop.
 */
package geodesy;

import static java.lang.Math.abs;

import java.util.ArrayList;

public class LineSimplifier {

	/**
	 * Output of simplify, in ascending index order, because the lower half of each split is pushed
	 * last and so is popped first.
	 */
	public ArrayList indices = new ArrayList();
	
	
	static double square(double i) { return i * i; }

	
	// Coordinates are given in millionths of a degree
	public void simplify(float[] lats, float[] lons, int tracksize, double tolerance) {


		indices.clear();

		// With fewer than three points nothing is recorded, not even the endpoints.
		if (tracksize < 3) {
			return;
		}

		int[] stacklow = new int[tracksize];
		int[] stackhi = new int[tracksize];
		// squared tolerance in coordinate units
		double t2 = square(0.008993205922597803 * tolerance);

		int low = 0;
		int hi = tracksize - 1; // last index
		int stackp = 0;

		stacklow[stackp] = low;
		stackhi[stackp] = hi;
		stackp++;

		while (stackp > 0) {

			// pop stack
			stackp--;

			low = stacklow[stackp];
			hi = stackhi[stackp];

			if (hi - low <= 1) {
				this.indices.add(low);
				continue;
			}

			// find point with max. distance to line stopIndex-startIndex
			double sLon = (lons[hi] - lons[low]) * 0.000001;
			if (abs(sLon) > 180) {
				sLon = 360 - abs(sLon);
			}
			double sLat = (lats[hi] - lats[low]) * 0.000001;
			// scale longitude by the cosine of the mean latitude
			sLon *= Math.cos((lats[hi] + lats[low]) * 8.726646259971647e-09);

			double ds2 = square(sLon) + square(sLat);
			double maxD = -1.;
			int maxi = low;

			for (int i = low + 1; i < hi; i++) {

				double sLoni = (lons[i] - lons[low]) * 0.000001;
				double sLati = (lats[i] - lats[low]) * 0.000001;
				if (abs(sLoni) > 180) {
					sLoni = (360 - abs(sLoni));
				}
				sLoni *= Math.cos((lats[i] + lats[low]) * 8.726646259971647e-09);
				
				
				
				double eLoni = (lons[i] - lons[hi]) * 0.000001;
				double eLati = (lats[i] - lats[hi]) * 0.000001;
				if (abs(eLoni) > 180) {
					eLoni = (360 - abs(eLoni));
				}
				eLoni *= Math.cos((lats[i] + lats[hi]) * 8.726646259971647e-09);

				double s2 = square(sLoni) + square(sLati);
				double e2 = square(eLoni) + square(eLati);

				// When the angle at one end is obtuse, the nearest point of the segment is that
				// end, so its squared distance is used; otherwise the squared perpendicular
				// distance is used, e.g. sLon=1, sLat=0, sLoni=0.5, sLati=0.2 gives 0.2²/1=0.04. A
				// zero-length segment never divides by zero, because one of the first two tests
				// always holds.
				double cp;
				if (s2 >= e2 + ds2)
					cp = e2;
				else if (e2 >= s2 + ds2)
					cp = s2;
				else
					cp = square(sLoni * sLat - sLati * sLon) / ds2;

				if (cp > maxD) {
					maxD = cp;
					maxi = i;
				}

			}

			if (maxD < t2) {

				this.indices.add(low);

			} else {

				stacklow[stackp] = maxi;
				stackhi[stackp] = hi;
				stackp++;

				stacklow[stackp] = low;
				stackhi[stackp] = maxi;
				stackp++;

			}

		} // stack not empty

		// add last point
		indices.add(tracksize - 1);

	}

}
