/*
 * Finds, for a coordinate v along one grid axis of size points, the index of the cell whose lower
 * point is at or below v, treating grid point k as lying at coordinate k. Each call either bisects
 * the whole axis or, when the last two answers were close together, hunts outward from the
 * previous answer and then bisects. The fields lastIndex and sequential carry that choice from one
 * call to the next.
 */
package terrain.relief;

public class AxisLocator {
	
	private int lastIndex;
	int size;
	private boolean sequential;
	private int maxStep;
	
	/**
	 * Sizes below 2 leave no cell to return. The first call always bisects, because sequential
	 * starts false. For every accepted size, size^0.25 is at least 1, so maxStep comes out as 1.
	 */
	AxisLocator(int _size) {
		size=_size;
		if (size<2)
			throw new IllegalArgumentException("locate size error");
		lastIndex=0;
		sequential=false;
		maxStep=Math.min(1,(int)Math.pow(size, 0.25));
	}
	
	// Hunts outwards from the last located index, then bisects the bracket found.
	private int locateGalloping(double v) {
		int jl = lastIndex;
		
		int ju;
	        final boolean ascnd=(size-1>=0);
	        boolean ascnd2;
	        if (jl >= 0 && jl <= size-1)
	        {
	            ascnd2=(v >= jl);
	            if(ascnd2 == ascnd)
	            {
	                int jstep = 1;
	                while(true)
	                {
	                    // Doubles the step (1, 2, 4, …) until v falls below ju or ju reaches the
	                    // last point, so a nearby answer costs only a few comparisons.
	                    ju = jl + jstep;
	                    if(ju >= size-1)
	                    {
	                        ju = size-1;
	                        break;
	                    }
	                    ascnd2=(v < ju);
	                    if(ascnd2 == ascnd)
	                        break;
	                    jl = ju;
	                    jstep += jstep;
	                }
	            } else
	            {
	                ju = jl;
	                int jstep = 1;
	                while(true)
	                {
	                    jl -= jstep;
	                    if(jl <= 0)
	                    {
	                        jl = 0;
	                        break;
	                    }
	                    ascnd2=(v >= jl);
	                    if(ascnd2 == ascnd)
	                        break;
	                    ju = jl;
	                    jstep += jstep;
	                }
	            }
	        } else
	        {
	            jl = 0;
	            ju = size-1;
	        }
	        while(ju - jl > 1) 
	        {
	            int jm = ju + jl >> 1;
	            ascnd2=(v >= jm);
	            if(ascnd2 == ascnd)
	                jl = jm;
	            else
	                ju = jm;
	        }
		// The next call gallops only if this index is within maxStep of the previous one.
		sequential=jl>=lastIndex?jl-lastIndex<=maxStep:lastIndex-jl<=maxStep;
	        lastIndex = jl;
	        // The result is clamped to 0..size-2, so a caller can always read index result+1. A v
	        // past the end gives size-2, and a negative v gives 0.
	        int result=size-2 < jl?(size-2>=0?size-2:0):(jl>=0?jl:0);
	        return result;
	}
	
	private int locateBisect(double v) {
		int ju;
		int jl;
		
        final boolean ascnd=(size-1>=0);
        jl = 0;
        ju = size-1;
        while(ju - jl > 1) 
        {
            // For example, with size 5 and v 2.7: jm 2 moves jl to 2, then jm 3 moves ju to 3, and
            // the result is 2.
            int jm = ju + jl >> 1;
            boolean ascnd2=(v >= jm);
            if(ascnd2 == ascnd) 
                jl = jm;
            else
                ju = jm;
        }
	sequential=jl>=lastIndex?jl-lastIndex<=maxStep:lastIndex-jl<=maxStep;
        lastIndex = jl;
        int result=size-2 < jl?(size-2>=0?size-2:0):(jl>=0?jl:0);
        return result;
        
	}
	
	int locate(double v) {
			return sequential?locateGalloping(v):locateBisect(v);
	}
}
