package app.feature;

import android.text.format.Time;

import com.rentatec.AlertSound;
import com.rentatec.FlyMeApplication;
import com.rentatec.Settings;
import com.rentatec.Settings2;
import com.rentatec.flyme.R;

import geo.BoundingBox;
import geo.FlightStatus;
import geo.GeoMath;
import geo.GeoPoint;
import geo.GeoPoint2;
import geo.Projection;
import geo.Rect2;

import java.util.ArrayList;

import types.Coord;

/**
 * Describes a cross-country task that consists
 * of several route points.
 */
public class Task  
{ 
	    /** !=null ==> we have a task */
    public static Task current;
    
    // Name of task
    public String name;
    
    // Route points
    public ArrayList<RoutePoint> points = new ArrayList<RoutePoint>();

    
    // Start mode chosen in the start dialog
    public boolean inOrder = false;
    
    public Time startTime = new Time();

    public Time endTime = new Time();
    
    /** 
     * Index into #points of the current turn point.
     */
    public int currentIndex = 0;
    
    /** The current turn point */
    public RoutePoint currentPoint = null;

    // Search area around the current turn point
    Rect2 area = new Rect2();
    
    // Total direct distance over all legs.
    public float totalDirectDistance;

    // Total path distance over all legs.
    public float totalPathDistance;

    // True once all turn points have been reached.
    public boolean done = false;
    
   
    // True if goal is a line
    public boolean lineGoal = true;
    
    public boolean timeGated = false;
    
    /*
     * Start time in milliseconds, taken from #startTime.
     */
    public long startMillis;
    
    // Index of the last point marked as start
    public int startIndex;
    public int finalIndex;
    
    /** For line goals, we define the final leg as the line
     *  from  points->points[-2]
     *  to points->points[-1]
     */
    public boolean onFinalLeg = false;

    
    /*
     * End points of the goal line, when the goal is a line.
     */
    public GeoPoint2 goalLine[] = null;

    
    public Rect2 bounds = new Rect2();
    
    
    /*
     * Ugly heuristics to find goal, because GPS position may
     * be off by many meters (in addition to cylinder)
     */
     boolean wentOutside;
     boolean sideChanged = false;
     int side;
     public boolean announced;
    
    /**
     * Set from #timeGated when the task is reset.
     */
	public static boolean active;

    /** Create an empty task.
     *  User can populate by
     *    task.points.append( new RoutePoint( ...) )
     */
    public Task()
    {
         startTime.setToNow();
         endTime.setToNow();
    }
    
    private void buildGoalLine( RoutePoint from, RoutePoint to )
    {
        goalLine = null;        
        Coord   start = new Coord();
        Coord   end = new Coord();
        Projection proj = new Projection( to.lat, to.lon );
        proj.project( from.lat, from.lon, start );
        proj.project( to.lat, to.lon, end );
        
        Coord mid = GeoMath.midpoint( start, end );        
        Coord r[] = GeoMath.lineCircleIntersections( mid.x, mid.y, end.x, end.y, end.x, end.y, to.radius, false );
        if (r!= null) {
            goalLine = new GeoPoint2[2];
            goalLine[0] = new GeoPoint2();
            goalLine[1] = new GeoPoint2();
            proj.toGeoPoint( r[0], goalLine[0] );
            proj.toGeoPoint( r[1], goalLine[1] );
        }
    }

    // Update bounding box 
    private void updateBounds( ) {
        bounds.clear();
        for ( int i=0; i<points.size(); i++ ) {
            RoutePoint tp = points.get( i );
            bounds.extend( tp.lat, tp.lon );
        }
    }
    
