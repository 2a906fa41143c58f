/*
 * Robolectric tests for MainActivity's server picker. Each test launches the activity and builds
 * the picker dialogs by calling private methods through reflection. It then clicks dialog buttons
 * and checks the results through the activity's private fields, its SharedPreferences and the web
 * view. The preferences hold SERVER_LIST, a JSON array of entries, and LAST_SELECTED, a spinner
 * index. The check on the web view is the last URL loaded into the Cordova web view.
 */
package ellevex.android.rivalo_livescore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Parameter string the expected URLs end with; the expected entry URLs join it with "/?", "?"
     * or "&" depending on the entry.
     */
    private static final String QUERY = "min=false&livescore=1&nativAppOs=android#sports/livescore";

    @Test
    public void startLoadsTheLivescorePage() throws Exception {
        // Launching alone, without opening the picker, is expected to load the default host with
        // "/?" before the query.
        MainActivity activity = launch();

        assertEquals("https://m.sportsbook.example/?" + QUERY, lastLoadedUrl(activity));
    }

    @Test
    public void selectServerLoadsTheCompletedUrlAndStoresThePosition() throws Exception {
        MainActivity activity = launch();
        openPicker(activity);
        AlertDialog dialog = field(activity, "serverSelectDialog");
        Spinner spinner = field(activity, "serverSelectSpinner");
        assertTrue(dialog.isShowing());
        assertEquals(Arrays.asList("test5.sportsbook.example", "m.sportsbook.example"), items(spinner));
        assertEquals(0, spinner.getSelectedItemPosition());

        spinner.setSelection(1);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://m.sportsbook.example?" + QUERY, lastLoadedUrl(activity));
        assertEquals("loading: https://m.sportsbook.example?" + QUERY, ShadowToast.getTextOfLatestToast());
        assertEquals(1, prefs(activity).getInt("LAST_SELECTED", -1));

        prefs(activity).edit().putString("SERVER_LIST",
                "[\"http://a.example/?lang=de\", \"https://b.example/?livescore=1&nativAppOs=android\"]").commit();
        // Rebuilding rereads the stored list; LAST_SELECTED is still 1, so OK picks the b entry,
        // which already carries livescore=1 and is loaded unchanged.
        openPicker(activity);
        dialog = field(activity, "serverSelectDialog");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://b.example/?livescore=1&nativAppOs=android", lastLoadedUrl(activity));

        // The OK click closed the dialog, so it is shown again before choosing index 0.
        dialog.show();
        ((Spinner) field(activity, "serverSelectSpinner")).setSelection(0);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("http://a.example/?lang=de&" + QUERY, lastLoadedUrl(activity));
        assertEquals(0, prefs(activity).getInt("LAST_SELECTED", -1));
    }

    @Test
    public void addNewServerStoresTheTrimmedEntryAndSelectsIt() throws Exception {
        MainActivity activity = launch();
        openPicker(activity);
        AlertDialog selectDialog = field(activity, "serverSelectDialog");
        AlertDialog newServerDialog = field(activity, "newServerDialog");
        Spinner spinner = field(activity, "serverSelectSpinner");

        // The neutral button opens the add-server dialog on top of the picker.
        press(selectDialog, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(newServerDialog.isShowing());
        ((EditText) field(activity, "serverSelectInput")).setText("  new.example  ");
        // Okay stores the trimmed text at the end of the list, selects it at index 2 and returns
        // to the picker.
        press(newServerDialog, AlertDialog.BUTTON_POSITIVE);
        String stored = "[\"test5.sportsbook.example\",\"m.sportsbook.example\",\"new.example\"]";
        assertEquals(stored, prefs(activity).getString("SERVER_LIST", null));
        assertEquals(Arrays.asList("test5.sportsbook.example", "m.sportsbook.example", "new.example"), items(spinner));
        assertEquals(2, spinner.getSelectedItemPosition());
        assertFalse(newServerDialog.isShowing());
        assertTrue(selectDialog.isShowing());

        press(selectDialog, AlertDialog.BUTTON_NEUTRAL);
        ((EditText) field(activity, "serverSelectInput")).setText("other.example");
        // Cancel must leave both the stored JSON and the spinner's three entries untouched.
        press(newServerDialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(stored, prefs(activity).getString("SERVER_LIST", null));
        assertEquals(3, spinner.getCount());
        assertTrue(selectDialog.isShowing());
    }

    @Test
    public void removeServerDropsTheSelectedEntryAndKeepsTheDialogOpen() throws Exception {
        MainActivity activity = launch();
        openPicker(activity);
        AlertDialog dialog = field(activity, "serverSelectDialog");
        Spinner spinner = field(activity, "serverSelectSpinner");

        // The negative button removes the selected entry, here index 0, without closing the
        // picker.
        press(dialog, AlertDialog.BUTTON_NEGATIVE);

        assertEquals(Arrays.asList("m.sportsbook.example"), items(spinner));
        assertEquals("[\"m.sportsbook.example\"]", prefs(activity).getString("SERVER_LIST", null));
        assertTrue(dialog.isShowing());

        // a server listed twice loses one copy; Okay on the emptied list loads nothing
        prefs(activity).edit().putString("SERVER_LIST", "[\"a.example\",\"a.example\"]").commit();
        openPicker(activity);
        dialog = field(activity, "serverSelectDialog");
        spinner = field(activity, "serverSelectSpinner");
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("a.example"), items(spinner));
        assertEquals("[\"a.example\"]", prefs(activity).getString("SERVER_LIST", null));
        // A second removal empties the list, so the following Okay has nothing to load and the
        // startup URL stays the last one.
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://m.sportsbook.example/?" + QUERY, lastLoadedUrl(activity));
    }

    @Test
    public void restoreShowsTheStoredListAtTheStoredPosition() throws Exception {
        MainActivity activity = launch();
        prefs(activity).edit().putString("SERVER_LIST", "[\"a.example\",\"b.example\",\"c.example\"]")
                .putInt("LAST_SELECTED", 2).commit();
        openPicker(activity);
        Spinner spinner = field(activity, "serverSelectSpinner");
        assertEquals(Arrays.asList("a.example", "b.example", "c.example"), items(spinner));
        assertEquals(2, spinner.getSelectedItemPosition());

        // A truncated JSON array is expected to give an empty spinner rather than fail while
        // opening the picker.
        prefs(activity).edit().putString("SERVER_LIST", "[\"a.example\"").commit();
        openPicker(activity);
        assertEquals(0, ((Spinner) field(activity, "serverSelectSpinner")).getCount());
    }

    private static MainActivity launch() {
        // setup() runs the activity through its lifecycle; idle() then runs anything it posted to
        // the main looper.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Builds the test build's dialogs in the order that onCreate's test branch does. */
    private static void openPicker(MainActivity activity) throws Exception {
        // Each call rebuilds the dialogs and spinner, so tests fetch those fields again after
        // every openPicker.
        for (String name : new String[] {"loadServerList", "initNewServerDialog", "initServerSelectDialog"}) {
            Method method = MainActivity.class.getDeclaredMethod(name);
            method.setAccessible(true);
            method.invoke(activity);
        }
        idle();
    }

    private static void press(AlertDialog dialog, int button) {
        // performClick runs the button's listener; idling afterwards runs any work the listener
        // posted before the test asserts.
        dialog.getButton(button).performClick();
        idle();
    }

    private static void idle() {
        // Runs all tasks queued on the paused main looper so dialog and load effects are visible.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // Searches the class and then each superclass, so inherited private fields such as appView
        // are found too.
        Class<?> type = owner.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                // Past the top of the hierarchy the last NoSuchFieldException is rethrown.
                if (type == null) throw e;
            }
        }
    }

    private static String lastLoadedUrl(MainActivity activity) throws Exception {
        CordovaWebView appView = field(activity, "appView");
        // The shadow records the URL of the most recent load on the underlying WebView.
        return shadowOf((WebView) appView.getView()).getLastLoadedUrl();
    }

    private static SharedPreferences prefs(MainActivity activity) {
        // Same activity-private store the activity reads and writes, so tests can seed or inspect
        // SERVER_LIST and LAST_SELECTED.
        return activity.getPreferences(Context.MODE_PRIVATE);
    }

    private static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        // Copies the adapter's entries in spinner order for list comparison.
        for (int i = 0; i < spinner.getCount(); i++) items.add((String) spinner.getItemAtPosition(i));
        return items;
    }
}
