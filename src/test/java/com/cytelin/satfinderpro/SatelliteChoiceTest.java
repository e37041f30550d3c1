/*
 * Runs the satellite choice screens under Robolectric as a person would. The main screen gets a
 * location at 50°N 20°E, and its menu opens the choice for result. One tab's ListView is picked
 * out among the pager's fragments and a row is tapped. The result intent is then handed back to
 * the main screen, to check what it shows and what a new main screen still shows. Rows are maps
 * read by key ("sat", "sat2", "position"), so the helpers row, rowOf and tap serve every test. The
 * older selectSat list, the file tab's permission and chooser dialog, and the file helper classes
 * are covered too.
 */
package com.cytelin.satfinderpro;

import static com.cytelin.satfinderpro.TestApp.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import app.files.util.ExtensionFilter;
import app.files.util.FileUtils;
import app.files.util.SizedDrawable;
import app.files.util.ViewUtils;

/**
 * Every Geocoder the app makes answers through TestApp.Places, so the address lookup that
 * TestApp.fix waits for comes to an end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.Places.class)
public class SatelliteChoiceTest {

    /**
     * Each call builds a new main activity and waits for its address lookup, so calling it twice
     * shows what outlives one activity.
     */
    static SatFinderProActivity startMain() {
        return TestApp.startMain(50.0, 20.0).get();
    }

    /** Opens the satellite choice from the main screen's menu, as a person does. */
    static ShadowActivity.IntentForResult openChoice(SatFinderProActivity main) {
        // The menu click is expected to start the choice for result;
        // getNextStartedActivityForResult takes that intent off Robolectric's queue, so a second
        // call would give the next one, or null.
        shadowOf(main).clickMenuItem(R.id.selectSatellite);
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /**
     * Setting the page and idling once lets the pager create that tab's fragment. The fragment is
     * then found by its class, indexed by tab: 0 is SatelliteListFragment2, 1 SatelliteFragment, 2
     * SatelliteListFragment. A tab outside 0 to 2 throws ArrayIndexOutOfBoundsException.
     */
    static ListView tabList(selectSat_new choice, int tab) {
        ((ViewPager) choice.findViewById(R.id.pager)).setCurrentItem(tab);
        // The condition is already true, so this only idles the main looper once, running what the
        // page change left queued.
        TestApp.idleUntil(() -> true);
        for (Fragment fragment : choice.getSupportFragmentManager().getFragments()) {
            if (fragment.getClass() == new Class<?>[]{SatelliteListFragment2.class, SatelliteFragment.class,
                    SatelliteListFragment.class}[tab]) {
                // The list's parent also holds the search box and the file button, which the tests
                // reach through getParent.
                return (ListView) fragment.getView().findViewById(R.id.list);
            }
        }
        // Reached when no fragment of that tab's class has been created.
        throw new AssertionError("no tab " + tab);
    }

    /**
     * Each adapter item must be a Map; a missing key gives null.
     */
    static String row(ListView list, int position, String key) {
        return (String) ((Map<?, ?>) list.getItemAtPosition(position)).get(key);
    }

    static int rowOf(ListView list, String position) {
        for (int i = 0; i < list.getCount(); i++) {
            // Every row must carry a "position" value, or the equals call throws
            // NullPointerException.
            if (row(list, i, "position").equals(position)) return i;
        }
        // -1 means no row has that position; the tests use it to show that a satellite below the
        // horizon is left out.
        return -1;
    }

    /**
     * Clicks with a null view, passing the position as the id too. The activity must finish on the
     * click, and its result intent, or null if none was set, is read from the shadow.
     */
    static Intent tap(Activity activity, ListView list, int position) {
        list.performItemClick(null, position, position);
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void satellitesTabListsVisibleSatellitesFiltersAndReturnsTheTappedOne() {
        SatFinderProActivity main = startMain();
        ShadowActivity.IntentForResult opened = openChoice(main);
        // The choice gets the main screen's latitude as an extra, which it needs to tell which
        // satellites are above the horizon.
        assertEquals(50.0, opened.intent.getDoubleExtra("latitude", 0), 0);
        selectSat_new choice = Robolectric.buildActivity(selectSat_new.class, opened.intent).setup().get();

        TabLayout tabs = (TabLayout) choice.findViewById(R.id.tabs);
        // The tab order checked here is the order that tabList's class array relies on.
        assertEquals(3, tabs.getTabCount());
        assertEquals(choice.getString(R.string.satellites), tabs.getTabAt(0).getText());
        assertEquals(choice.getString(R.string.packages), tabs.getTabAt(1).getText());
        assertEquals(choice.getString(R.string.fromFile), tabs.getTabAt(2).getText());

        ListView list = tabList(choice, 0);
        // The list fills after the activity is set up, so the test waits for rows rather than
        // reading it at once.
        TestApp.idleUntil(() -> list.getCount() > 0);
        // Galaxy 19 at 97°W is below the horizon from 50°N 20°E; Astra at 19.2°E is the highest.
        assertEquals(-1, rowOf(list, "97.0°W"));
        // bestIndex must point at the highest satellite: Astra at 19.2°E is only 0.8° of longitude
        // from 20°E, so it stands almost due south and highest.
        assertEquals("Astra 1KR/1L/1M/1N", row(list, ((SatelliteListFragment2) choice.getSupportFragmentManager()
                .getFragments().get(0)).bestIndex, "sat"));

        ((EditText) ((View) list.getParent()).findViewById(R.id.search)).setText("5.0°W");
        // The search text filters by position, leaving the one row at 5.0°W.
        TestApp.idleUntil(() -> list.getCount() == 1);
        Intent chosen = tap(choice, list, 0);
        assertEquals("Eutelsat 5 West B - 5.0°W", chosen.getStringExtra("satellite"));
        // West positions come back negative: 5.0°W gives -5.0.
        assertEquals(-5.0, chosen.getDoubleExtra("satellite_position", 0), 0);

        // receiveResult gives the main screen the chosen intent as if the choice had returned. 5°W
        // lies 25° of longitude west of 20°E, hence an azimuth past due south.
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, chosen);
        assertEquals("Eutelsat 5 West B - 5.0°W", text(main, R.id.txtSelectedSatellite));
        assertEquals("211.3°", text(main, R.id.Azymut));

        // A new main activity, with a new location at the same place, still shows the choice and
        // its azimuth, so the choice is kept beyond the activity.
        SatFinderProActivity restarted = startMain();
        assertEquals("Eutelsat 5 West B - 5.0°W", text(restarted, R.id.txtSelectedSatellite));
        assertEquals("211.3°", text(restarted, R.id.Azymut));
    }

    @Test
    public void packagesTabReturnsThePackageAsTheSecondName() {
        SatFinderProActivity main = startMain();
        ShadowActivity.IntentForResult opened = openChoice(main);
        selectSat_new choice = Robolectric.buildActivity(selectSat_new.class, opened.intent).setup().get();
        ListView list = tabList(choice, 1);
        TestApp.idleUntil(() -> list.getCount() > 0);
        int freesat = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if ("Freesat".equals(row(list, i, "sat2"))) freesat = i;
        }
        Intent chosen = tap(choice, list, freesat);
        assertEquals("Astra 2E/2F/2G - 28.2°E", chosen.getStringExtra("satellite"));

        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, chosen);
        // The package goes to the second line, which is made visible only when a package was
        // chosen.
        assertEquals("Freesat", text(main, R.id.txtSelectedSatellite2));
        assertEquals(View.VISIBLE, main.findViewById(R.id.txtSelectedSatellite2).getVisibility());
    }

    /** The satellite choice, with bundled lists that read the given lines. */
    public static class WithLines extends selectSat_new {
        /**
         * Static, so it must be set before the activity is built.
         */
        static String lines;

        @Override
        public Resources getResources() {
            Resources resources = super.getResources();
            return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                @Override
                public InputStream openRawResource(int id) {
                    // Every raw resource id gives the same bytes, so both tabs read one text.
                    return new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8));
                }
            };
        }
    }

    @Test
    public void bundledListsSkipLinesWithoutAllFields() {
        // From 50°N 20°E Astra is the highest, but with no package it is no row of the packages tab.
        WithLines.lines = "\nHot Bird;13.0;Tivusat\nAstra;19.2\nThor;-0.8;Canal Digital\n";
        // No main screen here: the location goes straight into the extras.
        Intent intent = new Intent().putExtra("latitude", 50.0).putExtra("longitude", 20.0);
        selectSat_new choice = Robolectric.buildActivity(WithLines.class, intent).setup().get();
        ListView satellites = tabList(choice, 0);
        ListView packages = tabList(choice, 1);
        TestApp.idleUntil(() -> satellites.getCount() == 3 && packages.getCount() == 2);
        List<Fragment> tabs = choice.getSupportFragmentManager().getFragments();
        assertEquals("Astra", row(satellites, ((SatelliteListFragment2) tabs.get(0)).bestIndex, "sat"));
        assertEquals("Tivusat", row(packages, ((SatelliteFragment) tabs.get(1)).bestPosition, "sat2"));
    }

    /**
     * Creates any missing folders and overwrites the file; the result of mkdirs is not checked.
     */
    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }

    @Test
    public void fileTabAsksForStorageAndLoadsTheChosenCsvFile() throws IOException {
        File storage = Environment.getExternalStorageDirectory();
        // From 50°N 20°E, "Broken" has no number and 100°W lies below the horizon, so only My Sat
        // and Your Sat can become rows.
        write(new File(storage, "mine.csv"), "My Sat;10.0\nBroken;east\nFar Away;-100.0\nYour Sat;30.0\n");
        // notes.txt is not csv and .hidden.csv is hidden, so the chooser lists neither, while the
        // lists folder is listed.
        write(new File(storage, "notes.txt"), "x");
        write(new File(storage, ".hidden.csv"), "Hidden;10.0\n");
        write(new File(storage, "lists/other.csv"), "Other;20.0\n");
        SatFinderProActivity main = startMain();
        ShadowActivity.IntentForResult opened = openChoice(main);
        selectSat_new choice = Robolectric.buildActivity(selectSat_new.class, opened.intent).setup().get();
        ListView list = tabList(choice, 2);
        ((EditText) ((View) list.getParent()).findViewById(R.id.search)).setText("my");

        // Asked on each tap, also once refused.
        shadowOf(choice.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        ((View) list.getParent()).findViewById(R.id.selectFile).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(choice).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        TestApp.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The results are given as denied, then granted, while the app also holds the permission;
        // the dialog opening shows that this is enough.
        choice.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ListView files = (ListView) shadowOf(dialog).getView();
        // The entries are ".." to go up, the folder, and the only csv file that is shown.
        assertEquals(3, files.getCount());
        assertEquals("..", ((TextView) files.getAdapter().getView(0, null, files)).getText().toString());
        assertEquals("lists", ((TextView) files.getAdapter().getView(1, null, files)).getText().toString());
        assertEquals("mine.csv", ((TextView) files.getAdapter().getView(2, null, files)).getText().toString());

        // Tapping the folder enters it; the items are File objects, and ".." comes first again.
        files.performItemClick(null, 1, 1);
        assertEquals(2, files.getCount());
        assertEquals(new File(storage, "lists/other.csv"), files.getItemAtPosition(1));
        // ".." goes back to the storage root, with its three entries.
        files.performItemClick(null, 0, 0);
        assertEquals(3, files.getCount());
        // Tapping a file closes the dialog and loads the file.
        files.performItemClick(null, 2, 2);
        assertFalse(dialog.isShowing());

        // The loaded list is searched for the text typed before.
        TestApp.idleUntil(() -> list.getCount() == 1);
        assertEquals("My Sat", row(list, 0, "sat"));
        // The chosen path is kept under "filePath" in the "settings" preferences, which is how the
        // next choice activity loads it again.
        String stored = choice.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("filePath", "");
        assertEquals(new File(storage, "mine.csv").getPath(), stored);

        selectSat_new again = Robolectric.buildActivity(selectSat_new.class, opened.intent).setup().get();
        ListView reloaded = tabList(again, 2);
        TestApp.idleUntil(() -> reloaded.getCount() > 0);
        assertEquals("My Sat", row(reloaded, 0, "sat"));

        // A chosen path that can't be read, here a folder, gives the bundled list.
        again.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("filePath", storage.getPath()).commit();
        ListView bundled = tabList(Robolectric.buildActivity(selectSat_new.class, opened.intent).setup().get(), 2);
        TestApp.idleUntil(() -> rowOf(bundled, "19.2°E") >= 0);
    }

    /**
     * Builds the older list activity straight away with a listType extra: the tests use 0 for
     * satellites, 1 for packages and 2 for a file.
     */
    static selectSat oldList(int listType) {
        Intent intent = new Intent(TestApp.app(), selectSat.class)
                .putExtra("latitude", 50.0).putExtra("longitude", 20.0).putExtra("listType", listType);
        return Robolectric.buildActivity(selectSat.class, intent).setup().get();
    }

    @Test
    public void oldListReturnsTheTappedSatelliteWithWestNegative() {
        selectSat select = oldList(0);
        ListView list = select.getListView();
        assertEquals(-1, rowOf(list, "97.0°W"));
        Intent chosen = tap(select, list, rowOf(list, "5.0°W"));
        assertEquals("Eutelsat 5 West B - 5.0°W", chosen.getStringExtra("satellite"));
        assertEquals(-5.0, chosen.getDoubleExtra("satellite_position", 0), 0);
    }

    @Test
    public void oldListTypes() throws IOException {
        ListView packages = oldList(1).getListView();
        // In this list the package name sits under "sat", unlike the new packages tab, which uses
        // "sat2".
        assertEquals("Sky Deutschland", row(packages, rowOf(packages, "19.2°E"), "sat"));

        // A file list needs storage permission: without it the bundled list is shown and it is asked
        // for, also once refused.
        shadowOf(TestApp.app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        selectSat withoutPermission = oldList(2);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(withoutPermission).getLastRequestedPermission().requestedPermissions);
        assertTrue(rowOf(withoutPermission.getListView(), "19.2°E") >= 0);

        TestApp.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ListView bundled = oldList(2).getListView();
        // With the permission granted but no satfinder.csv in storage, a noList toast is shown and
        // the bundled list is used.
        assertEquals(TestApp.app().getString(R.string.noList), ShadowToast.getTextOfLatestToast());
        assertTrue(rowOf(bundled, "19.2°E") >= 0);

        // With no "filePath" set, satfinder.csv at the storage root is the file read; -10.5 shows
        // as 10.5°W.
        write(new File(Environment.getExternalStorageDirectory(), "satfinder.csv"), "My Sat;-10.5\n");
        ListView fromFile = oldList(2).getListView();
        assertEquals(1, fromFile.getCount());
        assertEquals("10.5°W", row(fromFile, 0, "position"));

        // A set path that can't be read, here a folder, gives the bundled list.
        TestApp.app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("filePath", Environment.getExternalStorageDirectory().getPath()).commit();
        assertTrue(rowOf(oldList(2).getListView(), "19.2°E") >= 0);
        // Two toasts over the four lists built in this test.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void fileChooserRules() {
        File dir = new File(TestApp.app().getFilesDir(), "rules");
        File csv = new File(dir, "LIST.CSV");
        File hidden = new File(dir, ".old.csv");
        File text = new File(dir, "notes.txt");
        for (File f : new File[]{csv, hidden, text}) {
            try {
                write(f, "");
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        // As the asserts show, extensions match whatever their case and folders pass. Hidden files
        // pass only with the second flag true, and no extensions at all lets any file through.
        // With the first flag true, even a csv file is turned down.
        ExtensionFilter csvFiles = new ExtensionFilter(false, false, "csv");
        assertTrue(csvFiles.accept(csv));
        assertFalse(csvFiles.accept(hidden));
        assertFalse(csvFiles.accept(text));
        assertTrue(csvFiles.accept(dir));
        assertTrue(new ExtensionFilter(false, true, "csv").accept(hidden));
        assertFalse(new ExtensionFilter(true, false).accept(csv));
        assertTrue(new ExtensionFilter(false, false).accept(text));

        // The extension keeps its case, is empty with no dot, and is only the part after the last
        // dot.
        assertEquals("CSV", FileUtils.getExtension(csv));
        assertEquals("", FileUtils.getExtension(new File(dir, "README")));
        assertEquals("gz", FileUtils.getExtension(new File(dir, "list.csv.gz")));

        // At density 1.5, 10 dp is 15 px and 11 dp (16.5 px) rounds to 17.
        assertEquals(15, ViewUtils.dpToPx(10));
        assertEquals(17, ViewUtils.dpToPx(11));
        // Width and height are given in dp: 11 dp gives 17 px and 16 dp gives 24 px at this
        // density.
        SizedDrawable sized = new SizedDrawable(new ColorDrawable(), 11, 16);
        assertEquals(17, sized.getIntrinsicWidth());
        assertEquals(24, sized.getIntrinsicHeight());
        // A null drawable reports a width of 0.
        assertEquals(0, new SizedDrawable(null, 24, 16).getIntrinsicWidth());
    }
}
