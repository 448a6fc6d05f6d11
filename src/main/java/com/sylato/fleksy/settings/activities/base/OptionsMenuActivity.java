package com.sylato.fleksy.settings.activities.base;

import android.view.Menu;
import android.view.MenuItem;

public abstract class OptionsMenuActivity extends FeedbackBaseActivity {

    protected Menu menu;

    /**
     * Inflates the menu from the resource id returned by getMenuResId(), if it is not 0.
     * @param menu Options menu.
     * @return The result of the superclass.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int optionsMenuResId = this.getMenuResId();
        if (optionsMenuResId != 0) {
            this.getMenuInflater().inflate(optionsMenuResId, menu);
        }

        this.menu = menu;

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return onMenuItemSelected(item.getItemId()) || super.onOptionsItemSelected(item);
    }


    @Override
    protected final boolean hasToolbar() {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Triggered when an item of the options menu is selected.
     * @param menuItemId The menu item id.
     * @return True if handled, else False.
     */
    public abstract boolean onMenuItemSelected(int menuItemId);

    /**
     * Here you return the options menu resource id.
     * @return Options menu resource id.
     */
    public abstract int getMenuResId();
}
