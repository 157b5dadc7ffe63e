/*
 * Shows the buddy list and the ignore list on one screen once the server is ready. It does this
 * through a header whose FragmentChooser has two tabs: position 0 builds a BuddyListFragment and
 * position 1 builds an IgnoreListFragment. The options menu opens TextInputAct with request code 2
 * to add a buddy or 1 to add an ignored player. onActivityResult then passes the entered name to
 * the matching server call. The list fragments are looked up by tags read from string resources,
 * so fragments that already exist are found by those tags.
 */
package com.zallevia.mpclient.activity.buddy;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.zallevia.mpclient.AppResources;
import com.zallevia.mpclient.activity.ServerActivity;
import com.zallevia.mpclient.activity.ServerFragment;
import com.zallevia.mpclient.activity.TextInputAct;
import com.zallevia.mpclient.activity.lobby.FragmentChooser;
import com.zallevia.mpclient.activity.lobby.HeaderFragment;

public class Buddies extends ServerActivity {

	private HeaderFragment headerFragment;
	private BuddyListFragment buddyListFragment;
	private IgnoreListFragment ignoreFragment;
	private FragmentChooser chooser;
	private Resources resources;
	
	/**
	 * Puts the launch time in milliseconds into the "ud" extra and starts the screen from the
	 * given activity.
	 */
	public static void start(Activity caller) {
		Intent i = new Intent(caller, Buddies.class);
		i.putExtra("ud", System.currentTimeMillis());
		caller.startActivity(i);
	}
	
	@Override
	protected void onServerReady(Bundle savedInstanceState) {
		resources = getResources();
		
		// The index order matters: tags[0] is the buddy tab and tags[1] the ignore tab. The same
		// array goes to the FragmentChooser, so its positions line up with createFragment below.
		String[] tags = {resources.getString(AppResources.Strings.tag_frag_buddies),
				resources.getString(AppResources.Strings.tag_frag_ignore)};
     fragmentManager = getSupportFragmentManager();
     // The header is found by its layout id. The two list fragments are found by tag and are null
     // if no fragment with that tag has been added yet.
     headerFragment = (HeaderFragment) fragmentManager.findFragmentById(AppResources.Ids.frag_header);
     buddyListFragment = (BuddyListFragment) fragmentManager.findFragmentByTag(tags[0]);
     ignoreFragment = (IgnoreListFragment) fragmentManager.findFragmentByTag(tags[1]);
     
     headerFragment.setTitle("Buddies");

     // the chooser is only set up when the fragments were not restored
     if (ignoreFragment == null) {
	     chooser = new FragmentChooser(this, AppResources.Ids.container_frag, tags, "buddies_chooser"){
	    	
				@Override
				public Fragment createFragment(int position) {
					ServerFragment fragment = null;
					switch(position) {
					case 0:
						fragment = new BuddyListFragment();
						break;
					case 1:
						fragment = new IgnoreListFragment();
						break;
					}
					return fragment;
				}
	     };
	     // The labels are given in tab order, so "Buddies" matches position 0 and "Ignore" matches
	     // position 1 of createFragment.
	     headerFragment.addItem(chooser, new String[] {"Buddies", "Ignore"});
     }
	}

	/**
	 * Nothing to release here; each list fragment unregisters its own listeners in
	 * onServerDestroyView.
	 */
	@Override
	protected void onServerDestroy() {
	}
	// --------------------------------------------------------------------------------------------
	@Override
	protected int getLayoutId() {
		return AppResources.Layouts.buddies;
	}
	// --------------------------------------------------------------------------------------------
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, such as a cancelled input, is dropped. The request code
		// says which menu item started the input. For example, a name typed after the add-ignore
		// item arrives with code 1 and goes to addIgnoreByName.
		if (resultCode == RESULT_OK) {
			if (requestCode == 2) {
				String name = data.getStringExtra("text");
				server.addBuddyByName(name);
			}
			if (requestCode == 1) {
				String name = data.getStringExtra("text");
				server.addIgnoreByName(name);
			}
		}
	}
	// --------------------------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(AppResources.Menus.menu_buddies, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The request code passed here (2 for a buddy, 1 for an ignore) is what onActivityResult
		// later uses to pick the server call for the typed name.
		if (item.getItemId() == AppResources.Ids.menu_item_buddy_add) {
			TextInputAct.startWithText(this, 2, "");
			return true;
		} else if (item.getItemId() == AppResources.Ids.menu_item_ignore_add) {
			TextInputAct.startWithText(this, 1, "");
			return true;
		}
		// Items not handled here report false, so they are left for other handlers.
		return false;
	}
}
