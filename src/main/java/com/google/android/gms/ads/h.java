/*
 * Pairs a gr controller with lifecycle callbacks under one lock, so the callbacks reach the
 * controller whichever of the two is set first. Setting callbacks stores them and, if a controller
 * is present, wraps them in hd and passes them on. A RemoteException is caught and handed to rp.b
 * rather than rethrown. Setting a controller replays any stored callbacks.
 */
package com.google.android.gms.ads;

import android.os.RemoteException;

import com.google.android.gms.common.internal.c;
import com.google.android.gms.internal.gr;
import com.google.android.gms.internal.hd;
import com.google.android.gms.internal.ns;
import com.google.android.gms.internal.rp;

@ns
public final class h {
    private gr b;
    private a c_3;
    private final Object a = new Object();

    public abstract static class a {
        public void a() {
        }
    }

    public gr a() {
        synchronized (this.a) {
            return this.b;
        }
    }

    public void a(a callbacks) {
        c.a(callbacks, "VideoLifecycleCallbacks may not be null.");
        synchronized (this.a) {
            this.c_3 = callbacks;
            if (this.b != null) {
                try {
                    this.b.a(new hd(callbacks));
                } catch (RemoteException e) {
                    rp.b("Unable to call setVideoLifecycleCallbacks on video controller.", e);
                }
            }
        }
    }

    public void a(gr controller) {
        synchronized (this.a) {
            this.b = controller;
            if (this.c_3 != null) {
                // The monitor on a is reentrant for the holding thread, so this nested call does
                // not block.
                a(this.c_3);
            }
        }
    }
}
