package com.sylato.fleksy.ui.views.pagers;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.sylato.fleksy.controller.KeyboardController;
import com.sylato.fleksy.controller.extensionbar.ExtensionBar;

/**
 * Pager of the extension row. It always holds three pages: the extension before the selected one,
 * the selected one in the middle (the placeholder position) and the one after it. Once a swipe
 * settles, the host saves the new selection and reloads, which centres the pager again.
 */
public class ExtensionPager extends ViewPager {
    private static final int PLACEHOLDER_POSITION = 1;
    private ExtensionBar host;
    private final com.sylato.fleksy.ui.views.appbar.ExtensionBar[] pages = new com.sylato.fleksy.ui.views.appbar.ExtensionBar[3];

    public ExtensionPager(Context context, ExtensionBar host, KeyboardController keyboard) {
        super(context);
        this.host = host;
        setClipChildren(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return ExtensionPager.this.host.hasExtensionItems() ? pages.length : 0;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Pages are built relative to the selection: -1, 0 and +1.
                com.sylato.fleksy.ui.views.appbar.ExtensionBar page = ExtensionPager.this.host.createExtensionView(position - PLACEHOLDER_POSITION, position == PLACEHOLDER_POSITION);
                pages[position] = page;
                if (page == null) {
                    return new View(container.getContext());
                }
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                if (pages[position] == object) {
                    pages[position] = null;
                }
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(Object object) {
                return POSITION_NONE;
            }
        });
        setCurrentItem(PLACEHOLDER_POSITION, false);
    }

    public static int getPlaceholderPosition() {
        return PLACEHOLDER_POSITION;
    }

    public final void reload() {
        getAdapter().notifyDataSetChanged();
        setCurrentItem(PLACEHOLDER_POSITION, false);
    }

    public final void resetPosition() {
        setCurrentItem(PLACEHOLDER_POSITION, false);
    }

    private com.sylato.fleksy.ui.views.appbar.ExtensionBar getCurrentPage() {
        int position = getCurrentItem();
        return position >= 0 && position < pages.length ? pages[position] : null;
    }

    public final boolean hasActivePage() {
        return getCurrentPage() != null;
    }

    public final boolean hasExtensions() {
        return getAdapter().getCount() > 0;
    }

    public final String getActiveExtension() {
        com.sylato.fleksy.ui.views.appbar.ExtensionBar page = getCurrentPage();
        return page == null ? null : (String) page.getTag();
    }

    public final EditorInfo getEditorInfo() {
        com.sylato.fleksy.ui.views.appbar.ExtensionBar page = getCurrentPage();
        return page == null ? null : page.getEditorInfo();
    }

    public final InputConnection getInputConnection() {
        com.sylato.fleksy.ui.views.appbar.ExtensionBar page = getCurrentPage();
        return page == null ? null : page.getInputConnection();
    }

    /**
     * True while the current page's search field is open, so typing goes into that field.
     */
    public final boolean isInputValid() {
        com.sylato.fleksy.ui.views.appbar.ExtensionBar page = getCurrentPage();
        return page != null && page.isHighlightShown();
    }
}
