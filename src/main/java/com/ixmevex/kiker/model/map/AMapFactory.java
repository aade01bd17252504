/*
 * Maps the app's own map types onto the AMap SDK: marker options, camera positions and updates,
 * the location client, the map fragment, markers and location requests. Each Builder method
 * creates the AMap object at once and wraps it in an anonymous helper whose getObj or
 * MarkerOptionObj hands that raw object back. Later calls such as addMarker, animateCamera and
 * requestLocationUpdates cast that object back to the AMap type, so they need helpers that this
 * factory built. Coordinates cross the boundary by copying latitude and longitude. The
 * connectionCallbacks field is set by BuilderMapApiClient and read by getMapAsync, which reports
 * onConnected after the map-ready callback.
 */
package com.ixmevex.kiker.model.map;

import android.content.Context;
import android.location.Location;

import androidx.fragment.app.Fragment;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;

import java.util.ArrayList;
import java.util.List;

public class AMapFactory implements IMapFactory {
    @Override
    public MapFragmentHelper.MarkerOptionsHelper BuilderMarkerOptions() {
        // Each call creates one AMap MarkerOptions that every setter below changes in place.
        // MarkerOptionObj returns that same instance, so addMarker sees every setting made before
        // it.
        final com.amap.api.maps.model.MarkerOptions markerOptions = new com.amap.api.maps.model.MarkerOptions();
        return new MapFragmentHelper.MarkerOptionsHelper() {
            @Override
            public void icon(BitmapDescriptor icon) {
                // The bitmap is recycled right after it is handed to AMap, so the caller's bitmap
                // can no longer be drawn and each BitmapDescriptor serves a single icon call. An
                // exception from recycle is printed and swallowed.
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon.getBitmap()));
                try {
                    icon.getBitmap().recycle();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void position(LatLng latLng) {
                markerOptions.position(covertAMapLatLng(latLng));
            }

            @Override
            public void draggable(boolean draggable) {
                markerOptions.draggable(draggable);
            }

            @Override
            public void visible(boolean visible) {
                markerOptions.visible(visible);
            }

            @Override
            public Object MarkerOptionObj() {
                return markerOptions;
            }
        };
    }

    @Override
    public MapFragmentHelper.CameraPositonHelper BuilderCameraPosition(CameraPosition cameraPosition) {
        // The AMap position is built once from the fields as they are now. Later changes to the
        // passed CameraPosition do not reach the returned helper.
        final com.amap.api.maps.model.CameraPosition aMapCameraPosition = new com.amap.api.maps.model.CameraPosition.Builder()
                .target(covertAMapLatLng(cameraPosition.target))
                .zoom(cameraPosition.zoom)
                .bearing(cameraPosition.bearing)
                .tilt(cameraPosition.tilt)
                .build();
        return new MapFragmentHelper.CameraPositonHelper() {
            @Override
            public Object getObj() {
                return aMapCameraPosition;
            }
        };
    }

    private static com.amap.api.maps.model.LatLng covertAMapLatLng(LatLng lat){
        return new com.amap.api.maps.model.LatLng(lat.latitude,lat.longitude);
    }

    @Override
    public MapFragmentHelper.CameraUpdateHelper BuilderCameraUpdate(LatLng latLng, int zoom) {
        // Target and zoom are fixed here. The helper only exposes the prepared AMap update, which
        // animateCamera casts back.
        final com.amap.api.maps.CameraUpdate aMapCameraUpdate = CameraUpdateFactory.newLatLngZoom(covertAMapLatLng(latLng),zoom);
        return new MapFragmentHelper.CameraUpdateHelper() {
            @Override
            public Object getObj() {
                return aMapCameraUpdate;
            }
        };
    }

    @Override
    public MapFragmentHelper.CameraUpdateHelper BuilderNewCameraUpdate(CameraPosition cameraPosition) {
        // The position must already have gone through Builder(), so that its helper holds an AMap
        // CameraPosition made by BuilderCameraPosition. Before that, getCameraPosition() returns
        // null.
        final com.amap.api.maps.CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition((com.amap.api.maps.model.CameraPosition) cameraPosition.getCameraPosition().getObj());
        return new MapFragmentHelper.CameraUpdateHelper() {
            @Override
            public Object getObj() {
                return cameraUpdate;
            }
        };
    }

    /**
     * Holds the callbacks from the most recent BuilderMapApiClient call, which may be null.
     * getMapAsync reads it each time a map becomes ready.
     */
    ConnectionCallbacks connectionCallbacks;

