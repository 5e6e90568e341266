package app.map;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.rentatec.flyme.R;

/**
 * Builds custom info-window contents for markers tagged with a `MarkerInfo` of type 'l', showing
 * the name and altitude in an inflated layout.
 */
public class PilotInfoWindow implements GoogleMap.InfoWindowAdapter {
    private Context context;

    public PilotInfoWindow(Context ctxt){
        context = ctxt;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null keeps the default window frame and asks `getInfoContents` for the body.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        MarkerInfo info = (MarkerInfo)marker.getTag();
        // Returning null here makes the map use its default contents for untagged markers and all
        // other types.
        if (info==null || info.getType() != 'l') return null;
        View v = ((Activity) context).getLayoutInflater().inflate(R.layout.adapter_myinfowindow, null);
        TextView nameView = (TextView)v.findViewById(R.id.pname);
        TextView altView = (TextView)v.findViewById(R.id.alt);
        nameView.setText(info.getName());
        altView.setText(info.getAltitude());

        return v;
    }
}