    // Compute the sector projections for the given turn points.
    private void computeSectors()
    {
        int count = points.size();
        if (count < 2)
            return;

        Coord   a = new Coord();
        Coord   b = new Coord();
        Coord   p = new Coord();

        for (int nn = 0; nn < count; nn++) {
            RoutePoint tp = points.get( nn );
            Projection proj = new Projection( tp.lat, tp.lon );

            if (nn > 0) {
                RoutePoint prev = points.get( nn-1 );
                proj.pointToPlane( prev.getSectorPoint(), a );
            }
            if (nn < count-1) {
                RoutePoint next = points.get( nn+1 );
                proj.pointToPlane( next.getSectorPoint(), b );
            }
            proj.project( tp.lat, tp.lon, p );

            computeSectorPoint(
                (nn > 0) ? a : null,
                p, tp.radius,
                (nn < count-1) ? b : null,
                proj );

            // Get back pos in lon/lat
            proj.toGeoPoint( p, tp.getSectorPoint() );
        }
    }
    
    private RoutePoint previousDistinctPoint()
    {
    	int count = points.size();
    	if (count == 0)
    		return null;
    	
    	RoutePoint prev = points.get( count-1 );
    	float prev_lon = prev.lon;
    	float prev_lat = prev.lat;
    	
    	for (int nn = count-2; nn >= 0; nn-- ) {
    		RoutePoint tp = points.get( nn );
    		if ( (int)((tp.lon-prev_lon)*100000) != 0 ||
    			 (int)((tp.lat-prev_lat)*100000) != 0 ) {
    			return tp;
    		}
    	}
    	return null;
    }

    /** 
     * Is there an active task ? 
     */
    public static boolean isActive()
    {
        return (current != null && !current.done);
    }

    /** Restore the task stored in settings */
    public static void restore() {
    	String value = Settings.getActiveTask();
    	load( value );
    	
    	if (isActive())
    	{
            long start = current.startMillis;
            long now = (FlyMeApplication.flightRecorder.fixed) ? 
            		FlyMeApplication.currentFix.time : 
            		System.currentTimeMillis();
    	}
    }    
    
    public static void load(String value) 
    {
    	active = false;
		if ( value == null ) {
			current = null;
			FlyMeApplication.getMainNavigator().active = false;
			Settings.setActiveTask(null);
		} else {
			
			current = TaskParser.parse(value);
			if (current != null) {
				Settings.setActiveTask( value );
				current.reset();
			}
		}    	
    }
    
    // Update search area (e.g owning bbox for current turnpoint)
	private void updateArea() {
		RoutePoint tp = currentPoint;
		Projection proj = new Projection( tp.lat, tp.lon );
		BoundingBox b = new BoundingBox();
		proj.bounds( tp.lat, tp.lon, tp.radius*1.2f, b );
		area.set( b.minLat,  b.minLon,  b.maxLat, b.maxLon );
	}

	/**
     * Apply a change to the task's route points.
     *
     * This must be called each time the task's waypoints
     * have changed (e.g by the task editor).
     */
    public void recalculateDistances()
    {
    	totalDirectDistance = 0;
    	totalPathDistance = 0;
    	int count = points.size();
    	if (count == 0) {
    		return;
    	}
    	
    	// For line goals, build the goal line from the last two distinct points.
    	RoutePoint penult = previousDistinctPoint();
    	if (lineGoal && count >= 2 && penult != null) {
			buildGoalLine( penult, points.get(count-1) );
    	} else {
    		goalLine = null;
    	}
    	
    	updateBounds();
    	
        // Second pass uses the sector points found by the first one.
        computeSectors();
        computeSectors();

    	
        /* Compute leg distances pairwise first. */
        float dist = 0;
        float direct = 0;   
        for (int i=1; i<count; i++ )
        {
            RoutePoint p = points.get( i -1 );
            RoutePoint q = points.get( i );

            // Direct (turnpoint-to-turnpoint) distance
            float direct_dist = Projection.distance( p.lat, p.lon, q.lat, q.lon );

            // The path distance
            if (i == 1) {
                dist = Projection.distance( p.lat, p.lon, q.sectorPoint.lat, q.sectorPoint.lon );
            } else {
                dist = Projection.distance( p.sectorPoint.lat, p.sectorPoint.lon, q.sectorPoint.lat, q.sectorPoint.lon );
            }
            
            q.legDistance = dist;
            q.directDistance = direct_dist;
            q.totalDistance = totalPathDistance + dist;
            
            totalPathDistance += dist;
            totalDirectDistance += direct_dist;
        }
        
        // Remaining path distance to goal for each point.
        dist = 0;
        for (int i=0; i<count; i++) {
        	RoutePoint q = points.get( i );
        	dist += q.legDistance;
        	q.remainingDistance = totalPathDistance-dist;
        }


    }

