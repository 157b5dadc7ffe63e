/*
 * Builds the lobby's header bar, a title above a LinearLayout that holds icon items, text items
 * and chooser views. Each chooser added through addItem is stored in one list, with its
 * FragmentChooser at the same index in a second list. When that chooser reports a pick, onChosen
 * finds the pair and tells the FragmentChooser which position to show. Every add method uses
 * activity and container, which are assigned in onCreateView, so they must be called after it.
 */
package com.zallevia.mpclient.activity.lobby;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallevia.mpclient.AppResources;
import com.zallevia.mpclient.activity.ClientApplication;
import com.zallevia.mpclient.util.Logger;

import java.util.ArrayList;

public class HeaderFragment extends Fragment implements ChooserListener {

    public Activity activity;
    public ClientApplication app;

    private TextView titleView;
    private LinearLayout container;
    /**
     * entries and headerViews are parallel: index i of one pairs with index i of the other. Only
     * addItem appends to them, always to both together. removeItemView takes a view out of the
     * container but leaves both lists as they are.
     */
    private ArrayList<FragmentChooser> entries = new ArrayList<FragmentChooser>();
    private ArrayList<ChooserView> headerViews = new ArrayList<ChooserView>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        app = (ClientApplication) getActivity().getApplicationContext();

        View v = inflater.inflate(AppResources.Layouts.frag_header, container, false);
        this.container = (LinearLayout) v.findViewById(AppResources.Ids.container);
        this.titleView = (TextView) v.findViewById(AppResources.Ids.title);
        return v;
    }

    private View inflateItemView() {
        LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The item is inflated with a null parent, so it starts unattached and passes the parent
        // check in addViewAt. As with any null-root inflate, the root's layout_ attributes are not
        // applied.
        return li.inflate(AppResources.Layouts.header_view, null);
    }

    private void addViewAt(View view, int position) {
        // A view that already has a parent is not added; only an error is logged. The add methods
        // still return that view to the caller. The position goes straight to
        // LinearLayout.addView, where -1 appends.
        if (view.getParent() == null) {
            container.addView(view, position);
        } else {
            Logger.error("HeaderFragment: addView(), but view already has parent");
        }
    }

    /**
     * This counts every child of the container: icon items, text items and chooser views alike.
     */
    public int getItemCount() {
        return container.getChildCount();
    }

    public View addIconItem(int res, int position, View.OnClickListener clickListener) {
        View view = inflateItemView();
        view.setOnClickListener(clickListener);

        ImageView btn = (ImageView) view.findViewById(AppResources.Ids.image);
        btn.setVisibility(View.VISIBLE);
        btn.setImageResource(res);

        addViewAt(view, position);
        return view;
    }

    public View addTextItem(String title, int position, View.OnClickListener clickListener) {
        View view = inflateItemView();
        view.setOnClickListener(clickListener);
        TextView tv = (TextView) view.findViewById(AppResources.Ids.text);
        tv.setVisibility(View.VISIBLE);
        tv.setText(title);
        addViewAt(view, position);
        return view;
    }

    public ChooserView addItem(FragmentChooser fragmentChooser, String[] text) {
        ChooserView headerView = new ChooserView(activity, this);
        headerView.setTextItems(text, text);
        entries.add(fragmentChooser);
        headerViews.add(headerView);
        addHeaderView(headerView);
        return headerView;
    }

    public void addHeaderView(ChooserView subMenuView) {
        // The view is appended after all current children.
        addViewAt(subMenuView.getView(), container.getChildCount());
    }

    @Override
    public void onChosen(ChooserView chooserView, int position) {
        // The chooser is matched by identity against headerViews, and the same index selects its
        // FragmentChooser. A chooser that was never registered through addItem matches nothing,
        // and the pick is ignored.
        for (int i = 0; i < headerViews.size(); i++) {
            if (chooserView == headerViews.get(i)) {
                FragmentChooser entry = entries.get(i);
                entry.showFragment(position);
                break;
            }
        }
    }

    public void removeItemView(View view) {
        container.removeView(view);
    }

    public void insertHeaderView(ChooserView subMenuView, int position) {
        // Unlike addItem, this adds no FragmentChooser, so picks on this view reach onChosen but
        // trigger nothing unless the same view was also registered through addItem.
        addViewAt(subMenuView.getView(), position);
    }

    public void setTitle(String title) {
        this.titleView.setText(title);
    }

}
