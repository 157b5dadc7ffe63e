/*
 * Switches a container between fragments keyed by a fixed tag array, creating each one lazily
 * through the subclass's createFragment. showFragment hides every other tagged fragment that
 * already exists. It then shows the chosen fragment, or adds a new one under its tag, all in one
 * committed transaction.
 */
package com.zallevia.mpclient.activity.lobby;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zallevia.mpclient.util.Logger;

public abstract class FragmentChooser
{
	public final String tag;
	
    private final FragmentActivity activity;
    private final FragmentManager fragmentManager;
    private final int containerId;
    private String[] tags;
    private int currentIndex;

    public abstract Fragment createFragment(int index);

    public FragmentChooser(FragmentActivity activity, int containerId, String[] tags, String tag)
    {
        this.activity = activity;
        this.containerId = containerId;
        this.tags = tags;
        this.tag = tag;
        this.fragmentManager = this.activity.getSupportFragmentManager();
    }

    public void showFragment(int index)
    {
        String tag = tags[index];

        // Looking up by tag lets a fragment that was created earlier, or restored by the fragment
        // manager, be shown again instead of being created twice.
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        for (int i = 0; i < tags.length; i++)
        {
        	// Tags equal to the chosen one are skipped, so duplicates of it in tags are never
        	// hidden.
        	if (!tags[i].equals(tag)){
        		Fragment otherFrag = fragmentManager.findFragmentByTag(tags[i]);
        		if (otherFrag != null) {
        			transaction.hide(otherFrag);
        		}
        	}
        }

        if (fragment == null)
        {
            fragment = createFragment(index);
            transaction.add(containerId, fragment, tag);
        }
        else {
            transaction.show(fragment);
        }
        
        transaction.commit();
        
        currentIndex = index;
        Logger.debug("FragChooser: show index "+index);
    }
}
