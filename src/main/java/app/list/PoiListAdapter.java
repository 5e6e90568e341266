/*
 * Adapts a list of POI points for a list view by pairing each point with its distance from the
 * current fix and showing them nearest first. The constructor builds this sorted entry list once,
 * as `allItems`. `shownItems` starts as the same list, and the filter later replaces it with the
 * entries whose name contains the typed text, ignoring case. `getItem`, `getPoint`, `getCount` and
 * `getView` all read `shownItems`. Their positions therefore follow the filtered, sorted order,
 * not the order of the list handed to the superclass.
 */
package app.list;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.rentatec.FlyMeApplication;
import com.rentatec.Format;
import com.rentatec.flyme.R;

import geo.GeoPoint;
import geo.Projection;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import types.PoiPoint;

public class PoiListAdapter extends ArrayAdapter implements Filterable {
    /**
     * Holds `PoiEntry` objects in distance order and is never modified after construction, so each
     * filter run starts from the complete list.
     */
    List allItems = null;
    public List shownItems = null;

    private DecimalFormat distanceFormat = new DecimalFormat("0.0");
    private PoiFilter filter = new PoiFilter();
    Context context;
    int rowLayoutId;

    public PoiListAdapter(Context context, int layoutId, List pois) {
        super(context, layoutId, pois);
        rowLayoutId = layoutId;
        this.context = context;
        // Distances are computed only here, so they stay relative to the fix at construction time
        // even if the location changes later.
        allItems = sortByDistance(pois);
        shownItems = allItems;
    }

    /**
     * Create convenience list of entries and sort by distance to current location
     *
     * @return list in ascending order of distance
     */
    private List sortByDistance(List pois) {
        // `currentFix` must already be set when the adapter is built; a null fix makes the field
        // reads below throw.
        GeoPoint fix = FlyMeApplication.currentFix;
        float p_lat = fix.lat;
        float p_lon = fix.lon;
        List sorted = new ArrayList();

        for (int i = 0; i < pois.size(); ++i) {
            PoiEntry entry = new PoiEntry();
            PoiPoint poi = (PoiPoint) pois.get(i);
            entry.point = poi;
            entry.distance = Projection.distance(p_lat, p_lon, poi.lat, poi.lon);
            sorted.add(entry);
        }
        // `Collections.sort` is stable, so POIs at exactly equal distance keep their input order.
        Collections.sort(sorted, (a, b) -> compareDistance((PoiEntry) a, (PoiEntry) b));
        return sorted;

    }

    /**
     * Order POI entries according to distance from current location
     *
     * @return -1, 0 or 1 as a is nearer than, as near as or farther than b
     */
    private static int compareDistance(PoiEntry a, PoiEntry b) {
        if (a.distance == b.distance) return 0;
        return a.distance > b.distance ? 1 : -1;
    }


    @Override
    public PoiPoint getItem(int position) {
        PoiEntry entry = (PoiEntry) shownItems.get(position);
        return entry.point;
    }

    public PoiPoint getPoint(int position) {
        return ((PoiEntry) shownItems.get(position)).point;
    }

    @Override
    public int getCount() {
        return shownItems.size();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so the same POI gets a different id after filtering changes
        // its row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // check if the view already exists
        // if so, no need to inflate and findViewById again!


        PoiViewHolder holder = null;

        if (convertView == null) {
            // The context must be an `Activity`; any other context makes this cast fail.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(rowLayoutId, parent, false);

            holder = new PoiViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.distanceView = (TextView) convertView.findViewById(R.id.distance);
            convertView.setTag(holder);
        } else {
            holder = (PoiViewHolder) convertView.getTag();
        }

        PoiEntry entry = (PoiEntry) shownItems.get(position);
        PoiPoint poi = entry.point;
        // An altitude of 0 is treated as absent. Otherwise the name is followed by a space, the
        // formatted altitude and its unit.
        if (poi.altitude != 0)
            holder.nameView.setText(entry.point.name + " " + Format.formatAltitude(entry.point.altitude) + Format.getAltitudeUnit());
        else holder.nameView.setText(poi.name);

        // Shown with one decimal in the units `Projection.distance` returns, so 12.08 becomes
        // "12.1".
        holder.distanceView.setText(distanceFormat.format(entry.distance));

        return convertView;
    }

    public static class PoiViewHolder {
        TextView nameView;
        TextView distanceView;
    }

    private class PoiFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            // The test below is a substring match anywhere in the name, not a prefix match: "lake"
            // matches "Blue Lake". Lowercasing uses the default locale.
            String pref = prefix.toString().toLowerCase();
            FilterResults results = new FilterResults();

            // `Filter` runs this method on a worker thread. It reads only `allItems`, which
            // nothing changes after the constructor.
            List pois = allItems;
            int count = pois.size();

            ArrayList newValues = new ArrayList(count);
            PoiEntry entry;
            for (int i = 0; i < count; i++) {
                entry = (PoiEntry) pois.get(i);
                if (entry.point.name.toLowerCase().contains(pref)) {
                    newValues.add(entry);
                }
            }

            results.values = newValues;
            results.count = newValues.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Runs on the UI thread and swaps in the new list. `allItems` is untouched, so the
            // next filter call again searches every POI.
            shownItems = (ArrayList) results.values;
            notifyDataSetChanged();
        }
    }


    /**
     * Simple data bean class to hold a POI and its distance from the
     * current location.
     *
     */
    private class PoiEntry {
        PoiPoint point;
        float distance;
    }
}
