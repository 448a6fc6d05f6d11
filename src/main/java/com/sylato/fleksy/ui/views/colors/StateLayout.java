/*
 * Keeps the last computed state and reports whether a call to updateState changed it.
 */
package com.sylato.fleksy.ui.views.colors;

import android.content.Context;
import android.widget.FrameLayout;

import com.sylato.fleksy.utils.FleksyUtils;

public class StateLayout extends FrameLayout
{

    private int lastState = 0;

    public StateLayout(Context context)
    {
        super(context);
        // Clears the will-not-draw flag FrameLayout sets, so this layout's onDraw is called.
        setWillNotDraw(false);
    }

    public final boolean updateState(int mode)
    {

        // Mode 0 always maps to state 0; any other mode uses FleksyUtils.getViewVisibility for
        // this view.
        int numState = (mode == 0) ? 0 : FleksyUtils.getViewVisibility(this);
        boolean changed = (numState != lastState);
        lastState = numState;
        return changed;
    }

    public final int getLastState()
    {
        return lastState;
    }
}
