package com.studio.myappberkah;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The override of onCreatePreferences() has an empty body.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }
}
