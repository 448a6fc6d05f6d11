/*
 * Shows rows of string candidates as swipeable pages, with one GridView built for each String[]
 * passed to setData. setItems builds the tab strip and sizes columns and row height from the label
 * text, and createPage turns that column width into a column count. Each cell draws its tag text.
 * A release on a cell sends that text to the host, as a Japanese candidate when tabs exist or as a
 * prediction otherwise, then turns off the CANDY2D state. A release on a tab reports its index
 * relative to mapIndex(0).
 */
package com.sylato.fleksy.gif;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.sylato.fleksy.controller.KeyboardController;
import com.sylato.fleksy.extensionbar.ActionTypes.ActionType;
import com.sylato.fleksy.extensionbar.FeedbackPlayer;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.ui.drawables.TextDrawable;
import com.sylato.fleksy.ui.views.colors.StateLayout;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.FLVars;

import java.util.ArrayList;

public abstract class GridPage extends PageAdapter {
    /**
     * Set from screen width by setData and widened by setItems; every new page and every cell
     * reads it.
     */
    private float columnWidth;
    private ArrayList<String[]> rows = new ArrayList<>();
    /**
     * Tallest measured label height; it only grows until setData resets it to 0.
     */
    private float rowHeight;

    private final class ItemAdapter extends ArrayAdapter<String> {

        /**
         * One grid cell whose label text comes from its tag, so setTag must run before it is
         * drawn.
         */
        private final class ItemView extends StateLayout {
            private ItemAdapter owner;
            private TextDrawable labelDrawable = new TextDrawable();

            public ItemView(Context context) {
                super(context);
                owner = ItemAdapter.this;
            }

            @Override
            protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                // Stroke width follows the current max font size on every resize and draw, so font
                // size changes show without rebuilding cells.
                labelDrawable.applyStrokeWidth((float) FLVars.getMaxFontSize());
                labelDrawable.setBounds(0, 0, w, h);
            }

            @Override
            protected final void onDraw(Canvas canvas) {
                labelDrawable.applyStrokeWidth((float) FLVars.getMaxFontSize());
                labelDrawable.setColor(owner.getOuter().resources.getColor(R.string.colors_letters));
                labelDrawable.draw(canvas);
            }

            @Override
            public final void setTag(Object obj) {
                super.setTag(obj);
                // The tag must be non-null because its toString becomes the drawn text.
                labelDrawable.setText(obj.toString());
            }
        }

        public ItemAdapter(Context context, String[] itemArr) {
            super(context, 0);
            addAll(itemArr);
        }

        @Override
        public final View getView(int position, View view, ViewGroup viewGroup) {
            // Recycled cells keep their listener; only new ones need it attached.
            if (view == null) {
                view = new ItemView(getContext());
                // Cell touches go to GridPage.onTouch. PageAdapter's drag logic acts only on views
                // whose class is GridView, so for cells it just records the touch start point.
                view.setOnTouchListener(GridPage.this);
            }
            // Layout params are reapplied on every bind, so recycled cells pick up sizes changed
            // by setItems.
            view.setLayoutParams(new AbsListView.LayoutParams((int) columnWidth, (int) rowHeight));
            view.setTag(getItem(position));
            return view;
        }

