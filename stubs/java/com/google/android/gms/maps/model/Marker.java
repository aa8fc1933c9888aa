// Stand-in for Google Maps' Marker: a pin kept by the stand-in GoogleMap, which draws it as a line of its panel.
package com.google.android.gms.maps.model;

public final class Marker {
    private final String id;
    private final MarkerOptions options;
    private final Runnable onShowInfoWindow;
    private boolean infoWindowShown;

    public Marker(String id, MarkerOptions options, Runnable onShowInfoWindow) {
        this.id = id;
        this.options = options;
        this.onShowInfoWindow = onShowInfoWindow;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public int getIconResource() {
        return options.icon == null ? 0 : options.icon.resourceId;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
        onShowInfoWindow.run();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
