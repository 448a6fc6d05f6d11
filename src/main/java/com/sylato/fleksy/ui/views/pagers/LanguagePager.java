package com.sylato.fleksy.ui.views.pagers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sylato.fleksy.extensionbar.FontManager;
import com.sylato.fleksy.extensionbar.ThemeManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.languages.LanguagePack;
import com.sylato.fleksy.settings.languages.LanguagePackManager;
import com.sylato.fleksy.utils.LocaleUtils;

import java.util.ArrayList;

/**
 * Pager drawn on the space key: page 0 shows the previous language, page 1 (the selected
 * position) the current one and page 2 the next one. After a change the pages are reloaded
 * around the new language and the pager is reset to the middle.
 */
public class LanguagePager extends ViewPager {
    private static final int SELECTED_POSITION = 1;
    private ArrayList<LanguagePack> languages = new ArrayList<>();

    /**
     * The space key under the pager takes the finger; its swipes change the language.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public LanguagePager(Context context) {
        super(context);
        setOverScrollMode(OVER_SCROLL_NEVER);
        reloadPages();
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return languages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new LabelView(container.getContext(), position);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(Object object) {
                return POSITION_NONE;
            }
        });
        resetPages();
    }

    public static int getSelectedPosition() {
        return SELECTED_POSITION;
    }

    public final LanguagePack getLanguageAt(int position) {
        return languages.get(position);
    }

    public final void reloadPages() {
        languages = LanguagePackManager.getInstance(getContext()).getNeighbourLanguages();
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    public final void resetPages() {
        setCurrentItem(SELECTED_POSITION, false);
    }

    private final class LabelView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int position;

        LabelView(Context context, int position) {
            super(context);
            this.position = position;
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(FontManager.getInstance(context).getTypeface(FontManager.FontType.FLEKSY));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (position >= languages.size()) return;
            String label = LocaleUtils.getLanguageLabel(languages.get(position).getLanguageCode(), getContext());
            paint.setColor(ThemeManager.getInstance(getContext()).getColor(R.string.colors_letters));
            paint.setTextSize(getHeight() / 3f);
            canvas.drawText(label, getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
        }
    }
}