        final GridPage getOuter() {
            return GridPage.this;
        }
    }

    // Number of columns that fit across the screen
    private static float columnsPerScreen() {
        // Landscape fits 10 columns and portrait fits 7; setItems divides this by label length to
        // shrink the count.
        return DeviceUtils.isLandscape() ? 10.0f : 7.0f;
    }

    private void measureLabels(String... strArr) {
        for (String label : strArr) {
            Rect measureText = TextDrawable.measureText(label, FLVars.getMaxFontSize());
            if (measureText.width() * label.length() > this.columnWidth) {
                this.columnWidth = DeviceUtils.getScreenWidth(getHostContext()) / Math.round(columnsPerScreen() / label.length());
            }
            this.rowHeight = Math.max(this.rowHeight, measureText.height());
        }
    }

    private void resetMeasurements() {
        this.rows.clear();
        this.columnWidth = DeviceUtils.getScreenWidth(getHostContext()) / columnsPerScreen();
        this.rowHeight = 0.0f;
    }

    public GridPage(Context context, KeyboardController keyboardController, SearchListener searchListener, IndexListener indexListener) {
        super(ActionType.CANDY2D, context, keyboardController, searchListener, indexListener);
    }

    @Override
    public final int getColumnCount() {
        // Twice FLVars.getRowSize().
        return FLVars.getRowSize() << 1;
    }

    @Override
    protected final int getInitialIndex() {
        return 0;
    }

    @Override
    protected final Object createPage(ViewGroup viewGroup, int position) {
        GridView gridView = new GridView(getHostContext());
        gridView.setColumnWidth((int) columnWidth);
        // Column count is the screen width over the column width, rounded. On a 1080-pixel
        // portrait screen a width of 1080/7 gives 7 columns, and a width widened to 540 gives 2.
        gridView.setNumColumns(Math.round(DeviceUtils.getScreenWidth(getHostContext()) / columnWidth));
        // position must be below rows.size(), which getCount reports.
        gridView.setAdapter(new ItemAdapter(getHostContext(), rows.get(position)));
        viewGroup.addView(gridView);
        return gridView;
    }

    @Override
    protected final boolean onTabTouched(TabItem tabItem, MotionEvent motionEvent) {
        int indexOf;
        switch (motionEvent.getActionMasked()) {
            // Only ACTION_UP acts; every action still returns true, so the tab consumes the whole
            // gesture.
            case 1:
                host.enableHaptics(true, true);
                indexOf = items.indexOf(tabItem);
                // Tapping the tab at mapIndex(0) refreshes data, and since getItemPosition is
                // POSITION_NONE the pages are rebuilt.
                if (indexOf == mapIndex(0)) {
                    notifyDataSetChanged();
                }
                // Index is relative to mapIndex(0): with mapIndex(0)=0 the third tab reports 2.
                notifyIndexChanged(indexOf - mapIndex(0));
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public final void onChildSelected(View view) {
    }

    @Override
    public final void setData(Object... objArr) {
        // Measurements reset here, but pages are not refreshed; setItems later remeasures and
        // calls notifyDataSetChanged.
        rows.clear();
        this.columnWidth = DeviceUtils.getScreenWidth(getHostContext()) / columnsPerScreen();
        this.rowHeight = 0.0f;
        for (Object obj : objArr) {
            // Every argument must be a String[], or the cast throws ClassCastException.
            rows.add((String[]) obj);
        }
    }

    @Override
    public final void setItems(String... strArr) {
        super.setItems(strArr);
        // With no tab labels, the first row's strings are measured instead, so column sizing still
        // reflects the grid content.
        if (strArr.length <= 0 && !this.rows.isEmpty()) {
            strArr = this.rows.get(0);
        }
        for (String label : strArr) {
            Rect measureText = TextDrawable.measureText(label, FLVars.getMaxFontSize());
            // Width times length can exceed the column: columns then drop to round(7 / length), but
            // never below 1, so a 3-letter label in portrait gives 2 columns of half the screen.
            // Empty labels never match because the product is 0.
            if (measureText.width() * label.length() > this.columnWidth) {
                this.columnWidth = DeviceUtils.getScreenWidth(getHostContext()) / Math.max(1, Math.round(columnsPerScreen() / label.length()));
            }
            this.rowHeight = Math.max(this.rowHeight, measureText.height());
        }
        // Rebuilds pages so the new column width and row height take effect.
        notifyDataSetChanged();
    }

    @Override
    public final boolean hasItems() {
        // True when setItems left at least one tab; onTouch uses this to choose how a tapped
        // cell's text is sent.
        return !this.items.isEmpty();
    }

    @Override
    public final boolean isSwipeable() {
        return true;
    }

    @Override
    protected final Class getViewClass() {
        return GridView.class;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (view instanceof ItemAdapter.ItemView) {
            switch (motionEvent.getAction()) {
                case 1:
                    if (view.getTag() != null) {
                        String obj = view.getTag().toString();
                        if (hasItems()) {
                            // Only a release on a cell with a tag sends text, plays the sound and
                            // turns off CANDY2D.
                            this.host.sendJapaneseCandidate(obj);
                        } else {
                            this.host.sendPredictionCandidate(obj);
                        }
                        FeedbackPlayer.getInstance(this.host.getFleksy()).playSound(1);
                        this.host.setCandyStates(false, new ActionType[]{ActionType.CANDY2D});
                    }
                    break;
                default:
                    break;
            }
        }
        // The result comes from PageAdapter.onTouch, which for cells records the start point and
        // returns true.
        return super.onTouch(view, motionEvent);
    }

    @Override
    public final void onDismiss() {
        this.host.setCandyStates(false, new ActionType[]{ActionType.CANDY2D});
    }

    @Override
    public int getCount() {
        // One page per row given to setData, which bounds the positions createPage receives.
        return this.rows.size();
    }
}
