/*
 * Robolectric tests drive the main screen's nearby map, the location client and the profile's
 * location chooser with GPS fixes injected through the shadowed LocationManager, while users are
 * registered and placed through ApiManager calls made via Backend. setUp builds a new Backend and
 * grants both location permissions, and tearDown stops that Backend. Helpers register users
 * (user), inject fixes (fix), read the map and its marker names (map, names) and start the
 * activity the app asked for (follow, profile). Most tests follow the same order: register and
 * place users, sign in the viewer, inject a fix, build the activity, then await markers, cards or
 * stored values. SPUtil's saved token is shared state: each user() call switches it to the new
 * user, so later API calls act as that user until signIn or saveToken changes it.
 */
package com.ixmevex.kiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.ixmevex.kiker.Backend.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;
import com.ixmevex.kiker.baseui.widget.SettingItemView;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.entity.CardEntity;
import com.ixmevex.kiker.entity.CountryInfo;
import com.ixmevex.kiker.entity.PeopleNearby;
import com.ixmevex.kiker.entity.UserInfo;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.model.map.AMapFragment;
import com.ixmevex.kiker.model.map.LocationListener;
import com.ixmevex.kiker.model.map.LocationRequest;
import com.ixmevex.kiker.model.map.MapApiClient;
import com.ixmevex.kiker.page.common.CommonActivity;
import com.ixmevex.kiker.page.common.CountryCodeChooseActivity;
import com.ixmevex.kiker.page.common.MapsFragment;
import com.ixmevex.kiker.page.contacts.DetailPersonActivity;
import com.ixmevex.kiker.page.mine.EditProfileActivity;
import com.ixmevex.kiker.page.mine.FragmentMine;
import com.ixmevex.kiker.utils.SPUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/** J48, J49 and J13's current-location mode: location fixes set on the device, the map stand-in and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * Built in setUp and stopped in tearDown, so no test sees another's server; its server field
     * is used to accept purchase receipts.
     */
    private Backend backend;
    private final ApiManager api = ApiManager.getInstance();
    private final App app = App.getInstance();

    @Before
    public void setUp() {
        backend = new Backend();
        // Both permissions start granted so the map can locate at once;
        // locationAllowedAtThePromptStartsTheSearch denies them again to reach the prompt path.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** A user with an avatar, placed at lat/lng when given. */
    private UserInfo user(String name, Double lat, Double lng) {
        UserInfo u = Backend.register(name.toLowerCase() + "@mail.test", name, 1, "27");
        // Makes the new user the caller of the next API calls; it stays current after return,
        // which is why the viewer is signed in afterwards.
        SPUtil.saveToken(u.accessToken);
        // Gives each user a photo URL such as ".../file/Bob.png"; this call's result is not
        // checked.
        Backend.call(l -> api.editUserMorePhotos(app, "http://127.0.0.1/file/" + name + ".png", l));
        // With a null lat nothing is uploaded, so the server has no position for that user and
        // nearby searches never list them.
        if (lat != null) assertTrue(Backend.call(l -> api.updateLocation(app, lat, lng, l)).success);
        return u;
    }

    private static void fix(double lat, double lng) {
        // A fresh GPS-provider fix stamped with the current time; simulateLocation hands it to the
        // shadowed LocationManager for its listeners.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        Shadows.shadowOf((LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    private static AMap map(MainActivity main) {
        // Null until MainActivity has attached an AMapFragment, so callers test map(main) != null
        // before reading markers.
        AMapFragment f = fragment(main.getSupportFragmentManager(), AMapFragment.class);
        return f == null ? null : f.getMap();
    }

    private static List<String> names(AMap map) {
        List<String> names = new ArrayList<>();
        // Each marker's object is cast to PeopleNearby; this holds only while the map adds nothing
        // but nearby people as markers.
        for (Marker m : map.getMapScreenMarkers()) names.add(((PeopleNearby) m.getObject()).name);
        Collections.sort(names);  // markers are re-added when an avatar arrives
        return names;
    }

    /** Starts the activity of this class the app asked for last (for a result or not), as the system would. */
    private <T extends Activity> T follow(Activity from, Class<T> expected) {
        // getNextStartedActivity consumes the recorded intent, so two calls in a row read two
        // different starts.
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // Building from the recorded intent passes its extras on, as a real start would.
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** J48: a fix centres the map; people within the distance are markers and cards, nearest first; taps open profiles. */
    @Test
    public void nearbyMapShowsPeopleAroundTheCentreAndOpensProfiles() {
        UserInfo bob = user("Bob", 48.140, 11.580);     // ~110 m from the fix
        user("Carl", 48.200, 11.580);                   // ~6.8 km
        user("Eve", -48.139, -168.420);                 // the antipode: ~20015 km, beyond the 20000 km searched
        user("Dan", null, null);                        // no location: never shown
        UserInfo ann = user("Ann", null, null);
        // The fix is injected before MainActivity is built, so the map has a position when it
        // starts.
        fix(48.139, 11.580);
        Backend.signIn(ann);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two markers are expected: Bob and Carl; Eve is beyond the searched distance, and Dan and
        // Ann have no location.
        Backend.await(() -> map(main) != null && map(main).getMapScreenMarkers().size() == 2);
        AMap map = map(main);
        assertEquals("[Bob, Carl]", names(map).toString());
        // The camera target's latitude equals the fix's 48.139, showing the map centred on the
        // fix.
        assertEquals(48.139, map.getCameraPosition().target.latitude, 1e-6);
        RecyclerView cards = fragment(main.getSupportFragmentManager(), MapsFragment.class).getView().findViewById(R.id.rcv_live);
        Backend.await(() -> cards.getChildCount() == 2);
        // Bob (about 110 m) precedes Carl (about 6.8 km), proving cards are ordered nearest first.
        assertEquals("Bob", ((TextView) cards.getChildAt(0).findViewById(R.id.map_user_name)).getText().toString());

        // A card tap starts DetailPersonActivity; profile() checks the class and returns the
        // CardEntity extra.
        cards.getChildAt(0).performClick();
        assertEquals(bob.getId(), profile(main).userId);
        // getMapScreenMarkers is unsorted, so the expected id is read from the tapped marker's own
        // object rather than from a name.
        Marker marker = map.getMapScreenMarkers().get(1);
        map.performMarkerClick(marker);
        assertEquals(((PeopleNearby) marker.getObject()).userid, profile(main).userId);

        map.performMapClick(new com.amap.api.maps.model.LatLng(-48.139, -168.420));  // search around Eve instead
        // A map tap moves the search centre: around Eve's point only Eve is within range, and the
        // card list shrinks to one.
        Backend.await(() -> names(map).toString().equals("[Eve]") && cards.getAdapter().getItemCount() == 1);
        assertEquals(-48.139, map.getCameraPosition().target.latitude, 1e-6);
    }

    /** J48: a country a VIP picks in the map's filter narrows the nearby search. */
    @Test
    public void countryPickedInTheMapFilterNarrowsTheSearch() {
        UserInfo bob = user("Bob", 48.140, 11.580);
        // Only Bob gets an address naming Germany; Carl, though also nearby, has none, so the
        // country filter keeps Bob alone.
        bob.setAddress("Munich, Germany");
        assertTrue(Backend.call(l -> api.editUserProfile(app, bob, l)).success);
        user("Carl", 48.141, 11.580);
        UserInfo ann = user("Ann", null, null);
        // With receipts accepted the purchase call succeeds; it runs under Ann's token, the last
        // one user() saved, making Ann the member.
        backend.server.acceptReceipts(true);
        assertTrue(Backend.call(l -> api.googlePlay(app, "{\"productId\":\"one_month_membership\"}", l)).success);
        fix(48.139, 11.580);
        Backend.signIn(ann);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.await(() -> map(main) != null && map(main).getMapScreenMarkers().size() == 2);
        fragment(main.getSupportFragmentManager(), MapsFragment.class).getView().findViewById(R.id.setting_filter_btn).performClick();
        // The filter dialog's country row starts the country chooser; its intent is read next and
        // later used to deliver the result.
        ShadowDialog.getLatestDialog().findViewById(R.id.choose_country).performClick();
        Intent pick = Shadows.shadowOf(main).getNextStartedActivity();
        CountryCodeChooseActivity chooser = Robolectric.buildActivity(CountryCodeChooseActivity.class, pick).setup().get();
        ListView countries = chooser.findViewById(R.id.county_code_list_view);
        for (int i = 0; i < countries.getCount(); i++) {
            // Clicks each row whose full name is "Germany", selecting it in the chooser.
            if ("Germany".equals(((CountryInfo) countries.getItemAtPosition(i)).getFullName())) countries.performItemClick(null, i, i);
        }
        // Returns the chooser's result intent to MainActivity, as the system would for an activity
        // started for a result.
        Shadows.shadowOf(main).receiveResult(pick, Activity.RESULT_OK, Shadows.shadowOf(chooser).getResultIntent());
        Backend.await(() -> names(map(main)).toString().equals("[Bob]"));
    }

    /** J48: a new centre after a full first page is a new search from page 1, not page 2 around the new point. */
    @Test
    public void newCentreSearchesFromTheFirstPage() {
        // Twenty users 0.001° apart northward from 48.14, all near the fix, fill a first page of
        // 20.
        for (int i = 0; i < 20; i++) user("User" + i, 48.14 + i * 0.001, 11.58);
        user("Zed", 52.52, 13.40);   // ~500 km away: 21st around the fix, 1st around Berlin
        Backend.signIn(user("Ann", null, null));
        fix(48.139, 11.580);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Twenty markers mean the first page has been drawn before the centre moves.
        Backend.await(() -> map(main) != null && map(main).getMapScreenMarkers().size() == 20);
        AMap map = map(main);
        map.performMapClick(new com.amap.api.maps.model.LatLng(52.52, 13.40));
        Backend.await(() -> names(map).contains("Zed"));
        // Zed shows and the count is still 20, so page 1 around the new point was fetched; page 2
        // there would leave Zed, the nearest, out.
        assertEquals(20, names(map).size());
    }

    /** J48: a refused next page of the nearby cards ends loading more. */
    @Test
    public void refusedNearbyPageEndsLoadingMore() {
        // Twenty nearby users fill the first page of cards, so reaching its end asks for page 2.
        for (int i = 0; i < 20; i++) user("User" + i, 48.14 + i * 0.001, 11.58);
        Backend.signIn(user("Ann", null, null));
        fix(48.139, 11.580);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View maps = fragment(main.getSupportFragmentManager(), MapsFragment.class).getView();
        RecyclerView cards = maps.findViewById(R.id.rcv_live);
        // Waits for both the adapter's 20 items and laid-out children, so the scroll below has
        // views to move.
        Backend.await(() -> cards.getAdapter().getItemCount() == 20 && cards.getChildCount() > 0);
        SPUtil.saveToken("");   // signed out elsewhere: the server refuses page 2
        // A large horizontal scroll reaches the end of the card row and starts loading the next
        // page.
        cards.scrollBy(100000, 0);
        // The footer reads "Loading..." while the refused request is pending; PayTest.footer reads
        // that text.
        assertEquals("Loading...", PayTest.footer(maps.findViewById(R.id.refersh)));
        Backend.await(() -> "Pull to load more".equals(PayTest.footer(maps.findViewById(R.id.refersh))));
    }

    /** J48, first run: location allowed at the map's prompt, if only approximately, starts locating, and the map searches around the fix. */
    @Test
    public void locationAllowedAtThePromptStartsTheSearch() {
        user("Bob", 48.140, 11.580);
        UserInfo ann = user("Ann", null, null);
        // Overrides setUp's grant so the map starts without location and has to ask.
        Shadows.shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Backend.signIn(ann);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.await(() -> map(main) != null);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);   // "approximate" only
        // Robolectric shows no system prompt, so the fragment's callback is called directly, with
        // fine denied and coarse granted as the user chose.
        fragment(main.getSupportFragmentManager(), MapsFragment.class).onRequestPermissionsResult(1,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        // The fix comes after the grant; the await shows locating started and the search ran
        // around it.
        fix(48.139, 11.580);
        Backend.await(() -> names(map(main)).equals(Collections.singletonList("Bob")));
    }

    /** J48: the nearby map's screen, recreated (e.g. turned), holds one map fragment rather than one more each time. */
    @Test
    public void recreatedMapScreenHoldsOneMap() {
        Backend.signIn(user("Ann", null, null));
        ActivityController<CommonActivity> screen = Robolectric.buildActivity(CommonActivity.class,
                new Intent(app, CommonActivity.class).putExtra(Constants.DATA_KEY, CommonActivity.PAGE_MAPS)).setup();
        screen.recreate();
        screen.recreate();
        // Idling runs pending fragment transactions from both recreations before the fragments are
        // counted.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        int maps = 0;
        for (Fragment f : screen.get().getSupportFragmentManager().getFragments()) if (f instanceof AMapFragment) maps++;
        assertEquals(1, maps);
        // Destroys the screen after the assertion.
        screen.destroy();
    }

    private static CardEntity profile(Activity from) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(DetailPersonActivity.class.getName(), next.getComponent().getClassName());
        // The CardEntity extra carries the opened user's id, compared with the expected user by
        // the callers.
        return next.getParcelableExtra(DetailPersonActivity.KEY_DETAIL_ENTITY);
    }

    /** J49: the first fix after the main screen starts is uploaded and kept on the device. */
    @Test
    public void mainScreenUploadsTheLocation() {
        UserInfo bob = user("Bob", 48.140, 11.580);
        UserInfo ann = user("Ann", null, null);
        Backend.signIn(ann);
        // No fix exists yet when MainActivity starts, so the one injected next is its first.
        Robolectric.buildActivity(MainActivity.class).setup();
        fix(48.2, 11.58);
        // SPUtil keeps the coordinates as strings, hence the comparison with "48.2" and "11.58".
        Backend.await(() -> "48.2".equals(SPUtil.getLat()) && "11.58".equals(SPUtil.getLng()));

        // Switches to Bob's token so the search runs as Bob, who should find Ann.
        SPUtil.saveToken(bob.accessToken);
        // Page "1" around Bob's point, longitude passed before latitude as this call takes them,
        // with an empty filter map.
        Object near = Backend.call(l -> api.searchPeopleNearby(app, "1", "11.58", "48.140", new HashMap<>(), l)).data;
        assertTrue(near.toString(), near.toString().contains("\"name\":\"Ann\""));
    }

    /** A listener removed from the location client hears no more fixes; one requested next hears them, with no new connect. */
    @Test
    public void locationUpdatesGoToTheListenerRequestedAfterARemoval() {
        MapApiClient client = MapApiClient.Builder(app, null, null);
        LocationRequest request = new LocationRequest();
        client.setLocationRequest(request);
        // Connects once; both later listeners are served by this one connection.
        client.connect();
        List<Location> removed = new ArrayList<>();
        List<Location> current = new ArrayList<>();
        LocationListener first = removed::add;
        client.requestLocationUpdates(request, first);
        fix(48.1, 11.58);
        // Idling delivers the first fix to the first listener before it is removed.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        client.removeLocationUpdates(first);
        client.requestLocationUpdates(request, current::add);
        fix(48.2, 11.58);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        client.disconnect();
        // The removed listener got only the first fix and the new one only the second, at latitude
        // 48.2.
        assertEquals(1, removed.size());
        assertEquals(1, current.size());
        assertEquals(48.2, current.get(0).getLatitude(), 1e-6);
    }

    /** J13, current-location mode (from Edit profile): the fix's place, city else region else country, is the result. */
    @Test
    @Config(shadows = RegionOnlyGeocoder.class)
    public void locationChooserOffersTheCurrentPlace() {
        UserInfo ann = user("Ann", null, null);
        Backend.signIn(ann);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.setSelectedTab(FragmentMine.class);
        // Idling lets the tab switch finish so FragmentMine has a view to click in.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        fragment(main.getSupportFragmentManager(), FragmentMine.class).getView().findViewById(R.id.edit_btn).performClick();
        EditProfileActivity edit = follow(main, EditProfileActivity.class);
        edit.findViewById(R.id.setting_item_location).performClick();
        // Peeks without consuming, keeping the intent for receiveResult while follow() consumes it
        // next.
        Intent open = Shadows.shadowOf(edit).peekNextStartedActivityForResult().intent;
        CountryCodeChooseActivity chooser = follow(edit, CountryCodeChooseActivity.class);
        // The fix arrives after the chooser is open, so it must react to a later location.
        fix(48.2, 11.58);
        TextView place = chooser.findViewById(R.id.current_location);
        Backend.await(() -> place.isShown() && place.getText().length() > 0);
        // The geocoder's address has no locality, so the chooser falls back to the admin area
        // "Bavaria", not the country.
        assertEquals("Bavaria", place.getText().toString());

        chooser.findViewById(R.id.choose_commit).performClick();
        // Commit finishes the chooser with its result set.
        assertTrue(chooser.isFinishing());
        Shadows.shadowOf(edit).receiveResult(open, Activity.RESULT_OK, Shadows.shadowOf(chooser).getResultIntent());
        // Delivering that result to EditProfileActivity shows "Bavaria" on its location row.
        assertEquals("Bavaria", ((SettingItemView) edit.findViewById(R.id.setting_item_location)).getContent());
    }

    /** Android's geocoder finding a place with a region and a country but no city. */
    @Implements(Geocoder.class)
    public static class RegionOnlyGeocoder {
        /**
         * Reports a geocoder as present so the app will query it.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAdminArea("Bavaria");
            address.setCountryName("Germany");
            return Collections.singletonList(address);
        }
    }
}
