/*
 * A button that shows the selected string and, when clicked, opens a list dialog of the values.
 * setValues builds that dialog and resets the selection to index 0. Picking an entry goes through
 * selectIndex, which updates the text, and then notifies the listener. Clicks do nothing until
 * setValues has been given a non-empty array.
 */
package com.zallevia.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class DropdownButton extends Button implements View.OnClickListener {
	
	private AlertDialog dialog;
	private String[] values;
	private int selectedIndex = 0;
	private DropdownListener listener;
	
	/**
	 * Inside the anonymous dialog listener, this refers to that listener, so this field supplies
	 * the button reference passed to onDropdownSelected.
	 */
	private DropdownButton thisButton = this;
	
	public DropdownButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}
	
	public void setValues(Activity thisact, String[] nvalues) {
		// An empty array is ignored, which leaves the previous values and dialog in place.
		if(nvalues.length>0) {
			this.values = nvalues;
			// The text shows the first value at once, before the user picks anything.
			selectIndex(0);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(thisact);
			builder.setTitle(null);
			builder.setItems(values, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The listener fires for every valid pick, including one that repeats the
					// current index.
					if(selectIndex(which) && listener != null) {
						listener.onDropdownSelected(thisButton, which);
					}
				}
			});
			dialog = builder.create();
		}
	}
	
	public boolean selectIndex(int item) {
		// Accepts indexes from 0 to length-1 only; otherwise it logs the problem and returns false
		// without changing the selection.
		if(values != null && item >=0 && item <= (values.length -1)) {
			this.selectedIndex = item;
			this.setText(values[selectedIndex]);
			return true;
		}
		
		Log.e("lib", "DropdownButton: values null, or index out of bounds");
		return false;
	}
	
	public void setDropdownListener(DropdownListener listener) {
		this.listener = listener;
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}
	
	public int getSelectedItemPosition() {
		return getSelectedIndex();
	}
	
	public String getSelectedValue() {
		if(values != null) {
			// selectedIndex starts at 0, so before any pick this returns the first value; with no
			// values set it returns null.
			return values[selectedIndex];
		}
		
		return null;
	}

	@Override
	public void onClick(View v) {
		if(dialog != null) {
            synchronized(dialog) {
                dialog.show();
            }
        }
	}
	

	
}
