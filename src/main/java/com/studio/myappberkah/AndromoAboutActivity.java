package com.studio.myappberkah;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

    // Widgets
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);

        // setSupportActionBar must run before getSupportActionBar below. If the toolbar is
        // missing, getSupportActionBar returns whatever the theme supplies, possibly null, which
        // the next check covers.
        this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        if (this.toolbar != null) {
            this.setSupportActionBar(this.toolbar);
        } else {
            Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
        }

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            // Setup action bar.
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            // The about title format string takes the app name as its single argument.
            actionBar.setTitle(this.getString(R.string.about_dialog_title, this.getString(R.string.app_name)));
        }

        TextView textView;
        textView = (TextView)this.findViewById(R.id.app_version);
        if (textView != null) {
            // The version format string is parsed with Html.fromHtml, so it may carry markup. The
            // version name comes from AppVersion for this context.
            textView.setText(Html.fromHtml(this.getString(R.string.about_dialog_app_version, AppVersion.getVersionName(this))));
        }

        textView = (TextView)this.findViewById(R.id.app_developer);
        if (textView != null) {
            // The developer name is wrapped in bold tags before formatting, so it renders bold
            // after Html.fromHtml. The view is then shown explicitly.
            textView.setText(Html.fromHtml(this.getString(R.string.about_dialog_developed_by, "<b>" + "Example Developer" + "</b>")));
            textView.setVisibility(View.VISIBLE);
        }

        textView = (TextView)this.findViewById(R.id.build_version);
        if (textView != null) {
            // Build text is set as plain text, not parsed as HTML. Its two parts are joined with a
            // slash.
            textView.setText(this.getString(R.string.about_dialog_build_version, "5.1.1" + "/" + "457"));
        }

        textView = (TextView)this.findViewById(R.id.copyright);
        if (textView != null) {
            textView.setText(this.getString(R.string.about_dialog_copyright, "2018"));
        }

        View view;
        view = this.findViewById(R.id.analytics_notice);
        if (view != null) {
            // The notice follows AnalyticsManager's current state, which
            // AndromoApplication.configureTracking turns on or off.
            view.setVisibility(AnalyticsManager.isEnabled() ? View.VISIBLE : View.GONE);
        }

        view = this.findViewById(R.id.about_separator);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }

        // The separator above is forced visible, while this section, the two branding views and
        // the custom text below are all hidden.
        view = this.findViewById(R.id.about_andromo);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        view = this.findViewById(R.id.andromo_logo);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        view = this.findViewById(R.id.andromo_banner);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        textView = (TextView)this.findViewById(R.id.custom_text);
        if (textView != null) {
            textView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            // Finishing closes the screen. The item is still passed to the superclass, and its
            // result is returned.
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        new StringBuilder("About ").append(this.getString(R.string.app_name));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
