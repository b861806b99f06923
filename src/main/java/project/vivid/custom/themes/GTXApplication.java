/*
 * An Application subclass that publishes itself through static accessors, so other code can reach
 * the context, string resources, storage paths and shared preferences without passing a Context.
 * onCreate stores the instance and, unless DEBUG is set, installs ForceCloseHandler as the default
 * uncaught-exception handler. onTerminate clears the instance. The static helpers dereference the
 * instance, so they work only between those two calls.
 */
package project.vivid.custom.themes;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import project.vivid.custom.themes.utils.ForceCloseHandler;

public class GTXApplication extends Application {

    public static final String TAG = "SamThemeGalaxy";
    

    /**
     * Always assigned together with instance in setInstance, so this field and getContext() return
     * the same object.
     */
    public static Context context;
    public static boolean DEBUG = false;

    private static GTXApplication instance;
    private CustomThemes customThemes;
    private SharedPreferences sharedPreferences;

    @Override
    public void onCreate() {
        super.onCreate();
        setInstance(this);


        if (!DEBUG) {
            Thread.setDefaultUncaughtExceptionHandler(new ForceCloseHandler(this, null));
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        setInstance(null);
        System.gc();
    }

    public CustomThemes getCustomThemes() {
        return customThemes;
    }

    public void setCustomThemes(CustomThemes customThemes) {
        this.customThemes = customThemes;
    }

    private void setInstance(GTXApplication inst) {
        instance = inst;
        context = instance;
    }

    public static GTXApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    /**
     * Logging is off unless DEBUG is true, and null messages are skipped.
     */
    public static void writeLog(String msg) {
        if (DEBUG) {
            if (msg != null)
                Log.d(TAG, msg);
        }
    }

    public static String getStringForId(int id) {
        return getInstance().getString(id);
    }

    public static String getLocalFiles() {
        return getInstance().getFilesDir().getPath();
    }

    public static String getStoragePath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * Goes through the same lazy creation as getSharedPreferences, so the editor always targets
     * the one preferences file named after the package and opened in MODE_PRIVATE.
     */
    public static SharedPreferences.Editor getSharedPreferencesEditor() {
        if (getSharedPreferences() == null) {
            getInstance().sharedPreferences = getInstance().getSharedPreferences(getInstance().getPackageName(), MODE_PRIVATE);
        }
        return getInstance().sharedPreferences.edit();
    }

    /**
     * The preferences object is created on first use and then cached on the instance.
     */
    public static SharedPreferences getSharedPreferences() {
        if (getInstance().sharedPreferences == null) {
            getInstance().sharedPreferences = getInstance().getSharedPreferences(getInstance().getPackageName(), MODE_PRIVATE);
        }
        return getInstance().sharedPreferences;
    }
}
