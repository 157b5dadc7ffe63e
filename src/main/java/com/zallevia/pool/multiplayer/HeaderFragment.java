/*
 * Header bar with a title and a row of HeaderItem views. addItem creates an item, appends its view
 * to the container and records the PlayerListChooser at the same index in a parallel list;
 * onHeaderItemSelected looks up the sender's index and forwards the chosen id to that chooser. The
 * container, title view and activity are set in onCreateView, so items, views and titles can only
 * be added after it has run.
 */
package com.zallevia.pool.multiplayer;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallevia.pool.PoolContext;
import com.zallevia.pool.R;

import java.util.ArrayList;

public class HeaderFragment extends Fragment implements HeaderItemListener {

	public PoolContext poolContext;
	private Activity activity;

	private LinearLayout container;
	private TextView titleView;

	/**
	 * Both lists grow together in addItem and are never shrunk, so index i in each belongs to the
	 * same item.
	 */
	private ArrayList<PlayerListChooser> listenerList = new ArrayList<PlayerListChooser>();
	private ArrayList<HeaderItem> itemList = new ArrayList<HeaderItem>();

	public final HeaderItem addItem(PlayerListChooser listener, String[] items) {
		HeaderItem newItem = new HeaderItem(activity, this);
		newItem.setValues(items, items);
		listenerList.add(listener);
		itemList.add(newItem);
		addLast(newItem);
		return newItem;
	}

	public final void addFirst(HeaderItem item) {
		addView(item.getView(), 0);
	}

	public final void addLast(HeaderItem item) {
		addView(item.getView(), container.getChildCount());
	}

	/** adds a view to header container at given position. */
	public final void addView(View view, int index) {
		// A view that already has a parent is skipped silently, since ViewGroup.addView throws for
		// a child that is already attached.
		if (view.getParent() == null) {
			container.addView(view, index);
		}
	}

	/** removes the given view from header container. */
	public final void removeView(View view) {
		container.removeView(view);
	}

	/** sets the title of the header bar. */
	public final void setTitle(String title) {
		titleView.setText(title);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = getActivity();
		poolContext = (PoolContext) getActivity().getApplicationContext();

		View view = inflater.inflate(R.layout.frag_header, container, false);

		this.container = (LinearLayout) view.findViewById(R.id.container);
		this.titleView = (TextView) view.findViewById(R.id.title);

		return view;
	}

	@Override
	public void onHeaderItemSelected(HeaderItem sender, int id) {
		// Matching is by identity, and a sender not in the list is ignored.
		for (int i = 0; i < itemList.size(); i++) {
			if (sender == itemList.get(i)) {
				listenerList.get(i).onChoiceSelected(id);
				break;
			}
		}
	}

}
