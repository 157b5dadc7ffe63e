/*
 * Inflates a header view that shows either an image or a text label for the current choice, and
 * opens a list dialog when that view is clicked. A caller fills it with setIconItems or
 * setTextItems. Each setter stores the per-index icons or labels, resets the selection to index 0
 * and builds the dialog from a separate array of dialog strings. Picking a dialog row passes the
 * row index to select, which updates the shown label or icon and, on success, notifies the
 * listener.
 */
package com.zallevia.mpclient.activity.lobby;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallevia.mpclient.AppResources;

public class ChooserView implements View.OnClickListener
{
	private AlertDialog dialog;
	private TextView textView;
	private ImageView imageView;
	private View rootView;
	private LinearLayout container;
	private Activity activity;
	
	private String[] labels;
	private int[] icons;
	private int selectedIndex = 0;
	/**
	 * Reference to this instance for use inside the anonymous dialog listener, where this would
	 * mean the listener itself.
	 */
	private ChooserView self;
	private ChooserListener listener;
	
	public ChooserView(final Activity activity, ChooserListener listener)
	{
		this.activity = activity;
		self = this;
		this.listener = listener;
		LayoutInflater factory = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = factory.inflate(AppResources.Layouts.header_view, null);
		container = (LinearLayout)rootView.findViewById(AppResources.Ids.container_chooser);
		textView = (TextView)rootView.findViewById(AppResources.Ids.text);
		imageView = (ImageView)rootView.findViewById(AppResources.Ids.image);
		
		rootView.setOnClickListener(this);
	}
	
	private void showDialog(String[] dialogItems)
	{
		// With an empty dialogItems array nothing is built, so dialog keeps its previous value
		// (null before any successful call) and a click opens nothing.
		if(dialogItems.length > 0){
			select(0);
			AlertDialog.Builder customBuilder = new AlertDialog.Builder(activity);
			customBuilder.setTitle(null);
			customBuilder.setItems(dialogItems, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int index) {
					// A dialog row past the end of the icons or labels array makes select return
					// false, so the listener is not called; for example, four dialog rows over
					// three labels leave row 3 silent.
					if(select(index))
					{
						if(self.listener != null)
						{
							self.listener.onChosen(self, index);
						}
					}
				}});
			dialog = customBuilder.create();
		}
	}
	
	public int getSelectedIndex(){
		return selectedIndex;
	}
	
	public void setIconItems(int[] icons, String[] dialogItems)
	{
		imageView.setVisibility(View.VISIBLE);
		textView.setVisibility(View.GONE);
		this.icons = icons.clone();
		this.labels = null;
		showDialog(dialogItems);
	}
	
	public void setTextItems(String[] items, String[] dialogItems)
	{
		imageView.setVisibility(View.GONE);
		textView.setVisibility(View.VISIBLE);
		this.icons = null;
		this.labels = items.clone();
		showDialog(dialogItems);
	}
	
	public boolean select(int index)
	{
		boolean ok = false;
		
		// The bound comes from icons when set, else from labels, else -1 so every index fails;
		// each setter leaves only one of the two arrays non-null.
		int max = labels != null ? labels.length : -1;
		max = icons != null ? icons.length : max;
		if(index >= 0 && index < max)
		{
			if(labels != null)
			{
				textView.setText(labels[index]);
			}
			if(icons != null)
			{
				imageView.setImageResource(icons[index]);
			}
			selectedIndex = index;
			ok = true;
		}
		
		return ok;
	}
	
	public View getView()
	{
		return rootView;
	}

	@Override
	public void onClick(View view) {
		if(view == rootView)
		{
			if(dialog != null)
			{
				dialog.show();
			}
		}
	}
}
