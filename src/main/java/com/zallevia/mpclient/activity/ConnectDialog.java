/*
 * Progress dialog that drives one connect-and-authenticate attempt against a fresh server from
 * ClientApplication.connectServer and reports the outcome through the abstract onAuthenticated and
 * onDismissed hooks. Server callbacks may arrive off the UI thread, so UI work is posted to a
 * handler made at construction. The cancelled flag, set by both cancel and dismiss, turns any
 * later auth response into a no-op.
 */
package com.zallevia.mpclient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.zallevia.general.AppUtils;
import com.zallevia.mpclient.AppResources;
import com.zallevia.mpclient.AuthRespPkg;
import com.zallevia.mpclient.net.AuthCallback;
import com.zallevia.mpclient.net.MPServer;
import com.zallevia.mpclient.util.Logger;

// shows connect dialog
public abstract class ConnectDialog extends ProgressDialog implements AuthCallback {
	/**
	 * Connects and shows itself in the constructor. onAuthResponse and onMinVersion decide what
	 * happens next.
	 */
	private final Activity activity;
	private final ClientApplication clientApp;
	private final Intent launchIntent;
	private boolean cancelled = false;
	
	private final Handler handler;
	private final MPServer server;

	public ConnectDialog(Activity act,ClientApplication clientApp) {
		this(act,clientApp,null);
	}
	
	public ConnectDialog(Activity act,ClientApplication clientApp,Intent launchIntent) {
		super(act);
		this.activity = act;
		this.clientApp = clientApp;
		this.launchIntent = launchIntent;
		// The handler binds to the looper of the constructing thread, so posted dismisses and
		// dialogs run there; the dialog must be built on a thread with a looper, normally the UI
		// thread.
		this.handler = new Handler();
		
		this.setCanceledOnTouchOutside(false);
		server = this.clientApp.connectServer();
		// The listener is registered before connect so that no early callback is missed.
		server.addConnectionListener(this);
		server.connect();
		setMessage(this.clientApp.getResources().getString(AppResources.Strings.serv_connecting));
		show();
	}
	
	// intercepts callback from server
	@Override
	public synchronized void onAuthResponse(AuthRespPkg pkg) {
		if (cancelled) return;
		final int ver = AppUtils.getVersionCode(clientApp);
		
		handler.post(new Runnable() {
			@Override
			public void run() { dismiss(); }
		});
		
		// Example: version code 12 against a minimum of 10 posts the launch intent, if any, and
		// calls onAuthenticated; code 9 only dismisses, leaving the update prompt to onMinVersion.
		if (ver>=server.getMinVersion()){ 
			if (launchIntent!=null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Logger.debug("ConnectDialog: success, launch intent");
						activity.startActivity(launchIntent);
					}
				});
			}
			// Runs on the callback thread, not through the handler, so it may run before the
			// posted dismiss.
			onAuthenticated();
		}
	}
	
	public abstract void onAuthenticated();
	public abstract void onDismissed();
	
	@Override
	public synchronized void onMinVersion(int minVer) {
		final int ver = AppUtils.getVersionCode(clientApp);
		
		if (ver<minVer) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(clientApp.getResources().getString(AppResources.Strings.mp_new_version)).setCancelable(false)
					.setTitle(clientApp.getResources().getString(AppResources.Strings.mp_new_version_title))
					.setPositiveButton(clientApp.getResources().getString(AppResources.Strings.btn_alright), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,final int id) {
							Uri uri = Uri.parse("market://details?id="+clientApp.getPackageName());
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							intent.putExtra("unique_data", System.currentTimeMillis());
							Intent chooser = Intent.createChooser(intent, "Update available");
							chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							activity.startActivity(chooser);
							dialog.dismiss();
							server.end();
						}
					}).setNegativeButton(clientApp.getResources().getString(AppResources.Strings.btn_later), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							server.end();
						}
					});
					final AlertDialog updt = builder.create();
					updt.show();
					// Cancelling also ends the server, so the update prompt is what remains on
					// screen.
					cancel();
				}
			});
		}
	}
	
	@Override
	public void onConnected() {
	}

	@Override
	public synchronized void cancel() {
		super.cancel();
		cancelled= true;
		server.end();
	}
	
	@Override
	public void onDisconnected() {
	}
	
	@Override
	public synchronized void dismiss() {
		super.dismiss();
		cancelled= true;
		server.removeConnectionListener(this);
		onDismissed();
	}

}
