/*
 * Hosts a plain AMap MapView and lets callers ask for its AMap before the view exists. getMapAsync
 * runs the callback at once when the view is there, or queues it until onViewCreated. After
 * onDestroyView the view is dropped, so later requests queue again for the next view and getMap
 * returns null meanwhile.
 */
package com.ixmevex.kiker.model.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;

import java.util.ArrayList;
import java.util.List;

/** Fragment showing an AMap map view; getMapAsync calls back once the view (and its AMap) exists. */
public class AMapFragment extends Fragment {
    public interface OnAMapReadyCallback {
        void onMapReady(AMap map);
    }

    private MapView mapView;
    private final List<OnAMapReadyCallback> pending = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapView(inflater.getContext());
        return mapView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The queue is copied and cleared before the callbacks run, so each queued callback fires
        // exactly once.
        List<OnAMapReadyCallback> ready = new ArrayList<>(pending);
        pending.clear();
        for (OnAMapReadyCallback callback : ready) callback.onMapReady(mapView.getMap());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView = null;
    }

    public void getMapAsync(OnAMapReadyCallback callback) {
        if (mapView != null) {
            callback.onMapReady(mapView.getMap());
        } else {
            pending.add(callback);
        }
    }

    /** The map's AMap, or null before the view exists. */
    public AMap getMap() {
        return mapView == null ? null : mapView.getMap();
    }

    void setOnMapClickListener(OnMapClickListener listener) {
        // Translates AMap's click coordinate into the map-neutral LatLng before passing it on. It
        // goes through getMapAsync, so it also works when set before the view exists.
        getMapAsync(map -> map.setOnMapClickListener(latLng -> listener.onMapClick(new LatLng(latLng.latitude, latLng.longitude))));
    }
}
