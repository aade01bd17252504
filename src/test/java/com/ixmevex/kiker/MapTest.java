package com.ixmevex.kiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;
import com.ixmevex.kiker.entity.PeopleNearby;
import com.ixmevex.kiker.entity.UserInfo;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.model.map.AMapFragment;
import com.ixmevex.kiker.page.common.MapsFragment;
import com.ixmevex.kiker.page.contacts.DetailPersonActivity;
import com.ixmevex.kiker.utils.SPUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/** J48, J49 and J13's current-location mode: location fixes set on the device, the map stand-in and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    private Backend backend;
    private final ApiManager api = ApiManager.getInstance();
    private final App app = App.getInstance();

    @Before
    public void setUp() {
        backend = new Backend();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** A user with an avatar, placed at lat/lng when given. */
    private UserInfo user(String name, Double lat, Double lng) {
        UserInfo u = Backend.register(name.toLowerCase() + "@mail.test", name, 1, "27");
        SPUtil.saveToken(u.accessToken);
        Backend.call(l -> api.editUserMorePhotos(app, "http://127.0.0.1/file/" + name + ".png", l));
        if (lat != null) assertTrue(Backend.call(l -> api.updateLocation(app, lat, lng, l)).success);
        return u;
    }

    private static void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        Shadows.shadowOf((LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** The first fragment of the type, searched through the children of added fragments. */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T fragment(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return (T) f;
            T inner = f.isAdded() ? fragment(f.getChildFragmentManager(), type) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    private static AMap map(MainActivity main) {
        AMapFragment f = fragment(main.getSupportFragmentManager(), AMapFragment.class);
        return f == null ? null : f.getMap();
    }

    private static List<String> names(AMap map) {
        List<String> names = new ArrayList<>();
        for (Marker m : map.getMapScreenMarkers()) names.add(((PeopleNearby) m.getObject()).name);
        return names;
    }

    @Test
    public void nearbyMapShowsPeopleAroundTheCentreAndOpensProfiles() {
        user("Bob", 48.140, 11.580);   // ~100 m from the fix
        user("Carl", 48.200, 11.580);  // ~6.7 km
        user("Dan", null, null);       // no location: never shown
        UserInfo ann = user("Ann", null, null);
        fix(48.139, 11.580);
        Backend.signIn(ann);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.await(() -> map(main) != null && map(main).getMapScreenMarkers().size() == 2);
        AMap map = map(main);
        assertEquals("[Bob, Carl]", names(map).toString());
        RecyclerView cards = fragment(main.getSupportFragmentManager(), MapsFragment.class).getView().findViewById(R.id.rcv_live);
        Backend.await(() -> cards.getChildCount() == 2);
        assertEquals("Bob", ((TextView) cards.getChildAt(0).findViewById(R.id.map_user_name)).getText().toString());
        assertEquals(48.139, map.getCameraPosition().target.latitude, 1e-6);

        map.performMarkerClick(map.getMapScreenMarkers().get(1));
        assertEquals(DetailPersonActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
