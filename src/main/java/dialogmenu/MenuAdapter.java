/*
 * Builds one row per MenuItem from the given layout, which must contain dlg_menu_item_title, and
 * paints cyan the row whose id matches the dialog's selectedId.
 */
package dialogmenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rentatec.flyme.R;

/**
 * Adapter for custom menu items
 */
class MenuAdapter extends ArrayAdapter {

	
	public MenuAdapter(Context context, int textViewResourceId, MenuItem[] items) {
		super(context, textViewResourceId, items);
		this.layoutRes = textViewResourceId;
		this.context = context;
		this.items = items;
	}

	Context context;
	int layoutRes = 0;
	MenuItem[] items;
	DialogMenu dialog;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		MenuItem item = items[position];

		boolean add = true;

		// A recycled row is reused only when its tag holds the same item id; otherwise a new row
		// is inflated, which requires the context to be an Activity.
		if (convertView != null) {
			int id = (Integer) convertView.getTag();
			if (item.id == id) add = false;
		}

		if (add) {
			convertView = ((Activity) context).getLayoutInflater().inflate(layoutRes, parent, false);
			convertView.setTag(item.id);
		}

		TextView tv = convertView.findViewById(R.id.dlg_menu_item_title);
		tv.setText(item.title);
		tv.setTag(item.id);

		if (item.id == dialog.listView.selectedId) {
			convertView.setBackgroundColor(Color.CYAN);
		}

		return convertView;

	}
}
