/*
 * Builds an immutable request through the nested builder, which forwards each setting to a gt.a
 * and then wraps that builder in a new gt. The builder's constructor calls b(a_4) on gt.a before
 * any caller setting. Passing AdMobAdapter with a bundle whose "_emulatorLiveAds" flag is true
 * also calls c(a_4). a() on the built object hands the gt to callers such as g.
 */
package com.google.android.gms.ads;

import android.location.Location;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.mediation.b;
import com.google.android.gms.internal.gt;

import java.util.Date;

public final class c_2 {
    public static final String a_4 = gt.a_4;
    private final gt b;

    public static final class a {
        private final gt.a a = new gt.a();

        public a() {
            this.a.b(c_2.a_4);
        }

        public a a(int value) {
            this.a.a(value);
            return this;
        }

        public a a(Location location) {
            this.a.a(location);
            return this;
        }

        public a a(Class<? extends b> adapterClass, Bundle bundle) {
            this.a.a(adapterClass, bundle);
            // getBoolean returns false for a missing key, so only an explicit true adds the c(a_4)
            // call. A null bundle throws NullPointerException here, and only when the adapter
            // class is AdMobAdapter.
            if (adapterClass.equals(AdMobAdapter.class) && bundle.getBoolean("_emulatorLiveAds")) {
                this.a.c(c_2.a_4);
            }
            return this;
        }

        public a a(String value) {
            this.a.a(value);
            return this;
        }

        public a a(Date date) {
            this.a.a(date);
            return this;
        }

        public a a(boolean value) {
            this.a.a(value);
            return this;
        }

        public c_2 a() {
            return new c_2(this);
        }

        public a b(String value) {
            this.a.b(value);
            return this;
        }

        public a b(boolean value) {
            this.a.b(value);
            return this;
        }
    }

    private c_2(a builder) {
        this.b = new gt(builder.a);
    }

    public gt a() {
        return this.b;
    }
}
