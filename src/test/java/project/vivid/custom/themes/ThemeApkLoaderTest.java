package project.vivid.custom.themes;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThemeApkLoaderTest {
    /**
     * An APK that the loader accepts as a theme.
     */
    private File theme;
    /**
     * A built resource bundle copied under an .apk name, a valid package that is not a theme.
     */
    private File plain;

    private File copy(String from, String to) throws Exception {
        File file = new File(GTXApplication.getStoragePath(), to);
        // REPLACE_EXISTING is needed because the storage folder survives between tests.
        Files.copy(new File(from).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    @Before
    public void setUp() throws Exception {
        // One storage folder for all tests: FileProvider keeps the first root it reads.
        File storage = new File("target/storage").getAbsoluteFile();
        storage.mkdirs();
        // Both APKs are copied under this directory, so GTXApplication.getStoragePath() resolves
        // inside the build folder.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        theme = copy("target/theme.apk", "theme.apk");
        plain = copy("target/resources.ap_", "plain.apk");
    }

    private ThemeApkLoader load(Intent intent, boolean canInstall) {
        // Sets whether the app may request package installs, which decides between the installer
        // and the unknown-sources settings.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(canInstall);
        intent.setClass(RuntimeEnvironment.getApplication(), ThemeApkLoader.class);
        // Only create() runs, so everything asserted happens inside the loader's onCreate.
        return Robolectric.buildActivity(ThemeApkLoader.class, intent).create().get();
    }

    private ThemeApkLoader loadTheme() {
        return load(new Intent().putExtra("package", theme.getPath()), true);
    }

    private ShadowActivity.IntentForResult assertInstallerOpened(ThemeApkLoader loader) {
        ShadowActivity.IntentForResult started = shadowOf(loader).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, started.intent.getAction());
        // The APK goes out as a content URI from the app's FileProvider, not as a file URI.
        assertEquals("content", started.intent.getData().getScheme());
        assertEquals("project.vivid.custom.themes.provider", started.intent.getData().getAuthority());
        // The flags must equal exactly read-permission granting, with no other flag set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, started.intent.getFlags());
        // EXTRA_RETURN_RESULT makes the installer report success or failure back to the loader's
        // onActivityResult.
        assertTrue(started.intent.getBooleanExtra(Intent.EXTRA_RETURN_RESULT, false));
        return started;
    }

    @Test
    public void themeByPathGoesToInstaller() {
        assertInstallerOpened(loadTheme());
    }

    @Test
    public void otherApkOrNoExtrasCloses() {
        ThemeApkLoader loader = load(new Intent().putExtra("package", plain.getPath()), true);
        assertEquals("Loaded apk is not a theme", ShadowToast.getTextOfLatestToast());
        assertTrue(loader.isFinishing());
        // With no extras and no data there is nothing to load, so the loader just closes.
        assertTrue(load(new Intent(), true).isFinishing());
    }

    @Test
    public void apkOpenedFromFileGoesToInstaller() throws Exception {
        // Files opened through ACTION_VIEW skip the theme check, so even the non-theme APK reaches
        // the installer.
        assertInstallerOpened(load(new Intent(Intent.ACTION_VIEW, Uri.fromFile(plain)), true));
        File spaced = copy("target/theme.apk", "my theme.apk");
        Intent install = assertInstallerOpened(load(new Intent(Intent.ACTION_VIEW, Uri.fromFile(spaced)), true)).intent;
        // A file name containing a space must come out of the content URI unchanged as its last
        // segment.
        assertEquals(spaced.getName(), install.getData().getLastPathSegment());
    }

    @Test
    public void installerResultPatchesThemeOrTellsWhy() {
        ThemeApkLoader loader = loadTheme();
        Intent install = assertInstallerOpened(loader).intent;
        // On RESULT_OK the loader asks the engine to patch the installed theme by package name,
        // then closes.
        shadowOf(loader).receiveResult(install, Activity.RESULT_OK, null);
        Intent patch = shadowOf(loader).getNextStartedActivity();
        assertEquals("project.vivid.tb.ENGINE", patch.getAction());
        assertEquals("project.vivid.sample.theme", patch.getStringExtra("patch_theme"));
        assertTrue(loader.isFinishing());

        loader = loadTheme();
        shadowOf(loader).receiveResult(assertInstallerOpened(loader).intent, Activity.RESULT_CANCELED, null);
        assertEquals("Installation Cancelled", ShadowToast.getTextOfLatestToast());

        loader = loadTheme();
        // Any result other than OK or CANCELED, such as RESULT_FIRST_USER, is reported as a failed
        // install.
        shadowOf(loader).receiveResult(assertInstallerOpened(loader).intent, Activity.RESULT_FIRST_USER, null);
        assertEquals("Installation Failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutInstallPermissionOpensUnknownSourcesSettings() {
        ThemeApkLoader loader = load(new Intent(Intent.ACTION_VIEW, Uri.fromFile(theme)), false);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Allow from this source"));
        Intent settings = shadowOf(loader).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:project.vivid.custom.themes", settings.getDataString());
        // Only the settings screen is opened; the installer is never started without permission.
        assertNull(shadowOf(loader).getNextStartedActivity());
        assertTrue(loader.isFinishing());
    }
}
