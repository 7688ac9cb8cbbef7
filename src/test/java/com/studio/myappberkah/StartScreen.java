/*
 * Opens each launcher activity of the app as a device's launcher would and prints a text picture
 * of the screen. start queries the package manager for MAIN/LAUNCHER activities and runs each one
 * through its lifecycle. It then drains the services that screen started, running every
 * IntentService's work by hand and idling the main looper after each one. describe walks the
 * window's view tree with walk, and collect flattens each list row into its visible texts and
 * image names.
 */
package com.studio.myappberkah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: `mvn -q test -Dtest=StartScreen` opens every MAIN/LAUNCHER activity of the
 * manifest in Robolectric, as a device would from its launcher, and prints what each screen shows.
 * The system's part in the services a screen binds is played by Robolectric's real binding.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The property stays set only for this loop; the finally block clears it even when a
        // screen fails, so later tests in the same JVM don't see it.
        System.setProperty("robolectric.bindRealServices", "true");
        try {
            // setPackage keeps the query to this app's own activities, and each match is launched
            // with the flags a launcher adds.
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
                Intent launch = new Intent(main).setClassName(app, info.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // setup runs the activity through create, start, resume and becoming visible, so
                // its views exist before they are read.
                Activity screen = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch)
                        .setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                // The system runs the jobs the screen starts, such as its playlist manager's.
                for (Intent job = shadowOf(app).getNextStartedService(); job != null; job = shadowOf(app).getNextStartedService()) {
                    Class<?> cls = Class.forName(job.getComponent().getClassName());
                    // Services that aren't IntentServices are popped and skipped, so their work
                    // never runs here.
                    if (IntentService.class.isAssignableFrom(cls)) {
                        IntentService service = Robolectric.buildService(cls.asSubclass(IntentService.class), job).create().get();
                        // Reflection is used because the class is known only at run time and
                        // onHandleIntent is protected. The call returns once the work is done.
                        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, job));
                    }
                    shadowOf(Looper.getMainLooper()).idle();
                }
                System.out.println(describe(screen));
            }
        } finally {
            System.clearProperty("robolectric.bindRealServices");
        }
    }

    static String describe(Activity screen) {
        List<String> lines = new ArrayList<>();
        lines.add("== " + screen.getClass().getSimpleName() + " ==");
        lines.add("Title: " + screen.getTitle());
        walk(screen.getWindow().getDecorView(), lines);
        return String.join("\n", lines);
    }

    /**
     * Branches are tried in order and the first match ends the visit. A Toolbar, RecyclerView or
     * SeekBar gives one line and its children are never walked, and an ImageView without a content
     * description gives nothing. A hidden group is still walked.
     */
    private static void walk(View view, List<String> lines) {
        String state = view.getVisibility() == View.VISIBLE ? "" : " (hidden)";
        if (view instanceof Toolbar) {
            Menu menu = ((Toolbar) view).getMenu();
            List<String> items = new ArrayList<>();
            for (int i = 0; i < menu.size(); i++) {
                items.add(String.valueOf(menu.getItem(i).getTitle()));
            }
            lines.add("Menu: " + String.join(", ", items));
        } else if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            // Rows counts the adapter's items, but only rows attached as children are listed: 40
            // tracks with 8 laid out print "Rows: 40" and entries 1 to 8.
            lines.add("Rows: " + (list.getAdapter() != null ? list.getAdapter().getItemCount() : 0));
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                collect(list.getChildAt(i), texts);
                lines.add("  " + (i + 1) + ". " + String.join(" | ", texts));
            }
        } else if (view instanceof SeekBar) {
            SeekBar bar = (SeekBar) view;
            lines.add("Seek bar: " + bar.getProgress() + "/" + bar.getMax() + (bar.isEnabled() ? "" : " (disabled)") + state);
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            lines.add("Button " + view.getContentDescription() + (view.isEnabled() ? "" : " (disabled)") + state);
        } else if (view instanceof TextView) {
            lines.add("Text: \"" + ((TextView) view).getText() + "\"" + state);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                walk(((ViewGroup) view).getChildAt(i), lines);
            }
        }
    }

    private static void collect(View view, List<String> texts) {
        // Only leaves check visibility, so a hidden group is still descended into.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ImageView && view.getVisibility() == View.VISIBLE) {
            // Names the image by the resource it was loaded from. This needs every visible image
            // in a row to hold a drawable loaded from a resource id.
            texts.add("[" + view.getResources().getResourceEntryName(shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId()) + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
