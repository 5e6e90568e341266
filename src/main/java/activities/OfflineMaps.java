/*
 * Shows a world map of tiles and, when the screen pauses, deletes cached map files whose tile is
 * no longer among the map view's visible tiles.
 */
package activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.rentatec.FlyMeApplication;
import com.rentatec.flyme.R;

import views.WorldMapView;

public class OfflineMaps extends AppCompatActivity {

    private WorldMapView mapView;

    /**
     * Strips ".gel" from cached names before comparing them with visibleTiles. Runs on a separate
     * thread started from onPause.
     */
    private void removeUnusedMaps(){
        String[] cachedMaps = FlyMeApplication.mapDataCache.listGelFiles();
        for (String mapFname : cachedMaps){
            String mapTname = mapFname.replace(".gel", "");
            if (!mapView.visibleTiles.contains(mapTname)) FlyMeApplication.mapDataCache.deleteTile(mapTname);
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offline_maps);

        mapView = (WorldMapView)findViewById(R.id.worldmap);
	}
	
	@Override
	protected void onPause() {
		new Thread(()->removeUnusedMaps()).start();

		super.onPause();
	}

}
