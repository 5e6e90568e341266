/*
 * ListView that shows the dialog menu's items and brings the item whose id equals selectedId into
 * view, checked and, once its size is known, vertically centered. selectCheckedItem needs
 * setMenuAdapter to have been called first, since it reads the adapter's items.
 */
package dialogmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * Extension of ListView to display menu items in a dialog
 */
public class MenuListView extends ListView {

	public int selectedId = -1;
		
	MenuAdapter adapter;
	private int selectedPosition = -1;
	int viewWidth;
	int viewHeight;

	public MenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}



	/**
	 * Measures the item without constraints and places its top half an item above the middle, e.g.
	 * a view height of 800 and an item of 100 give an offset of 350.
	 */
	private void centerItem(int position) {
		
		scrollPending = false;
		
		int halfViewHeight = viewHeight / 2;
		
		
		View v = adapter.getView(position, null, this);
		v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		
		setSelectionFromTop(position, halfViewHeight - v.getMeasuredHeight() / 2);
	}



	public void setMenuAdapter(MenuAdapter listAdapter) {
		adapter = listAdapter;

		setDrawingCacheEnabled(false);
		setScrollingCacheEnabled(false);
		setAdapter(adapter);

		setFocusable(true);
		setItemsCanFocus(false);
		setClickable(true);

		setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	public void selectCheckedItem() {
		if (selectedId != -1) {
			
			int nrOfitems = adapter.items.length;

			for (int i = 0; i < nrOfitems; i++) {
				if (adapter.items[i].id == selectedId) {
					
					setItemChecked(i, true);
					setSelection(i);
					selectedPosition = i;
					
					break;
				}
			}
		}
	}

	boolean scrollPending = false;

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		viewWidth = w;
		viewHeight = h;		
		
		// Centering needs the view height, so it waits for a size and for selectCheckedItem to
		// have found the position.
		if ( selectedId != -1 && this.selectedPosition != -1 ) {
			centerItem(this.selectedPosition);
		}
	}

}
