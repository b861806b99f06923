/*
 * Robolectric tests of the main screen, run through a full activity start. They check that startup
 * registers the activity and a ForceCloseHandler with GTXApplication, and that the app's static
 * helpers work. Ticking an option box sends an ENGINE broadcast-style activity intent carrying the
 * option and stores it in the "tb" preferences. If no engine can receive that intent, the box
 * unticks and a toast is shown. A stored "showkang" flag reveals the kang box, and stored states
 * are restored on opening without being re-sent.
 */
package project.vivid.custom.themes;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import project.vivid.custom.themes.utils.ForceCloseHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomThemesTest {

    /**
     * The "tb" preference file that the option boxes write to, read directly to see what the
     * screen stored.
     */
    private SharedPreferences tb() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("tb", 0);
    }

    /**
     * setupActivity drives create, start and resume, so the fragment's views exist before the
     * tests look them up.
     */
    private CustomThemes start() {
        return Robolectric.setupActivity(CustomThemes.class);
    }

    @Test
    public void startRegistersMainScreenAndCrashHandler() {
        CustomThemes activity = start();
        GTXApplication app = (GTXApplication) activity.getApplication();
        assertSame(app, GTXApplication.getInstance());
        assertSame(activity, app.getCustomThemes());
        // The crash handler is installed as part of starting the app, not by the test.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ForceCloseHandler);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.showtoast).getVisibility());
        // The kang and elmmode boxes start hidden when no flag is stored.
        assertEquals(View.GONE, activity.findViewById(R.id.kangpaid).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.elmmode).getVisibility());
    }

    @Test
    public void helpersServeTheApp() {
        GTXApplication app = (GTXApplication) start().getApplication();
        assertEquals("Custom Themes", GTXApplication.getStringForId(R.string.app_name));
        assertEquals(app.getFilesDir().getPath(), GTXApplication.getLocalFiles());
        assertEquals(Environment.getExternalStorageDirectory().getPath(), GTXApplication.getStoragePath());
        GTXApplication.getSharedPreferencesEditor().putInt("n", 3).commit();
        // The shared editor writes to the preferences named after the package in mode 0, so a
        // value committed there is visible to the app.
        assertEquals(3, app.getSharedPreferences(app.getPackageName(), 0).getInt("n", 0));
    }

    @Test
    public void tickingSendsOptionToEngineAndStoresIt() {
        CustomThemes activity = start();
        ((CheckBox) activity.findViewById(R.id.showtoast)).setChecked(true);
        // Robolectric records the started intent instead of delivering it, so the test can inspect
        // its action and extras.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("project.vivid.tb.ENGINE", sent.getAction());
        assertTrue(sent.getBooleanExtra("toast", false));
        assertTrue(tb().getBoolean("toast", false));
    }

    @Test
    public void withoutEngineTheBoxGoesBackAndNothingIsStored() {
        CustomThemes activity = start();
        // checkActivities(true) makes startActivity throw when nothing resolves the intent, which
        // stands for a missing engine.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        CheckBox toast = activity.findViewById(R.id.showtoast);
        toast.setChecked(true);
        // A failed send must undo the tick so the box never shows a state the engine did not
        // receive.
        assertFalse(toast.isChecked());
        assertEquals("Install Custom Themes Engine First", ShadowToast.getTextOfLatestToast());
        assertFalse(tb().contains("toast"));
    }

    @Test
    public void kangBoxIsShownAndWiredWhenShowkangIsStored() {
        // Stored before start because the kang box's visibility is decided when the screen is
        // built.
        tb().edit().putBoolean("showkang", true).commit();
        CustomThemes activity = start();
        CheckBox kang = activity.findViewById(R.id.kangpaid);
        assertEquals(View.VISIBLE, kang.getVisibility());
        kang.setChecked(true);
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("kang", false));
        assertTrue(tb().getBoolean("kang", false));
    }

    @Test
    public void openingRestoresStoredStatesWithoutSendingThem() {
        tb().edit().putBoolean("toast", true).putBoolean("kang", true).putBoolean("elmmode", true).commit();
        CustomThemes activity = start();
        assertTrue(((CheckBox) activity.findViewById(R.id.showtoast)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.kangpaid)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.elmmode)).isChecked());
        // Restoring the boxes from preferences must not count as a user tick, so no intent is
        // started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
