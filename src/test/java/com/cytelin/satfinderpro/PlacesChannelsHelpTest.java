/*
 * Robolectric tests of the place search, the channel lists and the help screen, all started from
 * the main screen's menu. The place search runs in geocoder, which is started for a result, and
 * its answer goes back to the main screen through receiveResult. TestApp.Places holds static
 * search results and an offline switch that every test resets first. asset reads a bundled file
 * whole so that its content can be checked.
 */
package com.cytelin.satfinderpro;

import static com.cytelin.satfinderpro.TestApp.fix;
import static com.cytelin.satfinderpro.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.util.Map;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.Places.class)
public class PlacesChannelsHelpTest {
    SatFinderProActivity main;

    @Before
    public void startMain() {
        // Both fields are static and shared, so a previous test's results or offline state would
        // leak in.
        TestApp.Places.found.clear();
        TestApp.Places.offline = false;
        main = TestApp.startMain(50.0, 20.0).get();
    }

    /**
     * The intent is returned together with its request, so a result can be delivered back under
     * it.
     */
    ShadowActivity.IntentForResult openPlaceSearch() {
        shadowOf(main).clickMenuItem(R.id.geocoder);
        return shadowOf(main).getNextStartedActivityForResult();
    }

    static void search(geocoder search, String phrase) {
        ((EditText) search.findViewById(R.id.searchtext)).setText(phrase);
        search.findViewById(R.id.searchbutton).performClick();
    }

    @Test
    public void aFoundPlaceReplacesGpsOnTheMainScreen() {
        ShadowActivity.IntentForResult opened = openPlaceSearch();
        ActivityController<geocoder> controller = Robolectric.buildActivity(geocoder.class, opened.intent).setup();
        geocoder search = controller.get();
        CheckBox useGps = (CheckBox) search.findViewById(R.id.useGPS);
        // Searching is off while GPS is used; unticking useGPS enables it and saves false under
        // useGPS in the settings preferences.
        assertTrue(useGps.isChecked());
        assertFalse(search.findViewById(R.id.searchbutton).isEnabled());
        useGps.performClick();
        assertTrue(search.findViewById(R.id.searchbutton).isEnabled());
        assertFalse(search.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("useGPS", true));

        Address wawel = TestApp.place("Wawel 5", "31-001 Kraków", 50.0625, 19.9375);
        wawel.setAdminArea("Małopolskie");
        TestApp.Places.found.add(wawel);
        search(search, "Wawel");
        ListView list = search.getListView();
        assertEquals(1, list.getCount());
        // A row's "price" entry holds the admin area of the found address.
        assertEquals("Małopolskie", ((Map<?, ?>) list.getItemAtPosition(0)).get("price"));

        list.performItemClick(null, 0, 0);
        controller.pause();
        Intent picked = shadowOf(search).getResultIntent();
        assertEquals(50.0625, picked.getDoubleExtra("geoLatitude", 0), 0);
        assertFalse(picked.getBooleanExtra("useGPS", true));

        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, picked);
        // A picked place replaces the fix with zero accuracy, and pointing is recomputed from it:
        // 181.0°.
        assertEquals("50.062500, 19.937500 [± 0.0 m]", text(main, R.id.txtPosition));
        assertEquals("181.0°", text(main, R.id.Azymut));

        SatFinderProActivity restarted = Robolectric.buildActivity(SatFinderProActivity.class).setup().get();
        // With useGPS saved as false, a new main screen keeps the picked place and ignores this
        // GPS fix; the search screen also refills its last phrase.
        fix(restarted, 52.0, 21.0, 5);
        assertEquals("50.062500, 19.937500 [± 0.0 m]", text(restarted, R.id.txtPosition));
        geocoder again = Robolectric.buildActivity(geocoder.class, openPlaceSearch().intent).setup().get();
        assertEquals("Wawel", text(again, R.id.searchtext));
    }

    @Test
    public void aSearchThatFindsNothingSaysSo() {
        geocoder search = Robolectric.buildActivity(geocoder.class, openPlaceSearch().intent).setup().get();
        search.findViewById(R.id.useGPS).performClick();
        search(search, "Nowhere");
        assertEquals(search.getString(R.string.foundNothing), ShadowToast.getTextOfLatestToast());
        assertEquals(0, search.getListView().getCount());

        // A search that fails, here with no network, says so too and drops the rows found before.
        TestApp.Places.found.add(TestApp.place("Wawel 5", "31-001 Kraków", 50.0625, 19.9375));
        search(search, "Wawel");
        assertEquals(1, search.getListView().getCount());
        TestApp.Places.offline = true;
        search(search, "Wawel");
        // Two toasts in total: foundNothing from the first search and one for the failed search;
        // the successful search shows none.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(0, search.getListView().getCount());
    }

    static String asset(Context context, String name) throws IOException {
        try (Scanner scanner = new Scanner(context.getAssets().open(name), "UTF-8")) {
            // The \A delimiter matches only the start of input, so next() returns the whole stream
            // as one token; try-with-resources closes the asset stream along with the scanner.
            return scanner.useDelimiter("\\A").next();
        }
    }

    @Test
    public void channelListsOpenTheirSites() throws IOException {
        shadowOf(main).clickMenuItem(R.id.channels);
        channels_new sites = Robolectric.buildActivity(channels_new.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = (ListView) sites.findViewById(R.id.list);
        // Three site rows; the first opens its page in a browser through ACTION_VIEW.
        assertEquals(3, list.getCount());
        list.performItemClick(null, 0, 0);
        Intent view = shadowOf(sites).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://pl.kingofsat.net/satellites.php", view.getDataString());

        channels page = Robolectric.buildActivity(channels.class).setup().get();
        ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.webView));
        assertEquals("file:///android_asset/wyszukiwarka.html", web.getLastLoadedUrl());
        assertTrue(asset(page, "wyszukiwarka.html").contains("https://www.satbeams.com/"));
        // Two history entries let the first Back key go back inside the WebView instead of closing
        // the screen.
        web.pushEntryToHistory("file:///android_asset/wyszukiwarka.html");
        web.pushEntryToHistory("https://www.satbeams.com/");
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(page.isFinishing());
        // After going back there is nothing behind, so the second Back does not call goBack again.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, web.getGoBackInvocations());
    }

    @Test
    public void helpShowsItsPage() throws IOException {
        shadowOf(main).clickMenuItem(R.id.show_help);
        about help = Robolectric.buildActivity(about.class, shadowOf(main).getNextStartedActivity()).setup().get();
        String url = shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals("file:///android_asset/help.html", url);
        // The check covers the bundled file itself, not only the URL.
        assertTrue(asset(help, "help.html").contains("LNB tilt"));
    }
}
