/*
 * Shows people near a chosen point as map markers and as a paged horizontal card list.
 * onCreateView mounts the map, then builds and connects the location client. onMapReady wires
 * marker dragging and asks for location permission. onConnected, onLocationChanged, a drag end and
 * a map tap each set a center and pass it to updateToNewLocation. That method moves the camera and
 * calls fetchNearbyData, which sends the filter parameters, fills the adapter and redraws markers.
 * The callbacks share mLastLocation, pageNum, the markers list and the selected person, so a
 * change in one callback is seen by the next fetch or tap.
 */
package com.ixmevex.kiker.page.common;

import android.Manifest;
import android.content.Context;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseFragment;
import com.ixmevex.kiker.common.ACache;
import com.ixmevex.kiker.entity.CardEntity;
import com.ixmevex.kiker.entity.PeopleNearby;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.model.map.BitmapDescriptor;
import com.ixmevex.kiker.model.map.CameraPosition;
import com.ixmevex.kiker.model.map.CameraUpdate;
import com.ixmevex.kiker.model.map.ConnectionCallbacks;
import com.ixmevex.kiker.model.map.ConnectionResult;
import com.ixmevex.kiker.model.map.LatLng;
import com.ixmevex.kiker.model.map.LocationMap;
import com.ixmevex.kiker.model.map.LocationRequest;
import com.ixmevex.kiker.model.map.MapApiClient;
import com.ixmevex.kiker.model.map.MapFragmentHelper;
import com.ixmevex.kiker.model.map.Marker;
import com.ixmevex.kiker.model.map.MarkerOptions;
import com.ixmevex.kiker.model.map.OnConnectionFailedListener;
import com.ixmevex.kiker.model.map.OnMapClickListener;
import com.ixmevex.kiker.model.map.OnMapReadyCallback;
import com.ixmevex.kiker.model.map.OnMarkerClickListener;
import com.ixmevex.kiker.model.map.OnMarkerDragListener;
import com.ixmevex.kiker.page.contacts.DetailPersonActivity;
import com.ixmevex.kiker.page.home.FilterManager;
import com.ixmevex.kiker.utils.AsyncTaskUtils;
import com.ixmevex.kiker.utils.Logger;
import com.ixmevex.kiker.utils.SPUtil;
import com.scwang.smartrefresh.horizontal.SmartRefreshHorizontal;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.dalromex.api.LocationUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Map screen showing nearby people as map markers and a horizontal card list. The search center
 * comes from the location client, a dragged marker or a map tap. Every new center recenters the
 * camera and fetches from page 1.
 */