    void updateSide( RoutePoint prev, RoutePoint next )
    {
    	// Update side
        side = -crossSign( goalLine[0].lat, goalLine[0].lon, goalLine[1].lat, goalLine[1].lon,
        		prev.lat, prev.lon );
    }

    /**
     * Estimate number of seconds remaining from 
     * current position.
     */
    public int estimateSeconds()
    {
        GeoPoint p = new GeoPoint();
        p.set( FlyMeApplication.currentFix );
        
        int secs = 0;
        
        for (int i = currentIndex; i<=startIndex; i++ )
        {
            // Now distance to next turn point            
            RoutePoint n = points.get( i );  
            
            int drop = FlyMeApplication.flightRecorder.altitudeDrop( p.lat, p.lon, n.lat, n.lon );
            
            float dist = Projection.distance( p.lat, p.lon, n.lat, n.lon );
            float speed = FlyMeApplication.flightRecorder.polar.speedFor( drop );
            if (speed < 1.0f)
            	speed = 1;
            secs += (int) (dist*3600/speed);
            p.lon = n.lon;
            p.lat = n.lat;
        }
        return secs;    
    }
    
    public long timeToStart() {
    	RoutePoint prev = points.get( 0 );
    	RoutePoint next = points.get( startIndex );

    	// Assume we will be able to keep airspeed
    	float d = Projection.distance( prev.lat, prev.lon, next.sectorPoint.lat, next.sectorPoint.lon ) * 1000;
    	float s = d / (Settings2.airspeed / 3600);
    	return (long) s;
    }
    
    /**
     * Have we reached the current turn point ? 
     * 
     * @return
     * <code>true</code> if we should change turn points
     */
    public boolean hasReachedPoint()
    {
        boolean hit = false;
        
        /* Current fix */
        GeoPoint g = FlyMeApplication.currentFix;
        
        if (currentPoint != null) {
	        if ( area.contains( g.lat, g.lon ) ) {
	            float distm =
	                Projection.distance( g.lat, g.lon, 
	                        currentPoint.lat, currentPoint.lon );
	            hit = (distm < currentPoint.radius);
	        }         
	        
	        if (timeGated) {
		        // If time gates, we require
		    	//  * During a gate interval
		    	//  * On the right side of the gate
		        if ((g.time < startMillis)) {
		        	return false;
		        }
		        if (currentPoint.isStart) {
		        	if (!hit) {
		        		// Once we were outside the start,
		        		// it's OK to complete the start
		        		wentOutside = true;
		        	}
		        	if (inOrder && !wentOutside ) {
		        		return false;
		        	}
		        
		        } else if (onFinalLeg && lineGoal) {            
		            if (hit) { // Take advantage of this.
			            int side = crossSign( 
			            		goalLine[0].lat, goalLine[0].lon, 
			            		goalLine[1].lat, goalLine[1].lon, 
			                    g.lat, g.lon );
			            if (side != this.side)
			                sideChanged = true;
			            if (side != this.side || !sideChanged)
			                return false;
			        }
		        } 
	        }
        }
        return hit;
    }
   