    /**
     * Only latitude and longitude are carried over, always under the "gps" provider; null input
     * or a failed fix (nonzero error code) gives null.
     */
    private static Location convertLocation(AMapLocation location){
        if(location==null||location.getErrorCode()!=0)return null;
        Location converted = new Location("gps");
        converted.setLatitude(location.getLatitude());
        converted.setLongitude(location.getLongitude());
        return converted;
    }

    @Override
    public MapFragmentHelper.MapApiClientHelper BuilderMapApiClient(Context context, ConnectionCallbacks callback, OnConnectionFailedListener connectionFailedListener) {
        // Each call makes its own AMap location client, and every method of the returned helper
        // drives that one instance.
        final AMapLocationClient aMapLocationClient = new AMapLocationClient(context);
        connectionCallbacks=callback;

        // Listeners are kept in the order they were added, and the same listener may appear twice.
        // remove drops only the first matching entry.
        final List<LocationListener> locationListeners = new ArrayList<>();
        final AMapLocationListener aMapLocationListener = new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // Only the first listener still registered receives updates.
                if(locationListeners.size()>0){
                    locationListeners.get(0).onLocationChanged(convertLocation(aMapLocation));
                }
            }
        };
        // The listener is attached here, so updates flow as soon as the client starts, even if
        // connect() is never called.
        aMapLocationClient.setLocationListener(aMapLocationListener);

        MapFragmentHelper.MapApiClientHelper mapApiClient = new MapFragmentHelper.MapApiClientHelper() {
            @Override
            public boolean isConnected() {
                // Being connected just means the AMap client is started. There is no separate
                // connection step.
                return aMapLocationClient.isStarted();
            }

            @Override
            public void connect() {
                // Attaches the shared listener; it stays attached when it already is.
                aMapLocationClient.setLocationListener(aMapLocationListener);
                aMapLocationClient.startLocation();
            }

            @Override
            public void disconnect() {
                // Stops updates but keeps the listener list, so a later connect or
                // requestLocationUpdates delivers to the same first listener again.
                aMapLocationClient.stopLocation();
            }

            @Override
            public Location getLastLocation() {
                // The cached fix goes through convertLocation, so a missing fix or one with a
                // nonzero error code returns null.
                return convertLocation(aMapLocationClient.getLastKnownLocation());
            }

            @Override
            public void removeLocationUpdates(LocationListener locationListener) {
                // Only the passed listener stops getting updates; the shared AMap listener stays.
                locationListeners.remove(locationListener);
            }

            @Override
            public void requestLocationUpdates(LocationRequest locationRequest, LocationListener locationListener) {
                // The listener is appended to the list. If another listener is already registered,
                // that one keeps getting updates and this one gets none until the earlier one is
                // removed.
                locationListeners.add(locationListener);
                // The request's object is cast to AMapLocationClientOption, so it must come from
                // BuilderLocationRequest. The option is applied before startLocation so that the
                // first fix uses it.
                aMapLocationClient.setLocationOption((AMapLocationClientOption)locationRequest.getLocationRequest().getObj());
                aMapLocationClient.startLocation();
            }

            @Override
            public void setLocationRequest(LocationRequest locationRequest) {
                // Only replaces the option; unlike requestLocationUpdates, this does not start the
                // client.
                aMapLocationClient.setLocationOption((AMapLocationClientOption)locationRequest.getLocationRequest().getObj());
            }
        };
        // onConnected is reported with a null hint before the helper is even returned. When a map
        // later becomes ready, getMapAsync reports it again through the stored field.
        if(callback!=null){
            callback.onConnected(null);
        }
        return mapApiClient;
    }

    private static LatLng parseFromAMapLatLng(com.amap.api.maps.model.LatLng aMapLat){
        return new LatLng(aMapLat.latitude,aMapLat.longitude);
    }

    @Override
    public Fragment newInstanceMapFragment() {
        return new AMapFragment();
    }

    /**
     * Each call wraps the AMap marker in a new helper, so two helpers for the same marker are
     * different objects. The tag is kept as the AMap marker's object, so it survives across
     * wrappers.
     */
    static MapFragmentHelper.MarkerHelper getMarkerFromAMap(final com.amap.api.maps.model.Marker marker) {
        return new MapFragmentHelper.MarkerHelper() {
            @Override
            public Object getTag() {
                return marker.getObject();
            }

            @Override
            public void hideInfoWindow() {
                marker.hideInfoWindow();
            }

            @Override
            public void remove() {
                marker.remove();
            }

            @Override
            public void showInfoWindow() {
                marker.showInfoWindow();
            }

            @Override
            public LatLng getPosition() {
                return parseFromAMapLatLng(marker.getPosition());
            }

            @Override
            public void setTag(Object obj) {
                marker.setObject(obj);
            }
        };
    }

    @Override
    public void getMapAsync(Fragment fragment, final OnMapReadyCallback mapReadyCallback) {
        ((AMapFragment)fragment).getMapAsync(map -> {
            final LocationMap locationMap = new LocationMap();
            locationMap.setLocationMap(new MapFragmentHelper.LocationMapHelper() {
                @Override
                public void clear() {
                    map.clear();
                }

                @Override
                public void setOnMarkerClickListener(final OnMarkerClickListener listener) {
                    map.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(com.amap.api.maps.model.Marker marker) {
                            // The app listener's boolean is passed straight back to AMap as the
                            // click result.
                            return listener.onMarkerClick(Marker.covertFromMarker(getMarkerFromAMap(marker)));
                        }
                    });
                }

                @Override
                public void setMyLocationEnabled(boolean enabled) {
                    map.setMyLocationEnabled(enabled);
                }

                @Override
                public void setMapType(int type) {
                    // Only type 1 is mapped, to the normal map type; any other value leaves the
                    // current map type unchanged.
                    if(type == 1){
                        map.setMapType(AMap.MAP_TYPE_NORMAL);
                    }
                }

                @Override
                public Marker addMarker(MarkerOptions markerOptions) {
                    // The options' object is cast to AMap MarkerOptions, so they must have been
                    // built by BuilderMarkerOptions.
                    return Marker.covertFromMarker(getMarkerFromAMap(map.addMarker((com.amap.api.maps.model.MarkerOptions) markerOptions.getMarkerOpt().MarkerOptionObj())));
                }

                @Override
                public void setOnMarkerDragListener(final OnMarkerDragListener listener) {
                    map.setOnMarkerDragListener(new AMap.OnMarkerDragListener() {
                        @Override
                        public void onMarkerDragStart(com.amap.api.maps.model.Marker marker) {
                            listener.onMarkerDragStart(Marker.covertFromMarker(getMarkerFromAMap(marker)));
                        }

                        @Override
                        public void onMarkerDrag(com.amap.api.maps.model.Marker marker) {
                            listener.onMarkerDrag(Marker.covertFromMarker(getMarkerFromAMap(marker)));
                        }

                        @Override
                        public void onMarkerDragEnd(com.amap.api.maps.model.Marker marker) {
                            listener.onMarkerDragEnd(Marker.covertFromMarker(getMarkerFromAMap(marker)));
                        }
                    });
                }

                @Override
                public void animateCamera(CameraUpdate cameraUpdate) {
                    // The update's object is cast to an AMap CameraUpdate, so it must come from
                    // BuilderCameraUpdate or BuilderNewCameraUpdate.
                    map.animateCamera((com.amap.api.maps.CameraUpdate) cameraUpdate.getCameraUpdate().getObj());
                }
            });
            // The map-ready callback runs first, so a map is already available when the stored
            // onConnected callback fires right after it.
            mapReadyCallback.onMapReady(locationMap);
            if(connectionCallbacks!=null)connectionCallbacks.onConnected(null);
        });
    }

    @Override
    public MapFragmentHelper.LocationRequestHelper BuilderLocationRequest() {
        // Each call creates one option object that every setter changes in place and that getObj
        // returns as it is.
        final AMapLocationClientOption locationRequest = new AMapLocationClientOption();
        return new MapFragmentHelper.LocationRequestHelper() {
            @Override
            public Object getObj() {
                return locationRequest;
            }

            @Override
            public void setInterval(int millis) {
                locationRequest.setInterval(millis);
            }

            // AMap has no separate fastest interval, so the interval is set instead
            @Override
            public void setFastestInterval(int millis) {
                // Whichever of the two interval setters runs last wins. For example,
                // setInterval(5000) followed by setFastestInterval(1000) leaves the interval at
                // 1000 ms.
                locationRequest.setInterval(millis);
            }

            @Override
            public void setPriority(int priority) {
                // 100 = high accuracy priority
                if(priority==100){
                    // Any other priority value leaves the location mode unchanged.
                    locationRequest.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                }
            }
        };
    }
}
