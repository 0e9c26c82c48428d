/*
 * Drives the main screen under Robolectric against a themes file written for each test. setUp
 * writes a JSON catalogue to a temporary folder, points the "coloring.database" system property at
 * it and switches the default locale to German. tearDown undoes both, since each is shared by the
 * whole JVM. Each test builds a fresh activity through open(), and the list tests read the themes
 * page through themes() and name(), which force a layout first.
 */
package com.daldario.coloring.club;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: its tabs, the themes list from the database stand-in, back to exit and the settings. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MainActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Captured when the instance is created, before setUp changes it, so tearDown can restore the
     * JVM default.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        // Five categories cover each case the list filters on: c is inactive, d is a sticker and e
        // is a background. a has a German translation and b has only a French one.
        String json = "{\"category\": {"
                + "\"a\": {\"id\": \"a\", \"name\": \"animals\", \"path\": \"animals-dir\", \"thumb\": \"t.svg\", \"isactive\": 1, \"issticker\": false, \"isbackground\": false},"
                + "\"b\": {\"id\": \"b\", \"name\": \"birds\", \"path\": \"birds\", \"thumb\": \"t.svg\", \"isactive\": 1, \"issticker\": false, \"isbackground\": false},"
                + "\"c\": {\"id\": \"c\", \"name\": \"cars\", \"path\": \"cars\", \"thumb\": \"t.svg\", \"isactive\": 0, \"issticker\": false, \"isbackground\": false},"
                + "\"d\": {\"id\": \"d\", \"name\": \"dots\", \"path\": \"dots\", \"thumb\": \"t.svg\", \"isactive\": 1, \"issticker\": true, \"isbackground\": false},"
                + "\"e\": {\"id\": \"e\", \"name\": \"earth\", \"path\": \"earth\", \"thumb\": \"t.svg\", \"isactive\": 1, \"issticker\": false, \"isbackground\": true}},"
                + "\"translations\": {"
                + "\"a-de\": {\"categoryid\": \"a\", \"language\": \"de\", \"translated\": \"Tiere\"},"
                + "\"b-fr\": {\"categoryid\": \"b\", \"language\": \"fr\", \"translated\": \"Oiseaux\"}}}";
        File data = folder.newFile("database.json");
        Files.write(data.toPath(), json.getBytes(StandardCharsets.UTF_8));
        System.setProperty("coloring.database", data.getAbsolutePath());
        // With German as the default, a's translation "Tiere" is the one the list should pick. b
        // has no German entry, so the list is expected to fall back to its name "birds".
        Locale.setDefault(Locale.GERMAN);
    }

    @After
    public void tearDown() {
        System.clearProperty("coloring.database");
        Locale.setDefault(locale);
    }

    private static MainActivity open() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work that setup() left queued on the main looper, such as posted list updates, so
        // tests see the settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static RecyclerView themes(MainActivity activity) {
        RecyclerView list = (RecyclerView) activity.pagerAdapter.getPageListFragment().getView();
        // The list is given a size and laid out by hand so its rows exist as children; a 4000-high
        // area leaves room for every row.
        list.measure(1000, 4000);
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    /**
     * Reads by child index, which matches the adapter position only while the list is unscrolled,
     * as it is here.
     */
    private static String name(RecyclerView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.category_name)).getText().toString();
    }

    @Test
    public void showsThemesAndMyPagesTabs() {
        TabLayout tabs = open().findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Themes", ((TextView) tabs.getTabAt(0).getCustomView().findViewById(R.id.text)).getText().toString());
        assertEquals("My pages", ((TextView) tabs.getTabAt(1).getCustomView().findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void themesListHoldsActiveThemesInTheDeviceLanguage() {
        RecyclerView list = themes(open());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(name(list, i));
        }
        // Only a and b remain, in catalogue order; c, d and e are left out for being inactive, a
        // sticker and a background.
        assertEquals(List.of("Tiere", "birds"), names);
    }

    @Test
    public void tapOnCategoryOpensItsGrid() {
        MainActivity activity = open();
        // Child 0 is theme a, so the started intent must carry its id, its translated name and its
        // path.
        themes(activity).getChildAt(0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GridViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("a", started.getStringExtra("id"));
        assertEquals("Tiere", started.getStringExtra("name"));
        assertEquals("animals-dir", started.getStringExtra("path"));
    }

    @Test
    public void twoBackPressesExitOneDoesNot() {
        MainActivity activity = open();
        // One press alone must leave the activity running; only the second press in a row finishes
        // it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsClearCacheRunsAndToasts() throws Exception {
        MainActivity activity = open();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_setting));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the settings list is the clear-cache action.
        dialog.getListView().performItemClick(null, 0, 0);
        // The toast may arrive after work off the main looper. The loop polls up to 50 times, 100
        // ms apart, about 5 seconds in all, and idles the looper on each pass so a posted toast is
        // shown.
        for (int i = 0; i < 50 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast());
    }
}
