/*
 * Tests the default crash handler with a security manager that turns System.exit into an exception
 * carrying the exit status. One crash bumps the "unexpected_crash" counter, schedules an alarm
 * whose pending intent relaunches CustomThemes, and exits with status 2 while keeping the app's
 * data. When the stored counter is already 7, a handler built with the application and activity
 * clears the app's user data and finishes the activity before exiting.
 */
package project.vivid.custom.themes;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.security.Permission;

import project.vivid.custom.themes.utils.ForceCloseHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForceCloseHandlerTest {
    private CustomThemes activity;

    /** Keeps the handler's System.exit from ending the test JVM. */
    private static class NoExit extends SecurityManager {
        /**
         * Every other permission is allowed, so only the exit call is intercepted.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            // The status goes into the message so crash() can assert the handler exited with code
            // 2.
            throw new SecurityException("exit " + status);
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(CustomThemes.class);
        System.setSecurityManager(new NoExit());
    }

    @After
    public void tearDown() {
        // Removing the manager lets later tests and the test runner exit normally.
        System.setSecurityManager(null);
    }

    private void crash(Thread.UncaughtExceptionHandler handler) {
        try {
            handler.uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
            // Reached only if the handler returns without calling System.exit.
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 2", e.getMessage());
        }
    }

    private ActivityManager activityManager() {
        return (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
    }

    @Test
    public void crashCountsAndSchedulesRelaunch() {
        crash(Thread.getDefaultUncaughtExceptionHandler());
        // The counter lives in the app's default shared preferences, read through the same helper
        // the handler's class uses.
        assertEquals(2, GTXApplication.getSharedPreferences().getInt("unexpected_crash", 0));
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        Intent relaunch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(CustomThemes.class.getName(), relaunch.getComponent().getClassName());
        // Below the threshold the crash must not wipe user data.
        assertFalse(shadowOf(activityManager()).isApplicationUserDataCleared());
    }

    @Test
    public void seventhCrashClearsAppDataAndFinishesActivity() {
        // The counter is preset to 7 so the next crash takes the data-clearing branch.
        GTXApplication.getSharedPreferencesEditor().putInt("unexpected_crash", 7).commit();
        crash(new ForceCloseHandler(GTXApplication.getInstance(), activity));
        assertTrue(shadowOf(activityManager()).isApplicationUserDataCleared());
        assertTrue(activity.isFinishing());
    }
}
