/*
 * Records the install and last-run version codes in the private "version_handler" preferences.
 * checkVersionUpdated compares the stored last version with the current one, records any increase,
 * and on the very first run also stores the install version and time. isFirstInstall and
 * markInstalled work only on the vc_install key.
 */
package com.zallevia.general;

import android.content.Context;
import android.content.SharedPreferences;

public class VersionHandler {
	
	public static boolean checkVersionUpdated(Context context) {
		boolean versionChanged = false;
		SharedPreferences prefs = context.getSharedPreferences("version_handler", Context.MODE_PRIVATE);
		int vCurr = AppUtils.getVersionCode(context);
		// Defaults to -1 when nothing is stored, so the first call counts as an update for any
		// version code above -1.
		int lastVersion = prefs.getInt("vc_last", -1);
		
		if(lastVersion < vCurr) {
			SharedPreferences.Editor editor = prefs.edit();
			
			// This is checked before commit, so it sees the state from before this call, and the
			// install data is written only when no earlier run stored vc_last.
			if(!prefs.contains("vc_last")) {
				editor.putInt("vc_install", vCurr);
				editor.putLong("ts_install", System.currentTimeMillis());
			}
			editor.putInt("vc_last", vCurr);
			// commit writes synchronously, so the new values are stored before the method returns.
			editor.commit();
			
			versionChanged = true;
		}
		
		return versionChanged;
	}
	
	public static boolean isFirstInstall(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("version_handler", Context.MODE_PRIVATE);
		return !prefs.contains("vc_install");
	}
	
	public static void markInstalled(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("version_handler", Context.MODE_PRIVATE);
		int vCurr = AppUtils.getVersionCode(context);
		if(!prefs.contains("vc_install")) {
			// This also sets vc_last, so a later checkVersionUpdated with the same version code
			// returns false; ts_install is not written on this path.
			prefs.edit().putInt("vc_install", vCurr).putInt("vc_last", vCurr).commit();
		}
	}
	
}
