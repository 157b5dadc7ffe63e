/*
 * Lets the user change their player name and shows the server's verdict. start() passes the
 * current name as the "name" extra, and onCreate puts it into the text field. The accept button
 * shows a progress dialog and sends the field's text to the server. The activity listens for
 * server packages from onCreate until onDestroy, and onSetNameResult either closes the screen on
 * success or shows an error dialog for a taken, banned or too-long name. Each error dialog is
 * built through the handler and kept in a field, so onDestroy can cancel one that is still open.
 */
package com.zallevia.mpclient.activity.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zallevia.mpclient.AppResources;
import com.zallevia.mpclient.PlayerInfoPkg;
import com.zallevia.mpclient.SetNameResult;
import com.zallevia.mpclient.activity.ClientApplication;
import com.zallevia.mpclient.dialog.BaseDialog;
import com.zallevia.mpclient.net.MPServer;
import com.zallevia.mpclient.net.ProfileCallback;

public class NameAct extends Activity implements ProfileCallback
{
	/**
	 * Holds this activity, used as the dialog context inside the anonymous Runnables below.
	 */
	private Activity activity;
	private ClientApplication app;
	private MPServer server;
	private EditText nameField;
	/**
	 * Created in onCreate, so posted runnables run on the thread that created the activity's
	 * views.
	 */
	private Handler handler;
	private ProgressDialog progressDialog;
	/**
	 * Last error dialog shown, or null if none has been shown; if two errors arrive, only the
	 * newer one is tracked.
	 */
	private AlertDialog dialog=null;

	public static void start(Activity activity,String currentName)
	{
		Intent intent=new Intent(activity,NameAct.class);
		intent.putExtra("name",currentName);
		activity.startActivity(intent);
	}

	@Override
	public void onSetNameResult(final SetNameResult result)
	{
		// The spinner is closed first, for any result, before the result is examined.
		progressDialog.cancel();

		switch(result)
		{
		// Closing the screen returns to the caller, because RESULT_OK was already set in onCreate.
		case SUCCESS:
			finish();
			break;

		// Each error case shows the same dialog shape with a different message. Only the return
		// button acts, and it leaves the user in the editor to try another name.
		case EXISITNG:

			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					BaseDialog errorDialog=new BaseDialog(activity,getResources().getString(AppResources.Strings.set_name_title),getResources().getString(AppResources.Strings.name_existing))
					{
						@Override
						public void onPositiveClick()
						{
						}

						@Override
						public void onNegativeClick()
						{
							cancel();
						}
					};
					errorDialog.setNegativeText(getResources().getString(AppResources.Strings.btn_return));
					errorDialog.show();
					// Kept so onDestroy can cancel it if the activity ends while the dialog is
					// open.
					dialog=errorDialog;
				}
			});

			break;

		case BANNED_WORDS:

			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					BaseDialog errorDialog=new BaseDialog(activity,getResources().getString(AppResources.Strings.set_name_title),getResources().getString(AppResources.Strings.name_banned))
					{
						@Override
						public void onPositiveClick()
						{
						}

						@Override
						public void onNegativeClick()
						{
							cancel();
						}
					};
					errorDialog.setNegativeText(getResources().getString(AppResources.Strings.btn_return));
					errorDialog.show();
					dialog=errorDialog;
				}
			});

			break;

		case TOO_LONG:

			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					BaseDialog errorDialog=new BaseDialog(activity,getResources().getString(AppResources.Strings.set_name_title),getResources().getString(AppResources.Strings.name_toolong))
					{
						@Override
						public void onPositiveClick()
						{
						}

						@Override
						public void onNegativeClick()
						{
							cancel();
						}
					};
					errorDialog.setNegativeText(getResources().getString(AppResources.Strings.btn_return));
					errorDialog.show();
					dialog=errorDialog;
				}
			});

			break;
		}
	}

	@Override
	public void onProfileLoaded(PlayerInfoPkg info)
	{

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(AppResources.Layouts.setname);
		this.activity=this;
		app=((ClientApplication) getApplicationContext());
		server=app.getServer();
		handler=new Handler();

		// Built once and reused for every submit; onSetNameResult cancels it.
		progressDialog=new ProgressDialog(activity);
		progressDialog.setMessage(app.getResources().getString(AppResources.Strings.serv_submitting));

		final String currentName=getIntent().getStringExtra("name");

		nameField=(EditText)findViewById(AppResources.Ids.edit_name);
		nameField.setText(currentName);

		((Button)findViewById(AppResources.Ids.btn_accept)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				progressDialog.show();
				// The text is sent as typed; length and banned words are judged by the server and
				// come back as the result cases above.
				server.setPlayerName(nameField.getText().toString());
			}
		});
		((Button)findViewById(AppResources.Ids.btn_cancel)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		// The result is OK regardless of outcome, including when the user cancels.
		setResult(RESULT_OK);
		// Registered after the handler and progress dialog exist, because onSetNameResult uses
		// both.
		server.addPackageListener(this);

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if(dialog!=null)
		{
			dialog.cancel();
		}

		// Unregistered so the server stops delivering results to a destroyed activity.
		server.removePackageListener(this);
	}
}
