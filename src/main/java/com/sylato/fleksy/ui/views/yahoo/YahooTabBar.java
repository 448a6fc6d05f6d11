package com.sylato.fleksy.ui.views.yahoo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.sylato.fleksy.candy.pads.FontType;
import com.sylato.fleksy.candy.pads.ThemeManager;
import com.sylato.fleksy.candy.pads.TypefaceCache;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.ui.drawables.TextLabel;
import com.sylato.fleksy.utils.FLVars;
import com.yahoo.mobile.client.share.search.interfaces.ITabController;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab strip drawn directly onto an EditText. Tabs are TextLabels splitting the width evenly, and a
 * click selects the tab under the last touch-down point.
 */
public final class YahooTabBar extends EditText implements View.OnClickListener {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArrayList<TextLabel> tabs;
    private float offset = 0;
    private float tabWidth = 0;
    private float indicatorHeight = 0;
    private ITabController tabController;
    private int touchX;
    private int touchY;

    private TypefaceCache typefaceCache;
    private ThemeManager themeManager;

    public YahooTabBar(Context context) {
        super(context);
        tabs = new ArrayList<TextLabel>();
        // Zero text size and padding keep the EditText's own text and insets out of the custom
        // drawing.
        setTextSize(0);
        setPadding(0, 0, 0, 0);
        setOnClickListener(this);

        // looked up but not used
        context.getSystemService(Context.INPUT_METHOD_SERVICE);

        typefaceCache = TypefaceCache.getInstance(context);
        themeManager = ThemeManager.getInstance(context);

        // Full width and one extension-bar height tall, pinned to the bottom of the parent.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, FLVars.getExtensionbarSize()
        );

        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.alignWithParent = true;
        params.bottomMargin     = 0;
        params.topMargin        = 0;
        params.leftMargin       = 0;
        params.rightMargin      = 0;

        setLayoutParams(params);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            // Only the down position is recorded, because onClick receives no coordinates and
            // tests this point against the tab bounds instead.
            case MotionEvent.ACTION_DOWN:
                touchX = (int) event.getX();
                touchY = (int) event.getY();
                break;
            default:
                break;
        }

        return super.onTouchEvent(event);
    }

    public final void setTabController(ITabController controller) {
        tabController = controller;
    }

    /**
     * Tabs are built only when there are at least two categories; one or none hides the bar
     * entirely.
     */
    public final void setTabs(List<String> cats) {
        tabs.clear();
        if (cats.size() > 1) {
            for (String cat : cats) {
                Typeface tmp;
                tmp = typefaceCache.getTypeface(FontType.FLEKSY);

                tabs.add(new TextLabel(
                        0, cat,
                        FLVars.getMinFontSize(),
                        tmp));
            }

            setVisibility(View.VISIBLE);
            onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
            invalidate();
        } else {
            setVisibility(View.GONE);
        }
    }

    @Override
    public final void onClick(View v) {
        int position = -1;
        int i = 0;
        while (i < tabs.size()) {
            if (tabs.get(i).copyBounds().contains(touchX, touchY)) {
                position = i;
                break;
            }
            i++;
        }
        // If no tab bounds held the touch point, fall back to the tab nearest the scroll offset,
        // e.g. offset 1.6 selects tab 2.
        if (position < 0) position = Math.round(offset);
        if (position >= 0) tabController.changeTab(position);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        //fill bar and offset indicator
        paint.setColor(themeManager.getGhostColors(false, true)[0]);
        paint.setAlpha(255);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

        int tabBarColor =
                themeManager.getThemeColor(R.string.colors_letters);
        paint.setColor(tabBarColor);
        // The indicator is one tab wide and starts offset tabs from the left, e.g. offset 1.5 with
        // 100px tabs spans 150 to 250.
        float startX = offset * tabWidth;
        canvas.drawRect(startX, 0, startX + tabWidth, indicatorHeight, paint);

        for (int i = 0; i < tabs.size(); i++) {
            TextLabel tab = tabs.get(i);
            // Only the tab nearest the scroll offset is drawn bold.
            tab.setBold(i == Math.round(offset));
            tab.setColor(tabBarColor);
            tab.draw(canvas);
        }
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Each tab gets an equal integer slice, e.g. width 301 with 3 tabs gives 100px per tab.
        tabWidth = tabs.isEmpty() ? 0 : w / tabs.size();

        // The indicator is a tenth of the bar height, e.g. a 50px bar gives 5px.
        indicatorHeight = h / 10;

        //precompute bounds
        for (int i = 0; i < tabs.size(); i++) {
            tabs.get(i).setBounds((int) (i * tabWidth), 0, (int) ((i + 1) * tabWidth), h);
        }
    }

    public final void setScrollOffset(float offset) {
        this.offset = offset;
        invalidate();
    }

    @Override
    protected final void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        new StringBuilder("Focus? ").append(gainFocus);

        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Focus lost is requested straight back, so the bar keeps focus while shown; both cases
        // redraw.
        if (!gainFocus) {
            requestFocus();
        }
        invalidate();
    }

}
