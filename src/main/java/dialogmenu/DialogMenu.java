/*
 * Dialog listing the items added by addItem, which are built into a MenuAdapter when showMenu
 * runs; subclasses decide in onItemSelected what a chosen id does. The adapter keeps a link back
 * to the dialog to read the list view's selectedId, so setSelectedId should come before showMenu
 * for highlighting and checking to apply.
 */
package dialogmenu;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.rentatec.Settings2;
import com.rentatec.flyme.R;

import java.util.ArrayList;

public abstract class DialogMenu extends Dialog {

	public abstract boolean onItemSelected(int id);

	MenuListView listView;
	String title = "Menu";

	public int itemLayout = R.layout.dialog_menu_row_simple;
	ArrayList items = new ArrayList();

	Context context;

	// Set default width
	int width = (int) (Settings2.screenWidth * 0.9f);
	int height = WindowManager.LayoutParams.WRAP_CONTENT;
	int extraFlags = 0;
	
	public DialogMenu(Context context, String title) {
		super(context);

		this.context = context;

		this.title = title;

		// Window features must be requested before setContentView, so the no-title check comes
		// first.
		if (title == null) requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Inflate the root layout
		setContentView(R.layout.dialog_menu);

		// Grab widget instance
		bindViews();

	}

	/**
	 * Grab widgets
	 */
	private void bindViews() {
		
		setCanceledOnTouchOutside(true);
		
		listView = findViewById(R.id.listView1);

	}

	/**
	 * Add a menu item
	 */
	public void addItem(int id, String title) {

		MenuItem item = new MenuItem();
		item.id = id;
		item.title = title;

		items.add(item);

	}

	/**
	 * Show the menu
	 */
	public void showMenu() {

		MenuItem[] itemArray = (MenuItem[]) items.toArray(new MenuItem[0]);

		final MenuAdapter adapter = new MenuAdapter(context, itemLayout, itemArray);
		adapter.dialog = this;


		
		listView.setMenuAdapter(adapter);

		final DialogMenu menu = this;
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {

				// Dismiss when the selection was handled
				if (menu.onItemSelected(adapter.items[position].id)) {
					
					// Close menu;
					menu.dismiss();
				}
			}
		});

		setTitle(title);
		
       
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Starts from the current window attributes so that only width and height change.
        lp.copyFrom(getWindow().getAttributes());
		lp.width = width;
        lp.height = height;
        
        show();
        
        getWindow().setAttributes(lp);
        

		// Runs after setMenuAdapter because it searches the adapter's items for the selected id.
		listView.selectCheckedItem();

	}


	public void setSelectedId(int id) {

		listView.selectedId =id;

	}



	/**
	 * A zero argument leaves that dimension at its current value, so setSize(0, 400) changes only
	 * the height.
	 */
	public void setSize(int width, int height) {
		if ( width != 0) this.width = width;
		if ( height != 0) this.height = height;
	}




}
