package com.zallevia.mpclient.list;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Fragment that holds a list reader and destroys it together with itself.
 */
public class ListFragment extends Fragment {

    private ListReader reader;

    /**
     * Constructor.
     */
    public ListFragment() {

        setRetainInstance(true);
    }

    /**
     * Returns null until setReader has been called.
     */
    public ListReader getReader() {

        return reader;
    }

    /**
     * Adds this fragment under the given tag, with the parent as target.
     */
    public void showIn(Fragment parent, String tag) {

        // The target is set before the fragment is added under tag.
        setTargetFragment(parent, 0);
        parent.getFragmentManager().beginTransaction().add(this, tag).commit();
    }

    public void setReader(ListReader reader) {

        // The fragment takes ownership; this reader is destroyed in onDestroy().
        this.reader = reader;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Without a reader there is nothing to unsubscribe.
        if (reader != null) {

            reader.destroy();
        }
    }
}
