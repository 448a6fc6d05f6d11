package com.sylato.fleksy.ui.views.yahoo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.yahoo.mobile.client.share.search.interfaces.ISearchController;
import com.yahoo.mobile.client.share.search.interfaces.ISearchViewHolder;

/**
 * Search header holder that hands the SDK its edit field and buttons. These views are created here
 * but not added to this layout.
 */
public class YahooHeaderContainer extends LinearLayout implements ISearchViewHolder {

    private EditText searchField;
    private View voiceButton;
    private View clearButton;

    /**
     * Each getter returns the instance created here, so the SDK always sees the same field and
     * buttons.
     */
    public YahooHeaderContainer(final Context context, AttributeSet attrs) {
        super(context, attrs);
        searchField = new EditText(context);
        voiceButton = new View(context);
        clearButton = new View(context);
    }

    @Override public void setSearchController(ISearchController searchController) {

    }

    @Override public EditText getSearchEditText() {
        return searchField;
    }

    @Override
    public View getVoiceSearchButton() {
        return voiceButton;
    }

    @Override
    public View getClearTextButton() {
        return clearButton;
    }

    @Override
    public int getSearchViewHeightOffset() {
        return 0;
    }

    @Override public void onVoiceSearchAvailabilityChanged(boolean available) {

    }
}
