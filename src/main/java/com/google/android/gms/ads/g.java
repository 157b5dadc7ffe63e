/*
 * Forwards every call to a gw created from the given Context. A request is unwrapped to its gt
 * first. The listener setter also passes the listener to gw's fn overload when it implements fn,
 * or passes null when the listener is null.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.d.b;
import com.google.android.gms.internal.fn;
import com.google.android.gms.internal.gw;

public final class g {
    private final gw a;

    public g(Context context) {
        this.a = new gw(context);
    }

    public void a() {
        this.a.a();
    }

    public void a(a_2 listener) {
        this.a.a(listener);
        // A non-null listener that is not an fn leaves the fn slot untouched.
        if (listener != null && (listener instanceof fn)) {
            this.a.a((fn) listener);
        } else if (listener == null) {
            this.a.a((fn) null);
        }
    }

    public void a(c_2 request) {
        this.a.a(request.a());
    }

    public void a(b callback) {
        this.a.a(callback);
    }

    public void a(String value) {
        this.a.a(value);
    }

    public void a(boolean value) {
        this.a.a(value);
    }
}
