/*
 * Static helpers for an Android app. They give the MD5 hex string of a text, the display density,
 * the installed version code, and a random id made by hashing a random UUID.
 */
package com.zallevia.general;

import android.content.Context;
import android.content.pm.PackageManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class AppUtils {

    /**
     * Returns "ERROR" for null and an empty string if MD5 is unavailable. Otherwise each digest
     * byte is appended as lowercase hex from Integer.toHexString.
     */
    public static String md5(String str) {

        String md5 = "ERROR";

        if (str == null) {
            return md5;
        }

        md5 = "";

        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");

            messageDigest.reset();

            messageDigest.update(str.getBytes());
            byte[] resultByte = messageDigest.digest();

            StringBuffer result = new StringBuffer();

            for (int i = 0; i < resultByte.length; i++) {
                result.append(Integer.toHexString(0xFF & resultByte[i]));
            }

            md5 = result.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return md5;
    }

    public static float getDensity(Context ctx) {
        return ctx.getResources().getDisplayMetrics().density;
    }

    /**
     * Returns -1 when the package manager does not know this package.
     */
    public static int getVersionCode(Context ctx) {

        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA)
                    .versionCode;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return -1;
    }

    /**
     * The id is the md5 of a random UUID string.
     */
    public static String randomId(Context context) {
        String randomId = UUID.randomUUID().toString();

        if (randomId == null) {
            randomId = NumberUtils.randomFloat(0, 9999) + "-" + System.currentTimeMillis() + "";
        }

        return md5(randomId);
    }


}