public class MapsFragment extends BaseFragment implements OnMapReadyCallback,OnMapClickListener,
        ConnectionCallbacks, OnConnectionFailedListener,
        com.ixmevex.kiker.model.map.LocationListener {
    /**
     * Next page to request. It is reset to 1 for each new center or filter change and advanced
     * only after a full page arrives.
     */
    private int pageNum = 1;
    /**
     * Used only as the full-page test and the list cap; it is not sent with the request.
     */
    private int pageSize = 20;
    /**
     * Matched in onRequestPermissionsResult to pick out the location request.
     */
    private static final int REQUEST_CODE_FOR_LOCATION = 1;
    /**
     * Null until onMapReady runs; updateToNewLocation returns early while it is null.
     */
    private LocationMap locationMap;
    private MapApiClient mapApiClient;
    FilterManager filterManager;

    /**
     * Current search center. A client fix, a new Location from a drag, or an in-place edit from a
     * map tap sets it, and fetchNearbyData prefers it over the stored SPUtil coordinates.
     */
    private Location mLastLocation;
    private LocationRequest locationRequest;
    /**
     * Userid of the person whose marker was tapped last; addMarker uses it to ask the icon factory
     * for the selected style.
     */
    private String selectedUserId;
    /**
     * Person whose marker was tapped last; a later tap redraws it with its unselected icon.
     */
    private PeopleNearby seletedPepple;

    PeopleNearbyAdapter peopleNearbyAdapter;
    RecyclerView rcvLive;
    SmartRefreshHorizontal refersh;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onMapReady(LocationMap map) {
        this.locationMap = map;

        // Only the drag end acts; start and move are ignored.
        this.locationMap.setOnMarkerDragListener(new OnMarkerDragListener() {
            @Override
            public void onMarkerDrag(Marker marker) {

            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                // The dropped marker's coordinates go into a new Location, which becomes the
                // center and triggers a recenter and a page-1 fetch.
                Location location = new Location(LocationManager.GPS_PROVIDER);
                LatLng coordinate = marker.getPosition();
                location.setLatitude(coordinate.latitude);
                location.setLongitude(coordinate.longitude);
                mLastLocation = location;
                updateToNewLocation(location);
            }

            @Override
            public void onMarkerDragStart(Marker marker) {

            }
        });
        this.locationMap.setMapType(1);

        // 1. 动态权限检测
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // 2. 权限提示框
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_FOR_LOCATION);
        } else {
            // 4. show my location.
            this.locationMap.setMyLocationEnabled(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the country picker opened by lunchCountrCodeUI is handled;
        // the chosen name is passed to filterManager.
        if (resultCode == Activity.RESULT_OK && requestCode == CountryCodeChooseActivity.REQUEST_COUNTRY_CODE) {
            filterManager.countryChoose(data.getStringExtra(CountryCodeChooseActivity.COUNTRY_NAME_KEY));
        }
    }

    /**
     * Acts only when both permissions come back in the order requested and either is granted (the
     * approximate location alone is enough): then my-location, the client and its location
     * updates start. Only a different request code, or fewer than two permissions, is logged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_FOR_LOCATION && permissions != null && permissions.length >= 2) {
            if (permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) &&
                    permissions[1].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // 5. 判断权限是否通过
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    // 6. 再次检测权限，判断权限是否开启
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                            ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        Logger.i(TAG, "set my location enable.");
                        locationMap.setMyLocationEnabled(true);
                        // The client found no permission when it connected; it starts now.
                        mapApiClient.connect();
                        // Calling onConnected reads the last fix right away, but startLocation
                        // only requests updates if the client already reports itself connected;
                        // otherwise it just logs.
                        onConnected(null);
                    }
                }
            }
        } else {
            Logger.i(TAG, "no location permission.");
        }
    }

    /**
     * Puts a new map fragment in place of any earlier one and starts the async map load, which
     * later calls onMapReady. mapApiClient is built only once and kept if the view is recreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = super.onCreateView(inflater, container, savedInstanceState);

        // 获取 MapFragmentHelper 实例
        MapFragmentHelper helper = MapFragmentHelper.newInstance();
        // 动态添加 MapFragmentHelper 内部的 SupportMapFragment 或 MapFragment
        // 获取 SupportFragmentManager
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // 获取 FragmentTransaction
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // 获取 SupportMapFragment 实例并添加到 Fragment 中
        Fragment supportMapFragment = helper.getSupportMapFragment();
        transaction.replace(R.id.fram_container, supportMapFragment);
        transaction.commit();

        // 异步获取地图，就绪后回调 onMapReady
        helper.getMapAsync(this);

        if (mapApiClient == null) {
            mapApiClient = MapApiClient.Builder(getActivity(), this, this);
        }
        // Needs mapApiClient built above, because createLocationRequest hands the request to the
        // client and starts connecting it.
        createLocationRequest();

        return parent;
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.activity_maps;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // The filter dialog runs in map mode; any change restarts the search from page 1.
        filterManager = new FilterManager(getContext());
        filterManager.setMapMode(true);
        filterManager.setOnFilterSettingChangedLister(new FilterManager.OnFilterSettingChangedLister() {
            @Override
            public void filterChanged() {
                pageNum = 1;
                fetchNearbyData();
            }

            @Override
            public boolean CheckVip() {
                return isVip(true);
            }

            @Override
            public void lunchCountrCodeUI() {
                // The country picker opens only when isVip returns true.
                boolean vip = isVip(true);
                if (!vip)
                    return;
                Intent intent = new Intent(getActivity(), CountryCodeChooseActivity.class);
                startActivityForResult(intent, CountryCodeChooseActivity.REQUEST_COUNTRY_CODE);
            }
        });
        bind(R.id.setting_filter_btn).setOnClickListener(v -> {
            showFilterLayout();
        });

        rcvLive = bind(R.id.rcv_live);
        refersh = bind(R.id.refersh);
        // The adapter starts empty; the cache load and every fetch work on the same list through
        // getDatas.
        rcvLive.setAdapter(peopleNearbyAdapter = new PeopleNearbyAdapter(getActivity(), new ArrayList<>()));

        // Pull-to-refresh is off. Only load-more at the end of the list calls fetchNearbyData,
        // which asks for the current pageNum.
        refersh.setEnableRefresh(false);
        refersh.setOnLoadMoreListener(refreshLayout -> {
            fetchNearbyData();
        });
        refersh.setRefreshFooter(new ClassicsFooter(getActivity()));
        // Shows the last cached first page until a location produces a real fetch; no markers are
        // drawn from the cache.
        loadCacheData();
    }

    protected void loadCacheData() {
        AsyncTaskUtils.doAsync(() -> {
            // The key is per user id, and fetchNearbyData writes it only for a non-empty first
            // page.
            String result = ACache.get(getActivity()).getAsString(SPUtil.getUserID() + "_cache_nearby_list");
            if (TextUtils.isEmpty(result)) {
                return new ArrayList<PeopleNearby>();
            } else {
                Gson gson = new Gson();
                // 使用 TypeToken 获取 List<PeopleNearby> 类型
                Type type = new TypeToken<List<PeopleNearby>>(){}.getType();
                // 将 JSON 字符串转换为 List<PeopleNearby>
                List<PeopleNearby> mapData = gson.fromJson(result, type);
                return mapData;
            }
        }, (data) -> {
            // An empty or missing cache leaves the list as it is. Otherwise the cached list
            // replaces the adapter data.
            if (!data.isEmpty()) {
                peopleNearbyAdapter.setDatas(data);
                peopleNearbyAdapter.notifyDataSetChanged();
            }
        }, err -> {
            err.printStackTrace();
            Logger.e(TAG, "_cache_nearby_listError:" + Log.getStackTraceString(err));
        });
    }
    private void fetchNearbyData() {
        // The default center is the stored coordinate pair. A set mLastLocation overrides it as
        // text; for example, a latitude of 31.2 is sent as "31.2".
        String lat = SPUtil.getLat();
        String lng = SPUtil.getLng();
        if (mLastLocation != null) {
            Logger.i(TAG, "location~~:" + mLastLocation.getLatitude() + "  " + mLastLocation.getLongitude());
            lat = "" + mLastLocation.getLatitude();
            lng = "" + mLastLocation.getLongitude();
        }

        Map<String, String> params = filterManager.getConditionParamData();
        // put replaces any "distance" value the filter supplied, so this value is always sent.
        params.put("distance", "20000");

        ApiManager.getInstance().searchPeopleNearby(getActivity(), "" + pageNum, lng, lat, params, (data) -> {
            if (data.success) {
                JSONArray array = (JSONArray)data.data;
                List<PeopleNearby> datas = new Gson().fromJson(array.toString(), new TypeToken<List<PeopleNearby>>() {}.getType());
                boolean firstPage = false;
                boolean setcache = false;
                // Page 1 empties the list and marks the markers for rebuild. It is cached only if
                // it came back non-empty.
                if (pageNum == 1) {
                    peopleNearbyAdapter.getDatas().clear();
                    firstPage = true;
                    if (datas != null && !datas.isEmpty())
                        setcache = true;
                }

                peopleNearbyAdapter.getDatas().addAll(datas);

                // A full page moves to the next one and keeps load-more open. For example, 20
                // results move pageNum from 1 to 2, while 12 results keep pageNum and end loading.
                if (datas.size() >= pageSize) {
                    pageNum++;
                    refersh.finishLoadMore(true);
                    refersh.setNoMoreData(false);
                } else {
                    refersh.finishLoadMore(false);
                    refersh.setNoMoreData(true);
                    refersh.finishLoadMoreWithNoMoreData();
                }
                // Caps the list at 200 entries (10 × 20). After ten full pages, load-more ends
                // even though pageNum has already advanced.
                if (peopleNearbyAdapter.getDatas().size() >= 10 * pageSize) {
                    refersh.finishLoadMore(false);
                    refersh.setNoMoreData(true);
                    refersh.finishLoadMoreWithNoMoreData();
                }
                peopleNearbyAdapter.notifyDataSetChanged();
                refersh.finishRefresh();

                if (setcache) {
                    // Only this first page is cached, not the whole appended list.
                    ACache.get(getActivity()).put(SPUtil.getUserID() + "_cache_nearby_list", new Gson().toJson(datas));
                }

                // On page 1 the list was already cleared above; its markers go too, even with no result.
                if (datas.isEmpty()) {
                    showToast("Sorry, there is no match for your search.");
                }
                // Later pages add their markers beside the existing ones; only page 1 clears the
                // map first.
                markNearbyPeople(datas, firstPage);
            } else {
                // On failure only the footer closes. pageNum is unchanged, so the next load-more
                // asks for the same page again.
                refersh.finishLoadMore(false);
            }
        });
    }

    private void showFilterLayout() {
        filterManager.reload();
        filterManager.show();
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // A tap edits mLastLocation in place, or creates it if absent, so any later reader sees
        // the tapped point.
        if (mLastLocation == null)
            mLastLocation = new Location(LocationManager.GPS_PROVIDER);
        mLastLocation.setLatitude(latLng.latitude);
        mLastLocation.setLongitude(latLng.longitude);
        updateToNewLocation(mLastLocation);
    }

    /**
     * Only the first non-null fix recenters. Later periodic fixes are only logged and never move a
     * center chosen by drag or tap; nothing here resets the flag.
     */
    boolean isLocationSucc = false;
    @Override
    public void onLocationChanged(Location location) {
        if (location != null && !isLocationSucc) {
            Logger.i(TAG, "onLocationChanged is.lat_lon:" + location.getLatitude() + "_" + location.getLongitude());
            this.mLastLocation = location;
            updateToNewLocation(mLastLocation);
            isLocationSucc = true;
        } else {
            Logger.i(TAG, "onLocationChanged but no update.");
        }
    }

    /**
     * Markers tagged with their person, so the marker for a given userid can be found and removed.
     */
    List<Marker> markers = new ArrayList<>();
    /**
     * Called by the icon factory when an icon is ready. It replaces any marker already shown for
     * the same userid.
     */
    private void updateMarker(@NonNull BitmapDescriptor bitmapDescriptor, PeopleNearby nearby) {
        clearMarker(nearby);
        LatLng latLng = new LatLng(nearby.lat, nearby.lng);
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.icon(bitmapDescriptor);
        markerOptions.draggable(false);
        markerOptions.visible(true);
        Marker marker = locationMap.addMarker(markerOptions);
        marker.showInfoWindow();
        marker.setTag(nearby);
        markers.add(marker);
    }

    private void clearMarker(PeopleNearby nearby) {
        for (int i = 0; i < markers.size(); i ++) {
            Marker marker = markers.get(i);
            PeopleNearby tagNearby = (PeopleNearby) marker.getTag();
            // A person with a null userid never matches, so their markers are not removed here.
            if (tagNearby != null && tagNearby.userid != null  && tagNearby.userid.equals(nearby.userid)) {
                // The loop stops at the first match; stopping right after the list removal also
                // keeps the index loop from running on a changed list.
                markers.remove(marker);
                marker.hideInfoWindow();
                marker.remove();
                break;
            }
        }
    }

    /**
     * Removes every tracked marker from the map and then empties the list.
     */
    private void clearAllMarkers() {
        for (int i = 0; i < markers.size(); i ++) {
            Marker marker = markers.get(i);
            marker.hideInfoWindow();
            marker.remove();
        }
        markers.clear();
    }

    private void addMarker(PeopleNearby nearby) {
        LatLng latLng = new LatLng(nearby.lat, nearby.lng);
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        // The flag is true only for the selected person. The callback may run at once or later,
        // and each time it replaces this person's marker through updateMarker.
        BitmapDescriptor icon = CommonMapMarkerIcon.createMapMarkerIcon(getActivity(), nearby, (nearby.userid != null &&
                nearby.userid.equals(this.selectedUserId)),(bitmapDescriptor, people) -> {
            this.updateMarker(bitmapDescriptor, people);
        });
        markerOptions.icon(icon);
        markerOptions.draggable(false);
        markerOptions.visible(true);
        // An icon ready at once (cached avatar) has already placed a marker through updateMarker.
        clearMarker(nearby);
        Marker marker = locationMap.addMarker(markerOptions);
        marker.showInfoWindow();
        marker.setTag(nearby);
        markers.add(marker);
    }

    /**
     * With clear set (page 1), both the tracked markers and everything else on the map are removed
     * before the new markers are added.
     */
    private void markNearbyPeople(List<PeopleNearby> people, boolean clear) {

        if (clear) {
            clearAllMarkers();
            locationMap.clear();
        }

        for (int i = 0; i < people.size(); i ++) {
            PeopleNearby nearby = people.get(i);
            addMarker(nearby);
        }

        // The listener is installed again on each call, replacing the previous one.
        locationMap.setOnMarkerClickListener(new OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                PeopleNearby tagNearby = (PeopleNearby) marker.getTag();
                if (tagNearby == null)
                    return false;
                // The tapped marker is removed and the detail screen opens. Then the tapped person
                // and the previous selection are redrawn, so their icons show the new selection.
                // For example, tap A and then B: the second tap redraws B as selected and A as
                // unselected.
                marker.hideInfoWindow();
                marker.remove();
                clearMarker(tagNearby);
                CardEntity entity = CardEntity.ConverPeopleNearByToCard(tagNearby);
                DetailPersonActivity.gotoDetailPersonActivity(getActivity(), entity);

                selectedUserId = tagNearby.userid;

                List<PeopleNearby> changePeople = new ArrayList<>();
                changePeople.add(tagNearby);

                if (seletedPepple != null) {
                    changePeople.add(seletedPepple);
                    clearMarker(seletedPepple);
                }
                seletedPepple = tagNearby;
                for (int i = 0; i < changePeople.size(); i ++) {
                    PeopleNearby nearby = changePeople.get(i);
                    addMarker(nearby);
                }

                return false;
            }
        });
    }

    private void updateToNewLocation(Location location) {
        // Does nothing before the map is ready, so an early fix neither moves the camera nor
        // fetches.
        if (locationMap == null)
            return;
        Logger.i(TAG, "updateToNewLocation~~:" + location.getLatitude() + "  " + location.getLongitude());
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        // Wipes all map drawings. Markers come back when the page-1 result reaches
        // markNearbyPeople.
        locationMap.clear();
        // Recenters at zoom 17, facing north, tilted 30 degrees.
        CameraPosition cameraPosition = new CameraPosition().target(latLng).zoom(17.0f).bearing(0).tilt(30.0f).Builder();
        locationMap.animateCamera(CameraUpdate.newCameraPosition(cameraPosition));
        // The address lookup runs in the background while the page-1 fetch starts at once.
        updateNewAddress(locationMap, location.getLatitude(), location.getLongitude());
        pageNum = 1;
        fetchNearbyData();
    }

    private void updateNewAddress(LocationMap map, double lat, double lng) {
        AsyncTaskUtils.doAsync(() -> {
            String[] address = LocationUtils.geocodeAddr(getActivity(), lat, lng);
            Logger.i(TAG, "adrress:" + address[0] +  ";route:" + address[1]);
            return address;
        }, (res) -> {
            // Elements 1 and 2 of the geocoder result are stored as the center's subTitle and
            // title extras.
            String route = res[1];
            String adr = res[2];
            // The extras go onto whatever mLastLocation is when the lookup finishes.
            if (mLastLocation != null) {
                Bundle bundle = new Bundle();
                bundle.putString("subTitle", route);
                bundle.putString("title", adr);
                mLastLocation.setExtras(bundle);
            }
            // A second camera move to the same point at zoom 17, made after the lookup returns.
            CameraUpdate cameraUpdate = CameraUpdate.newLatLngZoom(new LatLng(lat, lng), 17);
            map.animateCamera(cameraUpdate);
        }, (err) -> {
            err.printStackTrace();
        });
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Logger.i(TAG, "onConnected~~");

        // 1. 动态权限检测
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without either location permission nothing is read or requested.
            // onRequestPermissionsResult calls this method again once permission is granted.
            return;
        }

        if (mapApiClient == null)
            return;
        //获取上次的gps信息
        mLastLocation = mapApiClient.getLastLocation();
        if (mLastLocation != null) {
            Logger.i(TAG, "location~~:" + mLastLocation.getLatitude() + "  " + mLastLocation.getLongitude());
            updateToNewLocation(mLastLocation);
        } else {
            Logger.i(TAG, "mLastLocation is null.");
        }
        startLocation();
    }

    public void startLocation() {
        // An unconnected client gets no request, and there is no retry from here.
        if (mapApiClient.isConnected()) {
            Logger.i(TAG, "mGoogleApiClient requestLocationUpdates.");
            mapApiClient.requestLocationUpdates(locationRequest, this);
        } else {
            Logger.i(TAG, "mGoogleApiClient is not connected.");
        }
    }

    private void createLocationRequest() {
        locationRequest = new LocationRequest();
        // Updates come at most every 10 minutes and normally every 30.
        locationRequest.setInterval(30 * 60 * 1000);  //30 minutes
        locationRequest.setFastestInterval(10 * 60 * 1000);  //10 minutes
        locationRequest.setPriority(100);
        mapApiClient.setLocationRequest(locationRequest);
        // Connecting starts here, so building the view both creates the client and starts
        // connecting it.
        mapApiClient.connect();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Logger.i(TAG, "onConnectionSuspended~~");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.i(TAG, "onConnectionFailed~~");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // After onStop the client connects again and this fragment listens again (onCreateView
        // connected it the first time).
        if (!mapApiClient.isConnected()) {
            mapApiClient.connect();
            startLocation();
        }
    }

    /**
     * Removal errors are only printed, so disconnect still runs. onStart connects the client
     * again.
     */
    @Override
    public void onStop() {
        if (mapApiClient.isConnected()) {
            try {
                mapApiClient.removeLocationUpdates(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mapApiClient.disconnect();
        }

        super.onStop();
    }
}
