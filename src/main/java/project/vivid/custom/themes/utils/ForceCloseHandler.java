/*
 * Restarts the app after an uncaught exception by scheduling its launch activity through
 * AlarmManager 100 ms ahead, finishing the given activity if there is one, and ending the process
 * with status 2. Crashes are counted in shared preferences under "unexpected_crash". Once the
 * stored count reaches 7, the app's user data is cleared instead of the count being raised.
 */
package project.vivid.custom.themes.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import project.vivid.custom.themes.GTXApplication;

public class ForceCloseHandler implements Thread.UncaughtExceptionHandler {
    GTXApplication themeGalaxyApplicationInstance;
    Activity activity;

    public ForceCloseHandler(GTXApplication themeGalaxyApplicationInstance, Activity activity) {
        this.themeGalaxyApplicationInstance = themeGalaxyApplicationInstance;
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // NEW_TASK is needed because the activity is started from outside an activity context,
        // through the pending intent.
        final Intent intent = GTXApplication.getContext().getPackageManager().getLaunchIntentForPackage(GTXApplication.getContext().getPackageName()).setPackage(null).setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
        final PendingIntent pendingIntent = PendingIntent.getActivity(GTXApplication.getInstance().getBaseContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
        final AlarmManager mgr = (AlarmManager) GTXApplication.getInstance().getBaseContext().getSystemService(Context.ALARM_SERVICE);

        // With no stored value the count reads 1 and 2 is written; on the seventh crash the value
        // read is 7 and the data is wiped.
        int unexpectedCrashes = GTXApplication.getSharedPreferences().getInt("unexpected_crash", 1);

        if (unexpectedCrashes >= 7) {
            ((ActivityManager) themeGalaxyApplicationInstance.getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData();
        } else {
            // commit writes synchronously, so the new count is saved before System.exit ends the
            // process.
            GTXApplication.getSharedPreferencesEditor().putInt("unexpected_crash", unexpectedCrashes + 1).commit();
        }

        // The alarm is registered before the exit, so the system still holds the pending intent
        // and fires it after this process is gone.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
        if (activity != null) {
            activity.finish();
        }

        System.exit(2);

    }
}
