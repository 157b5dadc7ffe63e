/*
 * Annotated holder exposing one gd field through its a() getter.
 */
package com.google.android.gms.ads;

import com.google.android.gms.internal.gd;
import com.google.android.gms.internal.ns;

@ns
public final class f {
    private gd a;

    public gd a() {
        return this.a;
    }
}
