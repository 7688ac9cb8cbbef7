package com.studio.myappberkah;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The override of a() has an empty body.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void a() {

    }
}
