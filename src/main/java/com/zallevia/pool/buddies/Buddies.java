/*
 * Hosts the buddy and ignore lists as two fragments under a shared header, and routes the options
 * menu to adding a buddy or an ignored player. initViews looks both list fragments up by tags read
 * from resources and attaches a two-entry chooser to the header. Adding a buddy opens a separate
 * activity. Adding an ignored player asks for a name through a text-input activity and, when that
 * returns OK, sends the name to the server as an ignore request.
 */
package com.zallevia.pool.buddies;

import android.content.Intent;
import android.content.res.Resources;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.zallevia.pool.R;
import com.zallevia.pool.ServerActivity;
import com.zallevia.pool.TextInputAct;
import com.zallevia.pool.multiplayer.HeaderFragment;
import com.zallevia.pool.multiplayer.PlayerListChooser;

public class Buddies extends ServerActivity {

	//
	// fragments
	//
	private HeaderFragment headerFragment;
	private BuddyListFragment buddyListFragment;
	private IgnoreListFragment ignoreListFragment;
	private PlayerListChooser listChooser;

	//
	// locals
	//
	private Resources resources;

	@Override
	protected final int getLayoutResId() {
		return R.layout.buddies;
	}

	@Override
	protected final void initViews() {
		resources = getResources();
		final String[] tags = new String[] {
			resources.getString(R.string.tag_frag_buddies),
			resources.getString(R.string.tag_frag_ignore)		
		};
		fragmentManager = getSupportFragmentManager();
		headerFragment = (HeaderFragment) fragmentManager.findFragmentById(R.id.frag_header);
		buddyListFragment = (BuddyListFragment) fragmentManager.findFragmentByTag(tags[0]);
		ignoreListFragment = (IgnoreListFragment) fragmentManager.findFragmentByTag(tags[1]);
		
		headerFragment.setTitle("Buddies");
		// The chooser is built and added only when no ignore fragment is found by its tag, so the
		// header does not get it when that fragment already exists.
		if (ignoreListFragment == null) {
			listChooser = new BuddiesChooser(this, this, tags, "buddies_chooser");
			headerFragment.addItem(listChooser, new String[]{"Buddies","Ignore"});
		}
	}
	
	@Override
	protected final void releaseResources() {
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_buddies, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;

        switch (item.getItemId()) {
            case R.id.menu_item_buddy_add:
                Intent newBuddy = new Intent(this, BuddyAdd.class);
                startActivity(newBuddy);
                retVal = true;
            break;
            
            case R.id.menu_item_ignore_add:
            	// Request code 1 is the value onActivityResult checks before it reads the entered
            	// name.
            	TextInputAct.start(this, 1, "");
                retVal = true;
            break;

            default:
                retVal = false;
        }

        return retVal;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

    	// A cancelled or failed input sends nothing. Only RESULT_OK with request code 1 reaches
    	// the server, as the command prefix followed by the typed name, e.g.
    	// "bd:ignaddstr:player1".
    	if (resultCode == RESULT_OK) {
    		if (requestCode == 1) {
    			String playerName = data.getStringExtra("text");
    			server.send((Object) ("bd:ignaddstr:"+playerName));
    		}
    	}

    }
}
