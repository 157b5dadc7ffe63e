/*
 * Shows one player's profile, with the id taken from the "playerid" extra. initViews loads that id
 * into the info fragment. If no games fragment is in the layout, it adds a header chooser that
 * switches between info and games. It also builds the picture terms dialog and the edit dialog.
 * onActivityResult handles edit results: request 3 sends a new description, and request 2 shrinks
 * a picked image and sends it to the server. The edit menu item appears only on the local player's
 * own profile.
 */
package com.zallevia.pool.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.zallevia.mpclient.lobby.PlayerStatusSource;
import com.zallevia.pool.R;
import com.zallevia.pool.ServerActivity;
import com.zallevia.pool.multiplayer.Chooser;
import com.zallevia.pool.multiplayer.ChooserListener;
import com.zallevia.pool.multiplayer.HeaderFragment;
import com.zallevia.pool.multiplayer.PlayerListChooser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Profile extends ServerActivity implements ChooserListener {	
	
	long playerId;
	ProfileInfoFragment infoFragment;
	AlertDialog termsDialog;
	private AlertDialog editDialog;
	private PlayerStatusSource lobbyClient;
	/**
	 * Views 
	 */
	private HeaderFragment headerFragment;
	private ProfileGamesFragment gamesFragment;	
	private Chooser headerChooser;
	private PlayerListChooser chooserAdapter;
	private FragmentManager fragmentManager2;
	
	@Override
	protected final void initViews() {
		lobbyClient = server.getPlayerStatusSource();
		// Defaults to -1 when the extra is missing; ProfileGamesFragment ignores negative ids when
		// loading.
		playerId = getIntent().getLongExtra("playerid", -1);
		
		final String[] fragmentsTags = new String[] {
				poolContext.getResources().getString(R.string.tag_frag_profile_info),
				poolContext.getResources().getString(R.string.tag_frag_profile_games),				
		};		
		fragmentManager2 = getSupportFragmentManager();
		headerFragment = (HeaderFragment) fragmentManager2.findFragmentById(R.id.frag_header);
		infoFragment = (ProfileInfoFragment) fragmentManager2.findFragmentByTag(fragmentsTags[0]);
		gamesFragment = (ProfileGamesFragment) fragmentManager2.findFragmentByTag(fragmentsTags[1]);
		// The info fragment is dereferenced directly, so every layout for this screen must contain
		// it, while the games fragment is optional.
		infoFragment.loadPlayer(playerId);	
		
		// When both fragments are in the layout, the games fragment gets the id directly and no
		// chooser is needed.
		if (gamesFragment != null) {
			gamesFragment.setProfileId(playerId);
		} else {
			final String CHOOSER_TAG = "profile_chooser";
			chooserAdapter = new ProfileFragmentChooser(this, self, fragmentsTags, CHOOSER_TAG);
			final String[] items = new String[] { "Info", "Games" };
			headerChooser = new Chooser(this, this);
			// The same array is passed as both arguments; chosen indices go through onItemChosen
			// to the fragment chooser.
			headerChooser.setItems(items, items);
			headerFragment.addLast(headerChooser);	
		}	
		/**
		 * terms of pic dialog
		 */
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(self);
		dialogBuilder.setMessage(getResources().getString(R.string.pic_terms))
			.setCancelable(false)
			.setTitle(getResources().getString(R.string.pic_terms_title))				
			.setPositiveButton(getResources().getString(R.string.btn_alright), new TermsAcceptListener(this))
			.setNegativeButton(getResources().getString(R.string.btn_return), new TermsReturnListener(this));
		termsDialog = dialogBuilder.create();
		/**
		 * edit profile dialog
		 */		
		final CharSequence[] items = {"Name", "Description", "Avatar" };
		AlertDialog.Builder dialogBuilder2 = new AlertDialog.Builder(this);
		dialogBuilder2.setTitle(getResources().getString(R.string.menu_edit_profile));
		dialogBuilder2.setItems(items, new EditProfileItemListener(this));
		editDialog = dialogBuilder2.create();	
	}	
	@Override
	protected final void releaseResources() {	
		
	}
	@Override
	protected final int getLayoutResId() {
		return R.layout.profile;
	}
	/**
	 * edit profile & profile picture
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, such as a cancelled picker, is ignored.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 3) {
				String descr = data.getStringExtra("text");
				server.setDescription(descr);
				infoFragment.setDescr(descr);
			}
			if (requestCode == 2) {
				Uri selectedImageUri = data.getData();
				String[] columns = {MediaStore.Images.Media.DATA};
				// The URI is resolved to a file path through the DATA column; a null or empty cursor
				// means nothing is uploaded.
				Cursor cursor = getContentResolver().query(selectedImageUri, columns, null, null, null);
				// An empty cursor is only closed, so nothing is uploaded, and a null cursor skips
				// both branches.
				if (cursor != null && !cursor.moveToFirst()) {
					cursor.close();
				} else if (cursor != null) {
					int nameCol = cursor.getColumnIndex(columns[0]);
					String picturePath = cursor.getString(nameCol);
					cursor.close();
					
					// First decode with inJustDecodeBounds=true to check dimensions
				    final BitmapFactory.Options options = new BitmapFactory.Options();
				    options.inJustDecodeBounds = true;				    
				    BitmapFactory.decodeFile(picturePath, options);
				    final float desiredSize = 210.0f;
				    int sample = 1;
				    // Finds the smallest sample with both sides at most 210 after integer
				    // division; for 1000x800, sample 4 stops the loop because 1000/5=200 and
				    // 800/5=160.
				    while (options.outWidth / (sample + 1) > desiredSize || options.outHeight / (sample + 1) > desiredSize) {
				    	sample++; 
				    }
				    float scaleW, scaleH;
			    
				    options.inSampleSize = sample;
				    // Decode bitmap with inSampleSize set
				    options.inJustDecodeBounds = false;
				    Bitmap realImage = BitmapFactory.decodeFile(picturePath, options);
				    
				    if (realImage != null) {
				    	scaleW = (float) realImage.getWidth();
				    	scaleH = (float) realImage.getHeight();
				    	float scale;
				    	final float desiredResizeSize = 70.0f;
				    	// The longer side is scaled to 70 pixels, so a 250x200 bitmap gets scale
				    	// 0.28 and becomes 70x56.
				    	if (scaleW > scaleH)
				    		scale = desiredResizeSize / scaleW;
				    	else
				    		scale = desiredResizeSize / scaleH;
				    	Matrix matrix = new Matrix();
				    	matrix.postScale(scale, scale);
				    	// setScale overwrites the matrix, so the net transform is a single uniform
				    	// scale.
				    	matrix.setScale(scale, scale);
				    	
				    	Bitmap resizedBitmap = Bitmap.createBitmap(realImage,0,0,realImage.getWidth(),realImage.getHeight(),matrix,true);
				    	// The decoded bitmap is recycled once the scaled copy exists.
				    	realImage.recycle();

				    	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				    	resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
				    	byte[] byteArray = byteArrayOutputStream .toByteArray();

				    	// The PNG bytes are Base64-encoded with commons-codec and sent after the
				    	// "p:simg:" prefix.
				    	String encoded = new String(org.apache.commons.codec.binary.Base64.encodeBase64(byteArray));
				    	this.server.send("p:simg:" + encoded);
				    	
						try {
							byteArrayOutputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						resizedBitmap.recycle();
				    }
				}
			}
		}
	}
	/**
	 * Options menu
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.profile_main, menu);
        // The edit item is removed unless the shown id equals the local player's id.
        if (poolContext.getLocalPlayerId() != playerId)
        	menu.removeItem(R.id.menu_item_profile_edit);
        return true;
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = false;
	    
	    switch (item.getItemId()) {
	    case R.id.menu_item_profile_edit:
	    	editDialog.show();	    
	    	result = true;
	      break;    
	    }
	    return result;
	}
	/**
	 * Callback from chooser
	 */
	@Override
	public final void onItemChosen(Chooser source, final int index) {
		if (source == headerChooser) {
			// Only the header chooser's picks are forwarded, as an index into the fragment tags.
			chooserAdapter.select(index);
		}		
	}	
	public final void setHeaderText(final String text) {
		headerFragment.setTitle(text);
	}
	/**
	 * Send intent
	 */
	public static final void open(final Activity main, final long playerId) {
		Intent pf = new Intent(main, Profile.class);
		// Besides the player id, the intent carries the current time in milliseconds under "ud".
		pf.putExtra("ud", (long)System.currentTimeMillis());
		pf.putExtra("playerid", playerId);
        main.startActivity(pf);
	}
}
