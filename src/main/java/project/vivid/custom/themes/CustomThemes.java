/*
 * Main screen activity: on creation it registers itself with the GTXApplication singleton, then
 * shows an OptionsFragment as the whole content view, but only on a fresh start.
 */
package project.vivid.custom.themes;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import project.vivid.custom.themes.fragments.OptionsFragment;

/**
 * The app's main screen: registers itself with the application and shows the engine options.
 */
public class CustomThemes extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GTXApplication.getInstance().setCustomThemes(this);

        // After recreation the fragment manager already restores the old fragment, so replacing it
        // here would throw away its restored state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new OptionsFragment()).commit();
        }
    }
}
