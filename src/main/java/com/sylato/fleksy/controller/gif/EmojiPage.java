package com.sylato.fleksy.controller.gif;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.sylato.fleksy.controller.KeyboardController;
import com.sylato.fleksy.extensionbar.ActionTypes.ActionType;
import com.sylato.fleksy.gif.PageAdapter;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.FLVars;

/**
 * Emoji page of the content panel: one grid per category, one tab per category. Tapping an emoji
 * types it.
 */
public abstract class EmojiPage extends PageAdapter {
    private static final String[][] CATEGORIES = {
            {"\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE0D", "\uD83D\uDE09", "\uD83D\uDE0E", "\uD83D\uDE22", "\uD83D\uDE21", "\uD83D\uDE31", "\uD83D\uDE34", "\uD83D\uDE18"},
            {"\uD83D\uDC4D", "\uD83D\uDC4E", "\uD83D\uDC4F", "\uD83D\uDE4F", "\uD83D\uDC4B", "\u270C", "\uD83D\uDCAA", "\u2764", "\uD83D\uDC94", "\uD83D\uDC8B"},
            {"\uD83D\uDC31", "\uD83D\uDC36", "\uD83C\uDF35", "\uD83C\uDF38", "\uD83C\uDF1E", "\uD83C\uDF19", "\u2B50", "\uD83C\uDF08", "\uD83C\uDF55", "\u2615"},
            {"\uD83C\uDF89", "\uD83C\uDF81", "\u26BD", "\uD83C\uDFB5", "\uD83D\uDCF1", "\uD83D\uDCBB", "\uD83D\uDE97", "\u2708", "\uD83C\uDFE0", "\uD83D\uDD25"}};

    public EmojiPage(Context context, KeyboardController keyboardController, SearchListener searchListener, IndexListener indexListener) {
        super(ActionType.EMOJI, context, keyboardController, searchListener, indexListener);
        String[] labels = new String[CATEGORIES.length];
        for (int i = 0; i < CATEGORIES.length; i++) {
            labels[i] = CATEGORIES[i][0];
        }
        setItems(labels);
        setCurrentIndex(getInitialIndex());
    }

    private static int getColumns() {
        return DeviceUtils.isLandscape() ? 10 : 7;
    }

    @Override
    public final int getColumnCount() {
        return getColumns();
    }

    @Override
    protected final int getInitialIndex() {
        return 0;
    }

    @Override
    public final boolean hasItems() {
        return true;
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
    public int getCount() {
        return CATEGORIES.length;
    }

    @Override
    protected final Object createPage(ViewGroup viewGroup, int position) {
        GridView gridView = new GridView(getHostContext());
        gridView.setNumColumns(getColumns());
        gridView.setAdapter(new ArrayAdapter<String>(getHostContext(), 0, CATEGORIES[position]) {
            @Override
            public View getView(int i, View view, ViewGroup parent) {
                TextView cell = (TextView) view;
                if (cell == null) {
                    cell = new TextView(getContext());
                    cell.setGravity(Gravity.CENTER);
                    cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, FLVars.getMaxFontSize());
                    cell.setOnTouchListener(EmojiPage.this);
                    cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, FLVars.getRowSize()));
                }
                cell.setText(getItem(i));
                return cell;
            }
        });
        viewGroup.addView(gridView);
        return gridView;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (view instanceof TextView && motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
            this.host.sendEmoji(((TextView) view).getText().toString());
        }
        return super.onTouch(view, motionEvent);
    }

    @Override
    protected final boolean onTabTouched(TabItem tabItem, MotionEvent motionEvent) {
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
            this.host.enableHaptics(true, true);
            notifyIndexChanged(items.indexOf(tabItem));
        }
        return true;
    }

    @Override
    protected final void onChildSelected(View view) {
    }

    @Override
    public final void onDismiss() {
        this.host.setCandyStates(false, ActionType.EMOJI);
    }
}
