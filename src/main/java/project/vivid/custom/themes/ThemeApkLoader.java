/*
 * An activity that installs a theme APK and then hands that APK's package name to a theme engine.
 * onCreate finds the APK either from a file-scheme VIEW intent or from a "package" extra holding a
 * path, and only the extra path is first checked for an assets/themes.json entry. installPackage
 * launches the system installer with a FileProvider URI. On success, onActivityResult reads the
 * package name from the archive and starts the project.vivid.tb.ENGINE action with it. apkFile is
 * the state shared by these steps, so it must be set before installPackage runs.
 */
package project.vivid.custom.themes;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static project.vivid.custom.themes.GTXApplication.writeLog;

public class ThemeApkLoader extends AppCompatActivity {
    private File apkFile;
    /**
     * Tags the installer request so onActivityResult can tell its result apart from others.
     */
    private final int INSTALL_REQUEST_CODE = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* check if REQUEST_INSTALL_PACKAGES permission is granted */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // finish() does not return from onCreate, so the intent is still parsed below;
            // installPackage checks the permission again and launches nothing without it.
            if (!getPackageManager().canRequestPackageInstalls()) {
                Toast.makeText(this, "Permission REQUEST_INSTALL_PACKAGES not granted." +
                        " To install themes, enable \"Allow from this source\"", Toast.LENGTH_LONG).show();
                Intent unknownSourceIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                unknownSourceIntent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(unknownSourceIntent);
                finish();
            }
        }

        try {
            Intent intent = getIntent();

            String action = intent.getAction();
            writeLog("AA" + action);
            if (action != null && action.compareTo(Intent.ACTION_VIEW) == 0) {
                String scheme = intent.getScheme();

                // Only the file scheme is handled here, and these files skip the themes.json
                // check. VIEW intents with any other scheme fall through without finishing.
                if (scheme != null && scheme.equals(ContentResolver.SCHEME_FILE)) {
                    apkFile = new File(intent.getData().getPath());
                    writeLog("APK FILE :: " + apkFile.getAbsolutePath());
                    installPackage();
                }
            } else {
                // Without a VIEW action, the APK path must arrive as a string extra named
                // "package"; if that extra is absent, the activity finishes at once.
                if (intent.getExtras() != null && intent.getExtras().containsKey("package")) {
                    apkFile = new File(intent.getExtras().getString("package"));
                    if (hasThemesJson(apkFile))
                        installPackage();
                    else {
                        Toast.makeText(this, "Loaded apk is not a theme", Toast.LENGTH_LONG).show();
                        finish();
                    }
                } else {
                    finish();
                }
            }
        } catch (Exception e) {
            // Any failure while handling the intent ends the activity, for example a null data URI
            // or a missing file reported by hasThemesJson.
            e.printStackTrace();
            finish();
        }

    }

    private void installPackage() {
        // Below Android O, or without install permission, nothing is launched and the activity
        // stays open.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (getPackageManager().canRequestPackageInstalls()) {
                Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);

                // The installer runs in another process, so the file is shared as a content URI
                // from the app's FileProvider (authority: package name plus ".provider") with a
                // read grant.
                Uri apkUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", apkFile);
                intent.setData(apkUri);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Asks the installer to report its outcome back to onActivityResult instead of
                // just closing.
                intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);


                startActivityForResult(intent, INSTALL_REQUEST_CODE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == INSTALL_REQUEST_CODE) {
            // Only a successful install starts the engine. A cancel or a failure just shows a
            // toast and leaves the activity open.
            if (resultCode == RESULT_OK) {
                Intent i = new Intent("project.vivid.tb.ENGINE");
                i.putExtra("patch_theme", getPackageName(this, apkFile.getAbsolutePath()));
                startActivity(i);
                finish();
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, "Installation Cancelled",
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Installation Failed", Toast.LENGTH_SHORT)
                        .show();
            }

        }
    }

    /**
     * Reads the package name from the APK archive at filePath through PackageManager, so it works
     * from the file itself; the application's source directories are pointed at that same path.
     */
    private String getPackageName(Context context, String filePath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(filePath, 0);
        info.applicationInfo.sourceDir = filePath;
        info.applicationInfo.publicSourceDir = filePath;
        return info.packageName;
    }


    /**
     * Walks the archive's zip entries in order and returns true at the first exact match of
     * "assets/themes.json". A missing file throws to the caller, while a zip read error is printed
     * and counts as no match.
     */
    private boolean hasThemesJson(File themeApk) throws FileNotFoundException {
        FileInputStream themeFile = new FileInputStream(themeApk);
        try (ZipInputStream themeStream = new ZipInputStream(themeFile)) {
            ZipEntry entry;
            while ((entry = themeStream.getNextEntry()) != null) {
                String filename = entry.getName();
                if (filename.equals("assets/themes.json")) {
                    themeStream.closeEntry();
                    return true;
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
