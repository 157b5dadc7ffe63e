/*
 * Button that shows the selected entry of a string array as its text and, on click, opens a list
 * dialog built from the same array. The dialog's item clicks go to a DropdownItemClickListener
 * that receives this button.
 */
package com.zallevia.pool.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.zallevia.log.AppLogger;

public class DropdownButton extends Button implements View.OnClickListener {

	private int selectedIndex = 0;
	DropdownListener listener;
	private String[] items;
	private AlertDialog dialog;

	DropdownButton self = this;

	public DropdownButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOnClickListener(this);
	}

	public final void setListener(DropdownListener listener) {
		this.listener = listener;
	}

	/**
	 * An empty array is ignored, keeping the previous items and dialog; otherwise the selection
	 * resets to 0 without calling the listener.
	 */
	public final void setItems(Activity activity, String[] items) {
		if (items.length > 0) {
			this.items = items;
			setSelectedIndex(0);

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(null);
			builder.setItems(items, new DropdownItemClickListener(this));
			dialog = builder.create();
		}
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	public final boolean setSelectedIndex(int selectedIndex) {
		// Valid indexes run from 0 to length - 1; with three items, index 3 or -1 is logged,
		// returns false and leaves the selection and text as they were.
		if (items != null && selectedIndex >= 0
				&& selectedIndex <= items.length - 1) {
			this.selectedIndex = selectedIndex;
			setText(items[this.selectedIndex]);
			return true;
		} else {
			AppLogger.log("DropdownButton: values null, or index out of bounds");
			return false;
		}
	}

	@Override
	public void onClick(View v) {
		// Until setItems receives a non-empty array there is no dialog, and a click does nothing.
		if (dialog != null) {
			synchronized (dialog) {
				dialog.show();
			}
		}
	}
}