    void computeSectorPoint(
        Coord prev, Coord p, float radius, Coord next, Projection proj )
    {
        // We produce valid coord's that can be used for cylinders aswell
        radius = (float) (radius * 0.999f - 0.030); // shrink the radius slightly

        Coord a = new Coord();
        
        if (prev == null) {
            if ( GeoMath.tangentPoint( next, p, p, radius, a, true  ) ) {
                p.set( a );
            }
        } else {
            if (next == null) {
                if (lineGoal && goalLine != null) {
                    Coord s = new Coord();
                    proj.pointToPlane( goalLine[0], s );
                    
                    Coord e = new Coord();
                    proj.pointToPlane( goalLine[1], e );
                    
                    Coord c = new Coord( prev );
                    GeoMath.projectOnLine( s, e, c );
                    
                    if (GeoMath.isBetween(c, s, e)) {
                        p.set( c );
                    } else {
                        float d0 = GeoMath.distance( prev, s );
                        float d1 = GeoMath.distance( prev, e );
                        p.set( (d0<d1) ? s : e );
                    }
                } else {
                    // Note, line goals may still come out as ESS
                    if ( GeoMath.tangentPoint( prev, p, p, radius, a, true ) ) {
                        p.set( a );
                    }
                }
            } else {
                // Ok, we have 3 points.
                if ( GeoMath.tangentPoint( prev, next, p, radius, a, true  ) ) {
                    p.set(a);
                } else {
                    /*
                     * We perform a secondary seach for
                     * an approximate tangent and two intersection points
                     * so that we can choose the shortest (e.g simulating taut string)
                     */
                    Coord prev1 = new Coord( p.x, p.y );
                    GeoMath.perpendicularPoint( prev, next, prev1 );

                    if ( GeoMath.tangentPoint( prev1, p, p, radius, a, true ) ) {
                        float d0 = 
                            GeoMath.distance(prev, a) +  
                            GeoMath.distance(a, next);

                        Coord b = new Coord();
                        prev1.set( p );
                        GeoMath.projectOnLine( prev, next, prev1 );

                        if (GeoMath.tangentPoint(prev1, p, p, radius, b, true )) {
                            float d1 = 
                                GeoMath.distance(prev, b) +
                                GeoMath.distance(b, next);

                            p.set( (d1 < d0) ? b : a );
                        } else
                            p.set( a );
                    }
                }
            }
        }
    }

    /**
     * Compute total distance (in km)
     * @return
     * distance (in km)
     */
    public float totalLength()
    {
        float dist = 0;

        for (int i = 1; i<points.size(); i++) {
        	RoutePoint p = points.get( i );
        	RoutePoint prev = points.get( i-1 );
            dist += Projection.distance( p.lat, p.lon, prev.lat, prev.lon );
        }
        return dist;
    }

    /**
     * Get the side of point P relative to the line (A, B).
     *
     * @param ax x-coord for A
     * @param ay y-coord for A
     * @param bx x-coord for B
     * @param by y-coord for B
     * @param px x-coord for P
     * @param py y-coord for P
     *
     * @return
     * -1 if on one side,
     * +1 if on the other side or on the line.
     */
    int crossSign(
        float ax, float ay, float bx, float by, float px, float py )
    {
        float side = (bx-ax)*(py-ay) - (by-ay)*(px-ax);
        return (side < 0) ? -1 : 1;
    }
    
    /**
     * Get the next turn point. 
     * @return next turn point or
     * <code>null</code> on final leg.
     */
    public RoutePoint nextPoint()
    {
        return (currentIndex < points.size() - 1) ? 
        		points.get( currentIndex+1 )  : null;
    }


    /** 
     * Reset various stuff. (when starting this task)
     */
    public void reset()
    {
        onFinalLeg = false;
        goalLine = null;
        int count = points.size();
        startIndex = 0;
        finalIndex = count-1;

        for (int i = 0; i < count; i++ ) {
            RoutePoint tp = points.get( i );
            tp.reached = false;
            tp.sectorPoint = null;
            
            if (tp.isStart)
                startIndex = i;
            if (tp.isGoal)
            	finalIndex = i;
        }

        // Skip the first point if a start is defined.
        currentIndex = (startIndex > 0) ? 1 : 0;
        currentPoint = points.get( currentIndex );
        done = false;
        side = 0;
        sideChanged = false;
        wentOutside = false;
        startTime.normalize( false );
        startMillis = startTime.toMillis( false );
        
        this.announced = false;
        
        // Active flag follows time gating
        active = timeGated;
        
        recalculateDistances();

        // requires current point
        updateArea();        
        
        // Setup nav source
        updateNavigation( false );
    }

