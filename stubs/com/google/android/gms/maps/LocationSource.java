// Stand-in for Google Maps (com.google.android.gms.maps, needs Google Play services): a source of
// the my-location dot's position.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }

    void activate(OnLocationChangedListener listener);

    void deactivate();
}
