/*
 * Shows the profile of the player whose id start() puts into the intent, and sets it up once
 * ServerActivity calls onServerReady. It hands the player id to the header and info fragments.
 * When the layout lacks either fragment slot, it builds a tab header and a FragmentChooser that
 * swaps the info and games fragments in one container. The edit and report flows start other
 * activities with request codes 2, 3 and 5, and onActivityResult maps each code back to a server
 * call: 3 sets the description, 5 sends a report, and 2 turns a picked image into a file path that
 * loadAvatar shrinks and uploads.
 */
package com.zallevia.mpclient.activity.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.zallevia.mpclient.AppResources;
import com.zallevia.mpclient.activity.ServerActivity;
import com.zallevia.mpclient.activity.TextInputAct;
import com.zallevia.mpclient.activity.lobby.ChooserListener;
import com.zallevia.mpclient.activity.lobby.ChooserView;
import com.zallevia.mpclient.activity.lobby.FragmentChooser;
import com.zallevia.mpclient.activity.lobby.HeaderFragment;
import com.zallevia.mpclient.activity.mail.MailEditorActivity;
import com.zallevia.mpclient.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Profile extends ServerActivity implements View.OnClickListener,ChooserListener
{
	/**
	 * Set only in single-container layouts; onChosen compares against it to ignore other choosers.
	 */
	private ChooserView chooserAdapter;
	/**
	 * -1 when the intent carries no "playerid" extra.
	 */
	private long playerId;
	private FragmentChooser chooserPager;

	private HeaderFragment headerFragment;
	private ProfileInfoFragment infoFragment;
	private View mailButton;

	/**
	 * Shown from the edit dialog's avatar item; accepting it opens the image picker with request
	 * code 2.
	 */
	private AlertDialog picTermsDialog;
	private AlertDialog profileEditDialog;

	public static void start(Activity parent,long playerId)
	{
		Intent i=new Intent(parent,Profile.class);
		i.putExtra("ud",System.currentTimeMillis());
		i.putExtra("playerid",playerId);
		parent.startActivity(i);
	}

	/**
	 * Shrinks the image at path so its longer side is 70 px and encodes it as PNG. It then passes
	 * the PNG bytes through Base64 and sends the result to the server as a "p:simg:"
	 * message.
	 */
	private void loadAvatar(String path)
	{
		Logger.debug("Profile: try open file "+path);

		// options in/out params
		BitmapFactory.Options options=new BitmapFactory.Options();
		// This first pass reads only the image dimensions into options and decodes no pixels.
		options.inJustDecodeBounds=true;
		BitmapFactory.decodeFile(path,options);

		int oWidth=options.outWidth;
		int oHeight=options.outHeight;
		int sampleRatio=1;

		// Finds the first ratio where dividing by ratio+1 brings both sides to 210 or less. Images
		// up to 421 px on each side keep ratio 1 (421/2=210). For 1000x600: 1000/5=200, so the
		// loop stops at ratio 4.
		while(oWidth/(sampleRatio+1)>210.0F||oHeight/(sampleRatio+1)>210.0F)
		{
			sampleRatio++;
		}

		// Create and configure BitmapFactory options
		BitmapFactory.Options bo=new BitmapFactory.Options();
		bo.inSampleSize=sampleRatio;

		// decode bitmap
		Bitmap bitmap=BitmapFactory.decodeFile(path,bo);

		if(bitmap!=null)
		{
			float scale;
			float w=bitmap.getWidth();
			float h=bitmap.getHeight();

			// Scales by the longer side so it becomes 70 px. Square images take the else branch,
			// which gives the same scale.
			if(w>h)
			{

				scale=70.0F/w;

			}
			else
			{
				scale=70.0F/h;
			}

			Logger.debug("Profile: image sample "+sampleRatio+" w "+w+" h "+h+" scale "+scale);

			// create a matrix for the manipulation
			Matrix matrix=new Matrix();

			matrix.postScale(scale,scale);
			// resize the bit map
			matrix.setScale(scale,scale);

			// recreate the new Bitmap
			Bitmap resizedBitmap=Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
			bitmap.recycle();

			// save compressed bitmap
			ByteArrayOutputStream bos=new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			resizedBitmap.compress(Bitmap.CompressFormat.PNG,100,bos);
			byte[] imageBytes=bos.toByteArray();

			// Base64 output is ASCII, so building the String with the default charset keeps it
			// unchanged.
			String imgString=new String(org.apache.commons.codec.binary.Base64.encodeBase64(imageBytes));
			Logger.debug("Profile: encoded string size: "+imgString.getBytes().length);
			server.send("p:simg:"+imgString);

			if(bos!=null)
			{
				try
				{
					bos.close();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
			resizedBitmap.recycle();
		}
		else
		{
			Logger.debug("Profile: could not load image "+path);
		}
	}

	@Override
	protected void onServerReady(Bundle savedInstanceState)
	{
		Intent intent=getIntent();
		// Defaults to -1 when no id was passed.
		playerId=intent.getLongExtra("playerid",-1);

		String[] tags=new String[2];
		tags[0]=clientApp.getResources().getString(AppResources.Strings.tag_frag_profile_info);
		tags[1]=clientApp.getResources().getString(AppResources.Strings.tag_frag_profile_games);

		headerFragment=(HeaderFragment)fragmentManager.findFragmentById(AppResources.Ids.frag_header);
		infoFragment=(ProfileInfoFragment)fragmentManager.findFragmentById(AppResources.Ids.frag_profile_info);

		infoFragment.setPlayerId(playerId);

		// The games fragment is found by tag, so it exists only if it was already added; if not,
		// there is no id to set.
		ProfileGamesFragment gamesFragment=((ProfileGamesFragment)fragmentManager.findFragmentByTag(tags[1]));
		if(gamesFragment!=null)
		{
			gamesFragment.setPlayerId(playerId);
		}

		// If either fragment slot is missing from the layout, both fragments share the single
		// container and are switched by tabs.
		if(findViewById(AppResources.Ids.frag_profile_info)==null||findViewById(AppResources.Ids.frag_profile_games)==null)
		{
			chooserPager=new FragmentChooser(serverActivity,AppResources.Ids.container_frag,tags,"profile_chooser")
			{

				@Override
				public Fragment createFragment(int i)
				{
					Fragment f=null;

					switch(i)
					{
					case 0:
						f=new ProfileInfoFragment();
						break;

					case 1:
						// Index 0 is info and index 1 is games; any other index returns null.
						f=new ProfileGamesFragment(playerId);
						break;
					}
					return f;
				}
			};

			String[] titles=getResources().getStringArray(AppResources.Arrays.chooser_profile);

			chooserAdapter=new ChooserView(this,this);
			chooserAdapter.setTextItems(titles,titles);

			headerFragment.addHeaderView(chooserAdapter);
			// Opens on the info tab.
			chooserPager.showFragment(0);
		}

		// onClick identifies the mail button by comparing against this returned view.
		mailButton=headerFragment.addIconItem(AppResources.Drawables.icon_mail,0,this);

		AlertDialog.Builder termsBuilder=new AlertDialog.Builder(serverActivity);
		// The terms dialog cannot be dismissed by back; the user must accept or return.
		termsBuilder.setMessage(getResources().getString(AppResources.Strings.pic_terms)).setCancelable(false).setTitle(getResources().getString(AppResources.Strings.pic_terms_title)).setPositiveButton(getResources().getString(AppResources.Strings.btn_alright),new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog,int id)
			{
				Intent intent=new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent,2);
				dialog.dismiss();
			}
		}).setNegativeButton(getResources().getString(AppResources.Strings.btn_return),new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog,int id)
			{
				dialog.cancel();
			}
		});
		picTermsDialog=termsBuilder.create();

		// The order of these entries must match the switch indexes below.
		CharSequence[] items=new CharSequence[3];
		items[0]="Name";
		items[1]="Description";
		items[2]="Avatar";
		AlertDialog.Builder editBuilder=new AlertDialog.Builder(this);
		editBuilder.setTitle(getResources().getString(AppResources.Strings.menu_edit_profile));
		editBuilder.setItems(items,new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog,int item)
			{
				switch(item)
				{
				case 0:
					NameAct.start(serverActivity,server.getLocalName());
					break;

				case 1:
					// Request code 3 is handled in onActivityResult, which sends the text as the
					// new description.
					TextInputAct.startWithTitle(serverActivity,3,getResources().getString(AppResources.Strings.descr_title),infoFragment.getDescription());
					break;

				case 2:
					picTermsDialog.show();
					break;
				}
				dialog.cancel();
			}
		});
		profileEditDialog=editBuilder.create();

	}

	@Override
	public void onChosen(ChooserView chooser,int position)
	{
		if(chooser==chooserAdapter)
		{
			chooserPager.showFragment(position);
		}
	}

	public void setHeaderName(String name)
	{
		headerFragment.setTitle(name);
	}

	@Override
	protected void onServerDestroy()
	{
	}

	@Override
	protected int getLayoutId()
	{
		return AppResources.Layouts.profile;
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		super.onActivityResult(requestCode,resultCode,data);

		// Cancelled pickers and editors deliver a different code and are ignored.
		if(resultCode==RESULT_OK)
		{
			// report text entered
			if(requestCode==5)
			{

				final String text=data.getStringExtra("text");
				// Request code 5 comes from the "Other" report option; the entered text is sent as
				// the report.
				server.sendReport(playerId,text);
				Toast.makeText(serverActivity,getResources().getString(AppResources.Strings.report_sent),Toast.LENGTH_LONG).show();
			}

			// description entered
			if(requestCode==3)
			{

				String text=data.getStringExtra("text");
				Logger.debug("Profile: set descr "+text);
				server.setDescription(text);
				// Shown locally right away through the info fragment's filtered display, without
				// waiting for the server.
				infoFragment.showDescription(text);
			}

			// avatar image picked
			if(requestCode==2)
			{
				Uri uri=data.getData();

				// resolve the file path of the picked image
				String path;
				String[] proj={
					MediaStore.Images.Media.DATA
				};
				// Asks the media provider for the file path column of the picked image.
				Cursor cursor=getContentResolver().query(uri,proj,null,null,null);
				if(cursor!=null)
				{
					int column_index=cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					// Reads the path from the first row of the result.
					cursor.moveToFirst();
					path=cursor.getString(column_index);
					cursor.close();
				}
				else
				{
					// Without a cursor, falls back to the URI's own path.
					path=uri.getPath();
				}

				if(path!=null)
				{
					// decode image and send
					loadAvatar(path);
				}
				else
				{
					Logger.error("Profile: could not get path to image from intent");
				}

			}
		}
	}

	@Override
	public void onClick(View v)
	{
		if(v==mailButton)
		{
			MailEditorActivity.startNew(this,4,playerId);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater=getMenuInflater();
		inflater.inflate(AppResources.Menus.profile_main,menu);

		// The edit item is removed unless the shown player is the local player.
		if(server.getGuid()!=playerId)
		{
			menu.removeItem(AppResources.Ids.menu_item_profile_edit);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed=false;

		if(item.getItemId()==AppResources.Ids.menu_item_profile_edit)
		{
			profileEditDialog.show();
			consumed=true;
		}

		if(item.getItemId()==AppResources.Ids.menu_item_report)
		{
			// Option 0 sends an "avatar" report at once; option 1 opens a text editor with request
			// code 5.
			CharSequence[] items=new CharSequence[2];
			items[0]="Offensive/nude avatar";
			items[1]="Other";
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(AppResources.Strings.menu_report));
			builder.setItems(items,new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog,int item)
				{
					switch(item)
					{
					case 0:
						Toast.makeText(serverActivity,getResources().getString(AppResources.Strings.report_sent),Toast.LENGTH_LONG).show();
						server.sendReport(playerId,"avatar");
						break;
					case 1:
						TextInputAct.startWithTitle(serverActivity,5,getResources().getString(AppResources.Strings.report_title),"");
						break;
					}
					dialog.cancel();
				}
			});
			AlertDialog alert=builder.create();
			alert.show();
			consumed=true;
		}

		// Returns false for items not handled here, so normal menu processing continues.
		return consumed;
	}

}
