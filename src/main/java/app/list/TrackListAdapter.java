/*
 * Adapts a list of track names for a list view. Each row is rendered from per-track data in
 * `FlyMeApplication.appState`, not from the list items themselves. A row shows the name, the
 * duration in short clock form or a dash, an icon chosen by track type, and an "uploaded" label
 * when `appState` reports the track as uploaded. Inflated row views are reused through a holder
 * kept in the view's tag.
 */
package app.list;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentatec.FlyMeApplication;
import com.rentatec.Helper;
import com.rentatec.flyme.R;

import java.util.List;

public class TrackListAdapter extends ArrayAdapter {
    private static final int[] tripTypeNames = {R.string.tt_hike, R.string.tt_flight, R.string.tt_hikeflight};
    int layoutId;
    Context context;
    List items;


    public TrackListAdapter(Context context, int layoutId, List items) {
        super(context, layoutId, items);
        this.layoutId = layoutId;
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TrackViewHolder holder = null;

        if (convertView == null) {
            // The context must be an `Activity` for this cast to succeed.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(layoutId, parent, false);

            holder = new TrackViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.igcInfoView = (TextView) convertView.findViewById(R.id.igcinfo);
            holder.durationView = (TextView) convertView.findViewById(R.id.duration);
            holder.typeIconView = (ImageView) convertView.findViewById(R.id.ttypeicon);

            convertView.setTag(holder);
        } else {
            holder = (TrackViewHolder) convertView.getTag();
        }

        String track = (String) items.get(position);
        holder.nameView.setText(track);
        int length = FlyMeApplication.appState.getDuration(track);
        // A duration of 0 or less is shown as "-".
        String duration = length > 0 ? Helper.formatClockShort(length) : "-";
        holder.durationView.setText(duration);
        int ttype = FlyMeApplication.appState.getTrackType(track);
        // Type 1 selects `hikefly1` and type 3 selects `hikefly3`; any other value, including 2,
        // falls back to `hikefly2`.
        int icon = ttype == 1 ? R.drawable.hikefly1 : ttype == 3 ? R.drawable.hikefly3 : R.drawable.hikefly2;
        holder.typeIconView.setImageDrawable(context.getResources().getDrawable(icon));

        boolean uploaded = FlyMeApplication.appState.isUploaded(track);
        // The empty text is set explicitly so that a recycled row does not keep the label from a
        // previously uploaded track.
        String text = uploaded ? FlyMeApplication.resourceText(R.string.uploaded) : "";
        holder.igcInfoView.setText(text);

        return convertView;
    }

    public static class TrackViewHolder {
        TextView nameView;
        TextView igcInfoView;
        TextView durationView;
        ImageView typeIconView;
    }
}
