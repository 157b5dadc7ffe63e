/*
 * Row contract for ListAdapter: each item supplies its own view and numeric id.
 */
package com.zallevia.general;

import android.view.View;

public interface ListItem {

    public View getView();

    public long getId();
}
