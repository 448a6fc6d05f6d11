package com.sylato.fleksy.settings.activities.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.FleksyUtils;

/**
 * A screen that inflates one getItemLayoutResId row per item into frame_container. Clicks on a row,
 * or on one of its action views, reach onItemClick with that view and the row's item.
 */
public abstract class BaseListActivity extends OptionsMenuActivity implements View.OnClickListener {

    private ViewGroup listLayout;
    private Object[] items = new Object[0];
    private boolean editMode;

    /**
     * The views of one row, in the order of getItemViewIds and getActionViewIds.
     */
    public static class ListItemHolder {
        public View[] itemViews;
        public View[] actionViews;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listLayout = (ViewGroup) findViewById(R.id.frame_container);
        refreshList();
    }

    public abstract int getItemLayoutResId();

    public abstract int[] getItemViewIds();

    public abstract int[] getActionViewIds();

    public abstract Object[] getItems();

    public abstract void bindItem(ListItemHolder holder, Object item);

    public abstract void onItemClick(View view, Object item);

    public abstract boolean hasAddInput();

    /**
     * Shown above the rows when not null.
     */
    public String getWarningMessage() {
        return null;
    }

    /**
     * Shown as a toast after deleteItem when not null.
     */
    public String getRemovedMessage() {
        return null;
    }

    public void addItem(Object item) {
    }

    public void removeItem(Object item) {
    }

    public final void insertItem(Object item) {
        addItem(item);
        refreshList();
    }

    public final void deleteItem(Object item) {
        removeItem(item);
        refreshList();
        String message = getRemovedMessage();
        if (message != null) {
            FleksyUtils.showToast(message, this);
        }
    }

    public final void refreshList() {
        displayItems(getItems());
    }

    public final void displayItems(Object[] items) {
        this.items = items;
        listLayout.removeAllViews();

        String warning = getWarningMessage();
        if (warning != null) {
            TextView warningView = new TextView(this);
            int padding = getResources().getDimensionPixelSize(R.dimen.settings_padding);
            warningView.setPadding(padding, padding, padding, padding);
            warningView.setText(warning);
            listLayout.addView(warningView);
        }

        LayoutInflater inflater = getLayoutInflater();
        for (Object item : items) {
            View row = inflater.inflate(getItemLayoutResId(), listLayout, false);
            ListItemHolder holder = new ListItemHolder();
            holder.itemViews = findViews(row, getItemViewIds());
            holder.actionViews = findViews(row, getActionViewIds());

            ItemClickListener listener = new ItemClickListener(item);
            row.setOnClickListener(listener);
            for (View actionView : holder.actionViews) {
                actionView.setOnClickListener(listener);
            }

            bindItem(holder, item);
            listLayout.addView(row);
        }
    }

    private static View[] findViews(View row, int[] ids) {
        View[] views = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            views[i] = row.findViewById(ids[i]);
        }
        return views;
    }

    public final boolean isEditMode() {
        return editMode;
    }

    /**
     * menu_delete turns edit mode on or off and binds the rows again.
     */
    @Override
    public boolean onMenuItemSelected(int menuItemId) {
        if (menuItemId == R.id.menu_delete) {
            editMode = !editMode;
            displayItems(items);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
    }

    private final class ItemClickListener implements View.OnClickListener {
        private final Object item;

        ItemClickListener(Object item) {
            this.item = item;
        }

        @Override
        public void onClick(View view) {
            onItemClick(view, item);
        }
    }
}
