/*
 * Shows a language pager across the width of one key, with spacers on each side sized from that
 * key's bounds, and fades the bar after a language switch. applyLanguage makes the language on
 * page 0 or 2 current, resets the keyboard and moves the pager. A smooth move ends in
 * onPageScrollStateChanged, which calls refreshPager once scrolling is idle on a page other than
 * currentPage, while a direct jump calls refreshPager at once. refreshPager records the selected
 * page, rebuilds the pages and starts animateFade.
 */
package com.sylato.fleksy.extensionbar;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.RectF;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;

import com.sylato.fleksy.SDKImpl.KeyInfo;
import com.sylato.fleksy.controller.KeyboardController;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.languages.LanguagePackManager;
import com.sylato.fleksy.ui.views.pagers.LanguagePager;
import com.sylato.fleksy.utils.FLVars;
import com.sylato.fleksy.utils.LocaleUtils;

import java.util.ArrayList;

public final class LanguagePagerBar extends LinearLayout implements ViewPager.OnPageChangeListener {
    private KeyboardController host;
    private LanguagePager pager;
    private Space leftSpace;
    private Space rightSpace;
    private AnimatorSet fadeAnimator = new AnimatorSet();
    /**
     * Page last recorded by applyLanguage or refreshPager; an idle scroll that settles on this
     * page does not refresh again.
     */
    private int currentPage;

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageSelected(int position) {
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        // A refresh happens only when scrolling settles on a page other than currentPage.
        if (state == ViewPager.SCROLL_STATE_IDLE && LanguagePager.getSelectedPosition() != currentPage) {
            // The fade ends at alpha 0.5 when the fadingIcons_always setting is on, otherwise at 0
            // so the bar disappears.
            refreshPager(host.getFleksy().isSettingEnabled(R.string.fadingIcons_always) ? 0.5f : 0.0f);
        }
    }

    public LanguagePagerBar(Context context, ViewGroup viewGroup, KeyboardController keyboardController) {
        super(context);
        setGravity(Gravity.CENTER);
        setOrientation(HORIZONTAL);
        host = keyboardController;
        pager = new LanguagePager(context);
        pager.setOnPageChangeListener(this);
        leftSpace = new Space(context);
        rightSpace = new Space(context);
        // Child order left spacer, pager, right spacer puts the pager's left edge at the left
        // spacer's width.
        addView(leftSpace);
        addView(pager);
        addView(rightSpace);
        viewGroup.addView(this);
    }

    /**
     * barWidth is the full bar width. With barWidth = 1080 and key bounds 200..400, the spacers get 200 and 680
     * and the pager gets 200. A null key hides the bar instead.
     */
    public final void layoutForButton(float barWidth, KeyInfo keyInfo) {
        if (keyInfo != null) {
            RectF bounds = keyInfo.getBounds();
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, FLVars.getRowSize());
            // The bar height is one row.
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            setLayoutParams(layoutParams);
            leftSpace.setLayoutParams(new LinearLayout.LayoutParams((int) bounds.left, LayoutParams.MATCH_PARENT));
            rightSpace.setLayoutParams(new LinearLayout.LayoutParams((int) (barWidth - bounds.right), LayoutParams.MATCH_PARENT));
            // Pages are reset and the pager takes the key's width, then each page is invalidated
            // so it redraws at the new size.
            pager.resetPages();
            pager.setLayoutParams(new LinearLayout.LayoutParams((int) bounds.width(), LayoutParams.MATCH_PARENT));
            for (int i = 0; i < pager.getChildCount(); i++) {
                pager.getChildAt(i).invalidate();
            }
        } else {
            setBarVisible(false);
        }
    }

    public final void setBarVisible(boolean visible) {
        // INVISIBLE keeps the bar's layout space while hidden.
        setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public final void finishFade() {
        fadeAnimator.end();
    }

    public final void animateFade(float targetAlpha) {
        // Cancelling first keeps a running fade from writing alpha alongside the new one;
        // finishFade acts on whichever set is current.
        fadeAnimator.cancel();
        fadeAnimator = new AnimatorSet();
        // Five values make four 200 ms steps played in sequence: three hold alpha at 1 for 600 ms
        // and the last goes from 1 to targetAlpha, so the whole fade takes 800 ms.
        float[] alphas = new float[] {1,1,1,1,targetAlpha};
        ArrayList<Animator> animators = new ArrayList<Animator>();
        for (int i = 0; i + 1 < alphas.length; i++) {
            ValueAnimator animator = ValueAnimator.ofFloat(alphas[i], alphas[i+1]).setDuration(200);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                setAlpha((float) valueAnimator.getAnimatedValue());
                invalidate();
                host.invalidateIfNeeded();
                }
            });
            animators.add(animator);
        }
        fadeAnimator.playSequentially(animators);
        fadeAnimator.start();
    }

    public final String applyLanguage(boolean goUp) {
        float targetAlpha = this.host.getFleksy().isSettingEnabled(R.string.fadingIcons_always) ? 0.5f : 0.0f;
        // Alpha returns to 1 at once so the bar is fully visible during the hold before the fade.
        setAlpha(1.0f);
        LanguagePager.getSelectedPosition();
        // goUp selects page 0 and otherwise page 2; the language on that page becomes current
        // before currentPage is updated.
        int page = goUp ? 0 : 2;
        LanguagePackManager.getInstance(pager.getContext()).setCurrentLanguage(pager.getLanguageAt(page));
        currentPage = page;
        String tag1 = host.getLanguageTag();
        String tag2 = pager.getLanguageAt(page).getLanguageCode();
        // If either the host's tag or the new language code is ja-JP, compared without case, the
        // extension is made visible; otherwise its visibility is left as it was.
        if ("ja-JP".equalsIgnoreCase(tag1) || "ja-JP".equalsIgnoreCase(tag2)) {
            this.host.changeExtensionVisibility(true);
        }

        this.host.resetKeyboard();
        String language2 = LocaleUtils.getLanguageLabel(pager.getLanguageAt(page).getLanguageCode(), pager.getContext());
        // When the bar is shown and the keyboard is not in mode 4, the pager scrolls smoothly and
        // the refresh comes from onPageScrollStateChanged when it settles; otherwise it jumps and
        // refreshes here directly.
        if (!this.host.isKeyboardMode(4) && isShown()) {
            pager.setCurrentItem(currentPage, true);
        } else {
            pager.setCurrentItem(currentPage);
            refreshPager(targetAlpha);
        }
        return language2;
    }

    public final void refreshPager(float targetAlpha) {
        // Storing the selected position here is what stops onPageScrollStateChanged from
        // refreshing again for the same page.
        currentPage = LanguagePager.getSelectedPosition();
        this.pager.reloadPages();
        this.pager.resetPages();
        animateFade(targetAlpha);
    }
}
