/*
 * Simulates a glider flying a task and writes one fix per intervalMillis to demo-task.igc through
 * an IgcWriter. generate walks the route points: flyTo moves straight toward a target and circle
 * climbs or sinks around the current spot. Both share the position, altitude and fix fields and
 * emit every fix through writeFix, which advances the simulated clock. The writer is opened and
 * closed inside generate, so flyTo and circle only work while generate is running.
 */
package app.feature;

import com.rentatec.FlyMeApplication;
import com.rentatec.Settings2;

import igc.IgcWriter;

import geo.GeoMath;
import geo.GeoPoint;
import geo.GeoPoint2;
import geo.Projection;

import java.io.IOException;

import types.Coord;

/**
 * Class to construct a demo task using a simple
 * simulation of a glider flying between turn points.
 *
 */
public class DemoTaskBuilder 
{
	long startTimestamp;
	GeoPoint2  position = new GeoPoint2();
	int altitude;
	GeoPoint   fix = new GeoPoint();
	/**
	 * Simulated time step per fix; it also sets how many fixes a leg or a turn gets.
	 */
	long intervalMillis = 4000;
	float  glideRatio = 23;
	IgcWriter writer = null;
	/**
	 * Read once at construction; flyTo divides the leg distance by it, so it must be positive to
	 * give a finite number of steps.
	 */
	float   airspeed = Settings2.airspeed;
	/**
	 * Returned by generate; it is set only while handling the first route point.
	 */
	long    extraTime = 0;
	
	private void writeFix() throws IOException {
		fix.altitude = (short)altitude;
		fix.lon = position.lon;
		fix.lat = position.lat;
		// The clock advances before the write, so the first fix lands one interval after
		// startTimestamp.
		fix.time += intervalMillis;
		writer.write(fix, 0.0f);
	}
	
	public long generate(Task task) 
	throws IOException {
		// The clock starts timeToStart() before the task's start millis, and startTimestamp keeps
		// that origin for extraTime.
		fix.time = task.startMillis - task.timeToStart();
		startTimestamp = fix.time;
		String igcFile = FlyMeApplication.getInstance().getIgcDirectory() + "/demo-task.igc";
		
		writer = new IgcWriter(igcFile);
		try {
        int count = task.points.size();
        for (int i = 0; i<count; i++ ) {
        	RoutePoint pt = task.points.get(i);
            // The first point places the glider and writes one fix at its own altitude, then lifts
            // the working altitude to at least 1000.
            if (i == 0) {
            	position.set(pt.lat, pt.lon);
            	altitude = pt.altitude;
            	writeFix();
            	// Demo flight continues at 1000 m or higher
            	if (altitude < 1000) {
            		altitude = 1000;
            	}
            	
            	// For an in-order start, extraTime is the time spent flying to the start's sector
            	// point. Otherwise it is half of all time elapsed after circling in place.
            	if (task.inOrder && pt.isStart) {
                    flyTo(pt.sectorPoint.lon, pt.sectorPoint.lat, false);
                    extraTime = (fix.time - startTimestamp);		
                    
                    // Circle for 3 minutes, then return to the start point
                    circle( 200, 180000L );
                    flyTo(pt.sectorPoint.lon, pt.sectorPoint.lat, false);
            	} else {
            	    
                    // Circle for 3 minutes
                	circle( 200, 180000L );	       
                	
                    extraTime = (long) ((fix.time - startTimestamp)*0.5);                    	
            	}
            } else if (i<count-1) {
            	// Aims 7/8 of the way from the point's centre to its sector point: with centre lon
            	// 10.0 and sector lon 10.08, the target is (10.0 + 70.56) / 8 = 10.07.
            	flyTo( 
            			(pt.lon + pt.sectorPoint.lon*7)/8, 
            			(pt.lat + pt.sectorPoint.lat*7)/8, false);
            } else {
                // The final leg ends exactly on the goal centre with extra anchored fixes, then
                // sinks while circling there.
                flyTo( pt.lon, pt.lat, true );
                // Sink while circling for 5 minutes at goal
                circle( -15, 300000L );
            }
        }
		} finally {
			// Closing in finally still lets an IOException from a write propagate to the caller.
			writer.close();
		}
        return extraTime;
	}
	
