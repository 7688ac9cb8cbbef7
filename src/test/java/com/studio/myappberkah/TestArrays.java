/*
 * Lets tests give fixed track arrays to code that looks them up by id. context wraps a base
 * context with a Resources subclass that answers the four ids from the given arrays and passes
 * every other lookup to the real resources. attach swaps a created service's base context for that
 * wrapper.
 */
package com.studio.myappberkah;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: string arrays under made-up resource ids, for code that reads the four track
 * arrays by id (the real arrays belong to the screens, and a feed's URL needs the test server's
 * port).
 */
final class TestArrays {
    static final int FILES = 0x7f7f0001;
    static final int TITLES = 0x7f7f0002;
    static final int DESCRIPTIONS = 0x7f7f0003;
    static final int TYPES = 0x7f7f0004;

    private TestArrays() {
    }

    /** A context whose resources answer the four ids with the given arrays. */
    static Context context(Context base, final String[] files, final String[] titles, final String[] descriptions,
            final String[] types) {
        Resources real = base.getResources();
        // Built on the base resources' assets, metrics and configuration, so strings, drawables
        // and other arrays resolve as they would without the wrapper.
        final Resources res = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                switch (id) {
                    case FILES: return files;
                    case TITLES: return titles;
                    case DESCRIPTIONS: return descriptions;
                    case TYPES: return types;
                    default: return super.getStringArray(id);
                }
            }
        };
        return new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return res;
            }
        };
    }

    /** Makes a created service read its resources through the given context. */
    static void attach(ContextWrapper service, Context context) {
        // Must run after the service is created: attachBaseContext refuses to set mBase twice, so
        // wrapping before creation would make creation fail.
        ReflectionHelpers.setField(ContextWrapper.class, service, "mBase", context);
    }
}
