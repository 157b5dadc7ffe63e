/*
 * Immutable options object carrying one boolean, set through the nested builder and read with a().
 * The flag is false unless the builder's setter is called.
 */
package com.google.android.gms.ads;

import com.google.android.gms.internal.ns;

@ns
public final class i {
    private final boolean a_4;

    public static final class a {
        private boolean a = false;

        public a a(boolean value) {
            this.a = value;
            return this;
        }

        public i a() {
            return new i(this);
        }
    }

    private i(a builder) {
        this.a_4 = builder.a;
    }

    public boolean a() {
        return this.a_4;
    }
}
