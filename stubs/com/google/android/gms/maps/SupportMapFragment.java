// Stand-in for Google Play services' maps, a host program on the phone that is absent here (see README):
// a plain view in place of the map, holding, as the real one does, the map surface (id 1) and the
// my-location button (id 2, top right) side by side in a RelativeLayout.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        RelativeLayout mapView = new RelativeLayout(context);
        View surface = new View(context);
        surface.setId(1);
        mapView.addView(surface, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Always shown whatever the map's my-location and UiSettings flags, unlike the real map,
        // which shows it only when both are on.
        ImageView locationButton = new ImageView(context);
        locationButton.setId(2);
        locationButton.setImageResource(android.R.drawable.ic_menu_mylocation);
        RelativeLayout.LayoutParams topRight = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        topRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mapView.addView(locationButton, topRight);
        return mapView;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