	/**
	 * First flies to a random point on a circle of radius 0.05 around the current position, then
	 * writes jittered fixes around that circle until durationMillis has passed, spreading
	 * deltaAltitude over one turn.
	 */
	public void circle( int deltaAltitude, long durationMillis ) throws IOException
	{	  
        Projection proj = new Projection( position.lat, position.lon );
        Coord pos = new Coord();
        proj.pointToPlane( position, pos );
        
        Coord c = new Coord();

        long end = fix.time + durationMillis;
       
        float  radius = 0.05f;
        
        // A random starting angle in [0, 6) radians.
        float f = (float)Math.random()*6;
        c.x = (float) (radius * Math.sin( f ));
        c.y = (float) (radius * Math.cos( f ));
        
        GeoPoint2 tmpPosition = new GeoPoint2();
        proj.toGeoPoint(c, tmpPosition);
        flyTo( tmpPosition.lon, tmpPosition.lat, false );
        
        // Time per turn
        long   turnTime = (long) (2 * Math.PI * 3600 * radius / glideRatio);

        // Num fixes pr turn
        float    turnFixes = turnTime / (intervalMillis / 1000.0f);
        // Worked numbers: turnTime = 2π·3600·0.05/23 ≈ 49, and 49 / 4 s gives 12.25 fixes per
        // turn. The minimum of 2 keeps later divisions finite.
        if (turnFixes < 2)
        	turnFixes = 2;
        
        // With 12.25 fixes the step is about 0.51 rad. The 0.3 floor stops very long turns from
        // crawling around the circle.
        float step = (float) ((2.0*Math.PI) / turnFixes);
        if (step < 0.3)
        	step = 0.3f;
        
        float climbPerFix = deltaAltitude / turnFixes;
        float ff = 0;
        
        // Each pass adds up to 0.25 rad of separate random jitter to x and y, so the fixes wobble
        // off the exact circle.
        while (fix.time <= end ) 
        {
            c.x = (float) (radius * Math.sin( (ff+Math.random()/4 )));
            c.y = (float) (radius * Math.cos( (ff+Math.random()/4 )));

            proj.toGeoPoint( c, position );
            // The compound assignment truncates toward zero. A +200 turn gains 16 per fix (from
            // 16.33). The goal's −15 over 12.25 fixes loses 2 per fix (from −1.22).
            altitude += climbPerFix;
            
            // Altitude is floored at 100. Once it exceeds 3000, the rest of this circle sinks 2
            // per fix.
            if (altitude < 100)
            	altitude = 100;
            else if (altitude > 3000)
            	climbPerFix = -2;
            
            writeFix();
            ff += step;
        }
	}
	
	/**
	 * Flies a straight leg from the current position to (lon, lat), adding a sideways drift and a
	 * ±200 altitude swing. It writes no fixes if the target is closer than 0.001.
	 */
	public void flyTo( float lon, float lat, boolean anchorLast ) 
	throws IOException
	{
		// Project to a common 2D-space
        Projection proj = new Projection( position.lat, position.lon );
        Coord dest = new Coord();
        proj.project( lat, lon, dest );
                
        // Current pos
        Coord pos = new Coord();
        proj.pointToPlane( position, pos );
        
        // Distance
        double d = GeoMath.distance( dest, pos );
        if ( d < 0.001 ) {
        	// Already at pos
        	return;
        }

        // Flight time in seconds at the configured speed
        double time = d / airspeed * 3600;
        
        // Number of fix steps for the leg
        double s = time / (intervalMillis/1000.0);
        
        // Increment
        double  dx = dest.x - pos.x;
        double  dy = dest.y - pos.y;
        dx /= s;
        dy /= s;
            
        // Total number of fixes, with some extra time at the end.
        double total = s;
        if (anchorLast) {
                // anchorLast adds 30000/4000 = 7.5 steps. For example, s = 90 makes the loop run i
                // = 0..97. The extra steps keep the same heading past dest, with the drift scale
                // at zero.
                total = 30000.0/intervalMillis + s;
        }
                
        int baseAltitude = altitude;
        
        double ff = total/4;
        double fx = Math.random()*ff;
        double fy = Math.random()*ff;

        // Wind factors
        double A = 0.0;
        double B = 0.0;
        double phase = 0.0;

        // Simulate wind by scaling increment with position
        for ( int i = 0; i <= total; i++ ) {
        	// The sine is 0 at both ends of the leg and peaks mid-leg, so drift fades in and out.
        	// Each position is a multiple of the step taken from the plane origin.
        	double scale = Math.sin( (Math.PI*i)/s );
        	if (i>=s) {                
        		scale = 0.0;
            }
            
            pos.x = (float)( i * (dx + A*scale));
            pos.y = (float)( i * (dy + scale*B));
            
            if (i < s) {   
            	// The drift computed here is applied on the next step. Its period is about 2·ff
            	// steps, offset by the random fx and fy.
            	A = Math.sin( (i+fx)*3.14/ff ) * 1e-3;
                B = Math.sin( (i+fy)*3.14/ff ) * 1e-3;
            } else {
            	// Scale down (i.e end speed 0 in wind field)
                A /= 10;
                B /= 10;
            }
            proj.toGeoPoint( pos, position );
            // The altitude swing restarts from the leg's starting altitude. At 0.0157 rad per fix,
            // one full swing takes about 400 fixes.
            altitude = baseAltitude + (int)(Math.sin( phase ) * 200);
            phase += 0.0157f;
            
            writeFix();
        }
	}
}
