/*
 * Abstract fragment base whose subclasses must supply an integer ID and a transition action.
 */
package project.vivid.custom.themes.fragments;

import android.support.v4.app.Fragment;

/**
 * The app's base fragment.
 */
public abstract class GxFragment extends Fragment {
    public abstract int getID();

    public abstract void doTransition();
}
