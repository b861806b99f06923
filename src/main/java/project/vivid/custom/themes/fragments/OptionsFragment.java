/*
 * Builds an options screen of three check boxes backed by the private "tb" preferences. Each box
 * starts from its stored value. Toggling a box calls sendOption, which launches the engine action
 * with the key and new state, and stores that state only if the launch did not throw. The "kang"
 * box responds only when the stored "showkang" flag is true, and the "elmmode" box is always
 * hidden.
 */
package project.vivid.custom.themes.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import project.vivid.custom.themes.R;

public class OptionsFragment extends GxFragment {
	@Nullable
	@Override
	public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Editor and reader use the same "tb" file, so values saved by sendOption are read back
		// the next time the view is built.
		final SharedPreferences.Editor editor = getActivity().getSharedPreferences("tb", Context.MODE_PRIVATE).edit();
		final SharedPreferences sharedPreferences = getActivity().getSharedPreferences("tb", Context.MODE_PRIVATE);
		View view = inflater.inflate(R.layout.fragment_options, container, false);
		final CheckBox showToast = view.findViewById(R.id.showtoast);
		// Each box is restored before its listener is attached, so opening sends nothing again.
		showToast.setChecked(sharedPreferences.getBoolean("toast", false));
		showToast.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// After a successful send the comparison equals isChecked, so the box keeps its
				// new state; ticking it gives true == true, so setChecked(true) runs.
				showToast.setChecked(sendOption(editor, "toast", isChecked) == isChecked);
			}
		});
		final CheckBox kang = view.findViewById(R.id.kangpaid);
		kang.setChecked(sharedPreferences.getBoolean("kang", false));
		// Without this flag the stored value is still restored, but the box is removed from the
		// layout and gets no listener.
		if (sharedPreferences.getBoolean("showkang", false)) {
			kang.setVisibility(View.VISIBLE);
			kang.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					kang.setChecked(sendOption(editor, "kang", isChecked) == isChecked);
				}
			});
		} else
			kang.setVisibility(View.GONE);
		final CheckBox elm = view.findViewById(R.id.elmmode);
		elm.setChecked(sharedPreferences.getBoolean("elmmode", false));
		elm.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				elm.setChecked(sendOption(editor, "elmmode", isChecked) == isChecked);
			}
		});
		// Hidden regardless, yet still wired and restored above.
		elm.setVisibility(View.GONE);
		return view;
	}

	/**
	 * The launch comes before the write, so if startActivity throws (for example when no app
	 * handles the action), nothing is stored and false is returned after a toast.
	 */
	boolean sendOption(SharedPreferences.Editor editor, String key, boolean isChecked) {
		try {
			startActivity(new Intent("project.vivid.tb.ENGINE").putExtra(key, isChecked));
			editor.putBoolean(key, isChecked).apply();
			return true;
		} catch (Exception e) {
			Toast.makeText(getContext(), "Install Custom Themes Engine First", Toast.LENGTH_LONG).show();
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public int getID() {
		return 0;
	}

	@Override
	public void doTransition() {
	}
}
