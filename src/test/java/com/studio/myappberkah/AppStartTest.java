/*
 * Robolectric tests of application start-up and small views: the stored analytics opt-out, the
 * About screen, AspectRatioImageView sizing, DetachingRecyclerView and the Glide module lookup in
 * the manifest. Each test builds its own activity; AnalyticsManager is static, so the About test
 * sets its state explicitly before checking the notice.
 */
package com.studio.myappberkah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartAppliesTheStoredAnalyticsChoice() {
        AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();
        // With nothing stored yet, analytics starts enabled.
        assertTrue("not opted out by default", AnalyticsManager.isEnabled());

        // commit writes synchronously, so the second onCreate below reads the opt-out.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(AppInitializer.PREF_ANALYTICS_OPT_OUT, true).commit();
        // onCreate is called a second time by hand to make the application apply the stored
        // choice.
        app.onCreate();
        assertFalse(AnalyticsManager.isEnabled());
    }

    @Test
    public void aboutScreenShowsTheAppsDetailsAndUpFinishesIt() {
        // Enables analytics first so the notice check does not depend on what another test left in
        // the static state.
        AnalyticsManager.enable(RuntimeEnvironment.getApplication());
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();

        assertEquals("About My App Berkah", about.getSupportActionBar().getTitle().toString());
        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Developed by Example Developer", text(about, R.id.app_developer));
        assertEquals("Build 5.1.1/457", text(about, R.id.build_version));
        assertEquals("Copyright © 2018", text(about, R.id.copyright));
        // With analytics on, the notice is shown, and the builder-branding views and the custom
        // text stay hidden.
        assertEquals(View.VISIBLE, about.findViewById(R.id.analytics_notice).getVisibility());
        for (int id : new int[] {R.id.about_andromo, R.id.andromo_logo, R.id.andromo_banner, R.id.custom_text}) {
            assertEquals(View.GONE, about.findViewById(id).getVisibility());
        }

        // Selecting the Up item with the home id finishes the screen.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());

        AnalyticsManager.disable();
        about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        // A screen opened after disabling hides the notice, so the check is made when the screen
        // is created.
        assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aspectRatioImageViewSizesFromItsXmlAttributes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A 100x50 drawable in exactly 300x300.
        assertSize(measure(activity, "width", null, null, null), 300, 150);
        assertSize(measure(activity, "height", null, null, null), 600, 300);
        assertSize(measure(activity, "width|height", null, null, null), 300, 150);
        // The height follows half of the ancestor's 200 wide layout size.
        assertSize(measure(activity, "width", "0.5", "0.5", "@android:id/content"), 300, 50);
        // No ancestor carries the id, so nothing caps the size.
        assertSize(measure(activity, "width", "0.5", "0.5", "@android:id/list"), 300, 150);
    }

    private static AspectRatioImageView measure(Activity activity, String adjust, String widthRatio, String heightRatio,
            String parentView) {
        // The ratio and parent attributes are added only when a ratio is given; the tests give
        // both ratios together.
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.heightRatio, heightRatio)
                    .addAttribute(R.attr.parentView, parentView);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Gives the content view 200x200 layout params, which the "@android:id/content" case reads
        // as its ancestor's size.
        content.setLayoutParams(new FrameLayout.LayoutParams(200, 200));
        content.removeAllViews();
        content.addView(view);
        // Both dimensions are measured EXACTLY 300, so every case starts from the same proposed
        // size.
        int spec = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        return view;
    }

    private static void assertSize(View view, int width, int height) {
        assertEquals(width, view.getMeasuredWidth());
        assertEquals(height, view.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        DetachingRecyclerView list = new DetachingRecyclerView(controller.get());
        list.setLayoutManager(new LinearLayoutManager(controller.get()));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        controller.get().setContentView(list);
        // Replacing the content view detaches the list from the window, which is when it is
        // expected to drop its adapter.
        controller.get().setContentView(new View(controller.get()));
        assertEquals(null, list.getAdapter());
    }

    @Test
    public void glideFindsTheConfigurationInTheManifest() {
        // ManifestParser returns one module for each GlideModule entry in the manifest, so there
        // must be exactly one, and it must be GlideConfiguration.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }
}
