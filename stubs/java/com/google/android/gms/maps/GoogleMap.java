// Stand-in for Google Maps' GoogleMap (no map renderer here): it keeps the camera and the markers, and
// shows them on the plain panel of its SupportMapFragment, one tappable line per marker.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the camera and markers, and redraws them as text lines on the attached panel after each
 * change.
 */
public final class GoogleMap {
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnInfoWindowClickListener infoWindowClickListener;
    private LinearLayout panel;

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = new CameraPosition(update.target, update.zoom == null ? camera.zoom : update.zoom);
        redraw();
    }

    /**
     * Moves at once with no animation, unlike Google Maps, which animates the camera.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + markers.size(), options, new Runnable() {
            public void run() {
                redraw();
            }
        });
        markers.add(marker);
        redraw();
        return marker;
    }

    public void clear() {
        markers.clear();
        redraw();
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    void attach(LinearLayout panel) {
        this.panel = panel;
        redraw();
    }

    private void redraw() {
        if (panel == null) {
            return;
        }
        panel.removeAllViews();
        TextView centre = new TextView(panel.getContext());
        centre.setText(String.format("Map centre %.4f, %.4f  zoom %.0f", camera.target.latitude, camera.target.longitude, camera.zoom));
        panel.addView(centre);
        for (final Marker marker : markers) {
            TextView line = new TextView(panel.getContext());
            line.setText((marker.isInfoWindowShown() ? "\u25B6 " : "\u25CF ") + marker.getTitle()
                    + (marker.getSnippet() == null || marker.getSnippet().isEmpty() ? "" : "\n    " + marker.getSnippet()));
            line.setTextColor(Color.rgb(20, 40, 90));
            line.setPadding(0, 12, 0, 12);
            if (marker.getIconResource() != 0) {
                line.setCompoundDrawablesWithIntrinsicBounds(marker.getIconResource(), 0, 0, 0);
            }
            // Any tap on a marker's line fires the listener, even with no info window open, unlike
            // Google Maps.
            line.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (infoWindowClickListener != null) {
                        infoWindowClickListener.onInfoWindowClick(marker);
                    }
                }
            });
            panel.addView(line);
        }
    }
}
