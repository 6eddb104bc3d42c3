// Stand-in for Fabric crash-reporting initialisation: Fabric.with(Context, Kit...) keeps the kits and does nothing else.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    private static volatile Fabric instance;
    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            instance = new Fabric(kits == null ? new Kit[0] : kits.clone());
        }
        return instance;
    }
}
