/*
 * Base activity for the app's screens. It wraps the context for ViewPump, caches the application
 * object and the default shared preferences for subclasses, and offers a snackbar helper. It also
 * offers a full-screen progress overlay: the show methods build the overlay at most once, and it
 * stays until hideProgress removes it.
 */
package com.vallelia.cabhiredriver;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class CabHireDriverActivity extends AppCompatActivity {

    protected CabHireDriver app;
    protected SharedPreferences preferences;
    private View progressView;


    /**
     * Inflates the progressbar layout into a centered RelativeLayout and adds it over the window's
     * root view at full size. It also makes the window ignore touches, so nothing behind the
     * overlay can be tapped until hideProgress clears the flag.
     */
    private View createProgressView() {
        View progressLayout = getLayoutInflater().inflate(R.layout.progressbar, null);
        RelativeLayout view = new RelativeLayout(this);
        view.setGravity(Gravity.CENTER);
        view.addView(progressLayout);

        ViewGroup viewGroup = (ViewGroup) findViewById(android.R.id.content).getRootView();
        viewGroup.addView(view,
                new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT));
        getWindow()
                .setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        return view;
    }

    private void initFields() {

        // The cast throws ClassCastException unless the application object is a CabHireDriver.
        app = (CabHireDriver) getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping here, before any view is inflated, lets the interceptor set up in CabHireDriver
        // apply its default font.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * The overlay is hidden and taken out of the view tree. Nulling progressView makes the next
     * show call build a new one.
     */
    public void hideProgress() {
        if (progressView != null) {
            // Clears the flag that createProgressView set, otherwise the screen would stay
            // untouchable after the overlay is gone.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            progressView
                    .setVisibility(View.GONE);
            ((ViewGroup) progressView.getParent()).removeView(progressView);
            progressView = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFields();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public void showProgress() {
        if (progressView == null) {
            progressView = createProgressView();
        }
    }

    /**
     * Reuses an overlay already on screen and only replaces its title. The progressbar layout must
     * contain tv_title.
     */
    public void showProgressWithTitle(String title) {
        if (progressView == null) {
            progressView = createProgressView();
        }
        TextView progressTitle = progressView.findViewById(R.id.tv_title);
        progressTitle.setText(title);
    }

    public void showSnackbar(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show();
    }

}
