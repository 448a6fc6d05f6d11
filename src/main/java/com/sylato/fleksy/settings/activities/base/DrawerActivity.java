/*
 * Base for settings activities that have a navigation drawer. The content shown once
 * super.onCreate returns must contain drawer_layout and nav_view. An ActionBarDrawerToggle
 * connects the drawer to the toolbar and forwards its open, close and slide events to three
 * abstract hooks, each paired with hideKeyboard2. The back button, options items, post-create and
 * configuration changes are routed through the toggle so the indicator stays in step with the
 * drawer. Clicks on navigation items go to the subclass as the listener.
 */
package com.sylato.fleksy.settings.activities.base;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;

import com.sylato.fleksy.kb.R;

public abstract class DrawerActivity extends FeedbackBaseActivity implements NavigationView.OnNavigationItemSelectedListener {
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    protected NavigationView navigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setStatusBarBackgroundColor(Color.TRANSPARENT);

        // The two string resources are passed as the toggle's open and close content descriptions.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.icon_shift_on, R.string.icon_shift_off) {
            @Override
            public void onDrawerClosed(View drawerView) {
                // Each hook runs before the superclass callback, and hideKeyboard2 follows the
                // hook.
                dismissInputWindow();
                hideKeyboard2();

                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                onDrawerOpenedAction();
                hideKeyboard2();

                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Slide events arrive repeatedly during a single drag, so buildCustomFields and
                // hideKeyboard2 run many times per gesture. Implementations must tolerate being
                // called repeatedly.
                buildCustomFields();
                hideKeyboard2();

                super.onDrawerSlide(drawerView, slideOffset);
            }
        };
        drawerToggle.setDrawerIndicatorEnabled(true);

        drawerLayout.setDrawerListener(drawerToggle);

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and only leaves the activity when the drawer is already
        // closed.
        if (isDrawerOpen()) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home/drawer button first; any other item falls through to the
        // superclass.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Syncing after restore makes the indicator match the drawer's restored open or closed
        // state.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected final boolean hasToolbar() {
        return true;
    }

    /**
     * Only the drawer at the START edge is checked.
     */
    protected final boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    /**
     * Gets called when the navigation drawer is being opened.
     */
    public abstract void onDrawerOpenedAction();

    /**
     * Gets called when the navigation drawer has been closed.
     */
    public abstract void dismissInputWindow();

    /**
     * Gets called while the navigation drawer slides.
     */
    public abstract void buildCustomFields();
}
