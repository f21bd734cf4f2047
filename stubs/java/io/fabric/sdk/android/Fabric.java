// Stand-in for Fabric (io.fabric.sdk.android): with(Context, Kit...) accepts the kits and does nothing more;
// no crash report leaves the device.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
