// Stand-in for Google Maps' UiSettings: the stand-in map has no gestures or zoom controls to switch.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setAllGesturesEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