    public void updateNavigation( boolean lineMode )
    {
    	FlightStatus nav = FlyMeApplication.getMainNavigator();    	
        if (currentPoint != null) {

        	short altitude = (short) ((lineMode) ? currentPoint.altitude : 0);
        	
        	// Move the target if it is the same point, otherwise replace it
        	if (nav.active && nav.name.equals( currentPoint.name )) {
        		nav.moveTarget(currentPoint.getSectorPoint().lat, currentPoint.getSectorPoint().lon, altitude);
        	} else {
	            nav.set(
		                currentPoint.getSectorPoint().lat, currentPoint.getSectorPoint().lon, altitude, currentPoint.name, 0);
        	}
        } else
        	nav.active = false;
	}

	/**
     * Project the given position onto a navigable course
     * through the current turn point.
     */
	public GeoPoint2 projectOnTrack(float lon, float lat) {
		Projection proj = FlyMeApplication.flightRecorder.lastPoint;

		
		Coord _p = new Coord();
		proj.project(lat, lon, _p);

		GeoPoint2 p = new GeoPoint2(currentPoint.lat, currentPoint.lon);

		Coord _c = new Coord();
		proj.pointToPlane(p, _c);

		Coord _n = null;
		if (currentIndex < points.size()-1) {
			_n = new Coord();
			proj.pointToPlane(points.get(currentIndex+1).sectorPoint, _n);
		}

		computeSectorPoint(_p, _c, currentPoint.radius, _n, proj);
		
		proj.toGeoPoint(_c, p);
		
	    return p;
	}
    
    /**
     * If we have we reached goal, advance turn point
     */
    public boolean advanceIfReached()
    {
    	if ( !done && hasReachedPoint() ) {
    		currentPoint.reached = true;
    		
    		// Always require time set to announce in timeGated mode. 
    		if (currentPoint.isStart || !timeGated) {    		
    			this.announced = true;
    		}

    		int count = points.size();            
    		
    		// Advance to the next point
    		currentIndex = currentIndex + 1;            
            if (currentIndex < count) {
                currentPoint = points.get(currentIndex);
                updateArea();
                
                // Final leg ?
                onFinalLeg = (currentIndex == points.size()-1 );
                if (onFinalLeg) {
                    if (timeGated && lineGoal) {
                        updateSide( points.get(currentIndex-1), currentPoint );
                    }
                }
            } else {
                currentPoint = null;
    			done = true;
            }

            // Update navigation target
            updateNavigation( currentIndex == count-1 );
            
            new AlertSound().playSoundAsync( R.raw.goal );
    		
    		FlyMeApplication.broadcastEvent( 16 );
    		return true;
    	} else {
	    	if (currentPoint != null) {
	
		        // Update position on route.
		        GeoPoint2 g = Task.current.projectOnTrack( 
		                FlyMeApplication.currentFix.lon,
		                FlyMeApplication.currentFix.lat );
		        
		        currentPoint.sectorPoint.lon = g.lon;
		        currentPoint.sectorPoint.lat = g.lat;
		        
		        updateNavigation( true );
	        }
    	}
    	return false;
	}


	/**
	 * Update indices to last turn point
	 * and goal (allows partial tasks).
	 */
	public void updateIndices() 
	{
        int count = points.size();
        
        for (int i = 0; i < count; i++ ) {
            RoutePoint tp = points.get( i );
            
            if (tp.isStart)
                startIndex = i;
            if (tp.isGoal)
            	finalIndex = i; 
        }		
	}
}
