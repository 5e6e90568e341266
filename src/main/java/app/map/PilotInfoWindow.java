package app.map;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.rentatec.flyme.R;

import r0.c_2;

import t0.h_2;

public class PilotInfoWindow implements c_2.a_2 {
    private Context context;

    public PilotInfoWindow(Context ctxt){
        context = ctxt;
    }

    @Override
    public View a(h_2 marker) {
        return null;
    }

    @Override
    public View b(h_2 marker) {
        MarkerInfo info = (MarkerInfo)marker.a();
        if (info==null || info.getType() != 'l') return null;
        View v = ((Activity) context).getLayoutInflater().inflate(R.layout.adapter_myinfowindow, null);
        TextView nameView = (TextView)v.findViewById(R.id.pname);
        TextView altView = (TextView)v.findViewById(R.id.alt);
        nameView.setText(info.getName());
        altView.setText(info.getAltitude());

        return v;
    }
}
