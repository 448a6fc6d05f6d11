/*
 * Reserves the top of the keyboard's root RelativeLayout by splitting one top padding between an
 * empty spacer and a vertical panel placed below it, which holds a sticker strip and a paging view
 * of GIF or sticker content. The constructor attaches both views to the root at zero height.
 * updateLayout and refreshLayout open or close the panel, while animateHeight and
 * setHeightFraction shrink the spacer. Each resize stores in offset the part of the padding the
 * spacer does not use. On release, onTouch either closes the panel or sends text and stores a
 * highlight, which asks the keyboard to switch into its highlights state.
 */
package com.sylato.fleksy.extensionbar;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.widget.Space;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sylato.fleksy.controller.KeyboardController;
import com.sylato.fleksy.gif.GifPagerAdapter;
import com.sylato.fleksy.gif.ImojiPage;
import com.sylato.fleksy.gif.PageAdapter;
import com.sylato.fleksy.extensionbar.ActionTypes.ActionType;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.ui.views.colors.ColorButtonView;
import com.sylato.fleksy.ui.views.colors.StickerStrip;
import com.sylato.fleksy.ui.views.pagers.LoadingViewPager;
import com.sylato.fleksy.utils.FLVars;
import com.sylato.fleksy.utils.analytics.EventTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchPanelSpacer extends Space implements View.OnTouchListener {
	
    /**
     * Decides which of the two adapters the pager shows, both at construction and each time the
     * panel opens.
     */
    private Random random = new Random();
    
    private SharedPreferences prefs;
    
	private KeyboardController keyboard;
	private EventTracker analytics;
	
	private LinearLayout metaExtensionLayout;
	private StickerStrip tabBar;
    private LoadingViewPager gifPager;
    /**
     * Index 0 holds the ImojiPage and index 1 the GifPagerAdapter; the pager uses one at a time.
     */
    private PageAdapter[] adapters = new PageAdapter[2];
	
	/**
	 * Pixels of the top padding not taken by the spacer; refreshLayout resets it to 0 and every
	 * resize method sets it again.
	 */
	private int offset = 0;
	/**
	 * Set on ACTION_DOWN and read on ACTION_UP, so a release acts only if its press landed on an
	 * available key.
	 */
	private boolean highlightPressed = false;

	public SearchPanelSpacer(Context context, ViewGroup root, final KeyboardController keyboard) {
		super(context);
		
		analytics = EventTracker.getInstance(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		this.keyboard = keyboard;
		
		// metaExtensionLayout is anchored BELOW this id further down, so the id must be set before
		// that rule is used.
		setId(R.id.padding);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
		params.alignWithParent = true;
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		setLayoutParams(params);
		
		root.addView(this);

        metaExtensionLayout = new LinearLayout(context);
        metaExtensionLayout.setOrientation(LinearLayout.VERTICAL);
        metaExtensionLayout.setId(R.id.metaExtension);

        // The strip reads its keys and payloads from the keyboard's highlightWords and
        // highlightCache each time it asks, so it follows their current contents.
        tabBar = new StickerStrip(context, 10, this) {
			@Override protected ArrayList<String> getKeys() {return keyboard.highlightWords;}
			@Override protected HashMap<String, JSONObject> getPayloads() {return keyboard.highlightCache;}
		};
		tabBar.setVisibility(View.INVISIBLE);
		tabBar.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		tabBar.setOrientation(LinearLayout.HORIZONTAL);
        tabBar.setOnTouchListener(this);
		metaExtensionLayout.addView(tabBar);
		
        gifPager = new LoadingViewPager(context);
        gifPager.setVisibility(View.INVISIBLE);
        metaExtensionLayout.addView(gifPager);
        // Both adapters override the same hooks; with more than one page each page takes 0.875 of
        // the width so the next one peeks in, while a single page fills it.
        adapters[0] = new ImojiPage(context, keyboard, gifPager, null, R.string.icon_gif_trending) {
            @Override public String getHostName() {return SearchPanelSpacer.class.getSimpleName();}
            @Override protected Class getViewClass() {return null;}
            @Override public float getPageWidth(int position) {return getCount() > 1 ? 0.875f : 1f;}
            @Override protected int getHeaderCount() {return 1;}
            
        };
        adapters[1] = new GifPagerAdapter(context, keyboard, gifPager, null, R.string.icon_gif_trending) {
            @Override public String getHostName() {return SearchPanelSpacer.class.getSimpleName();}
            @Override protected Class getViewClass() {return null;}
            @Override public float getPageWidth(int position) {return getCount() > 1 ? 0.875f : 1f;}
            @Override protected int getHeaderCount() {return 1;}
        };
        
        // Pick one of the two adapters at random
        gifPager.setAdapter(adapters[Math.round(random.nextFloat())]);

        RelativeLayout.LayoutParams extParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        extParams.addRule(RelativeLayout.BELOW, R.id.padding);
        metaExtensionLayout.setLayoutParams(extParams);
        root.addView(metaExtensionLayout);
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Cleared on every press so state from an earlier gesture cannot carry over.
				highlightPressed = false;
				if (view instanceof ColorButtonView) {
					String word = ((ColorButtonView) view).getText();
					// The key code checked depends on whether the word contains '#'.
					highlightPressed = keyboard.isKeyAvailable(word.contains("#") ? 0x3025 : 0x3026);
					if (highlightPressed && view.getTag(R.id.highlightTag) != null) {
						((ColorButtonView) view).onPress();
						return true;
					}
				}
				// The press is consumed in every case so this view keeps receiving the rest of the
				// gesture.
				return true;
			case MotionEvent.ACTION_UP:
				// Untagged buttons, or presses whose key was unavailable, skip straight to
				// onRelease.
				if (view.getTag(R.id.highlightTag) == null || !highlightPressed) break;
				String text = ((ColorButtonView) view).getText();
				if (keyboard.isAnimating()) break;
				// The flag is set by an earlier '#' tap below, so a second tap on the same hashtag
				// closes the panel instead of storing it again.
				if (((ColorButtonView) view).isSuppressPulse()) {
					hidePanel();
					break;
				}
				if (!text.isEmpty()) {
					try {
						// The stored and tracked term loses its '#', e.g. "#cats" becomes "cats",
						// while the original text still chooses the branch.
						String string = text.replace("#", "");
						// If the tag is not valid JSON, the exception is caught below and the tap
						// does nothing more.
						JSONObject jSONObject = new JSONObject(view.getTag(R.id.highlightTag).toString());
						// Words with '#' open the highlights panel, other words are sent as typed
						if (text.contains("#")) {
							String key = getContext().getString(R.string.highlightTapCounter_key);
							int tapCount = prefs.getInt(key, 0);
							// commit writes the incremented tap count synchronously before the
							// highlight is stored.
							prefs.edit().putInt(key, tapCount + 1).commit();
							((ColorButtonView) view).setSuppressPulse(true);
							storeHighlight(string, jSONObject);

							// The last argument reports whether the payload carries an "urx" key.
							analytics.trackHighlightTap(R.string.analytics_event_prop_label_highlight, string, jSONObject.has("urx"));
						} else {
							keyboard.sendEmoji(text);
							// Plain words open the highlights panel only when this onboarding
							// preference is true.
							if (prefs.getBoolean(getContext().getString(R.string.onboarding_ab_suggested_emoji_trigger), false)) {
								storeHighlight(string, jSONObject);
							}
						}
					} catch (JSONException e) {}
				}
				break;
			// A cancel skips the action but still releases the button below.
			case MotionEvent.ACTION_CANCEL:
				break;
			default:
				// Other actions, such as moves, are consumed without releasing the button.
				return true;
		}
		if (view instanceof ColorButtonView) ((ColorButtonView)view).onRelease();
		return true;
	}
	
    /**
     * Applies the highlight to the keyboard and opens the panel only if the highlights state is
     * not yet active; it always returns true.
     */
    private boolean storeHighlight(String text, JSONObject self) {
        keyboard.applyCandy(ActionType.HIGHLIGHTS, text, self);
        if (!keyboard.isCandyStateActive(ActionType.HIGHLIGHTS)) {
            updatePanel(true, text, ActionType.HIGHLIGHTS);
        }
        return true;
    }

	private void hidePanel() {
        // A null action makes updatePanel pass an empty array, clearing every state.
        updatePanel(false, null, null);
    }
	
	private void updatePanel(boolean open, String query, ActionType action) {
		// Analytics fire only when opening with an action; query is dereferenced here, so callers
		// pass a non-null string.
		if (open && action != null) {
			analytics.openRichContentView(ActionTypes.class.getSimpleName(), action, query, true);
			analytics.startSearch();
			if (!query.isEmpty()) analytics.trackSearch(query, keyboard.getFleksy().getCurrentLanguage(), true);
        }
        if (action == null) {
        	keyboard.setCandyStates(open, new ActionType[]{});
        } else {
        	keyboard.setCandyStates(open, new ActionType[]{action});
        }
    }
	
    private void updateLayout(boolean animated) {
    	// The flag ends up meaning "panel open": e.g. the extension is showing but the
    	// search-slots preference is false, so the height becomes 0.
    	animated &= prefs.getBoolean(getContext().getString(R.string.onboarding_ab_search_slots), false);
    	
        RelativeLayout.LayoutParams extParams = ((RelativeLayout.LayoutParams) metaExtensionLayout.getLayoutParams());
        int newExtensionHeight = animated ? FLVars.getMetaExtensionHeight(getContext(), keyboard.isPortrait()) : 0;
        // Runs only when the height changes, so repeated calls neither pick a new adapter nor
        // resend analytics.
        if (extParams.height != newExtensionHeight) {
            if (animated) {
                PageAdapter adapter = adapters[Math.round(random.nextFloat())];
                gifPager.setAdapter(adapter);
                tabBar.refreshItems();
                tabBar.invalidateItems();
                analytics.openRichContentView(SearchPanelSpacer.class.getSimpleName(), adapter.getType(), null, false);
                ((PageAdapter) gifPager.getAdapter()).updateFocus(true);
            } else {
                tabBar.reset();
                ((PageAdapter) gifPager.getAdapter()).updateFocus(false);
                analytics.closeRichContentView(SearchPanelSpacer.class.getSimpleName());
            }
            tabBar.setVisibility(animated ? View.VISIBLE : View.INVISIBLE);
            gifPager.setVisibility(animated ? View.VISIBLE : View.INVISIBLE);
            extParams.height = newExtensionHeight;
            metaExtensionLayout.setLayoutParams(extParams);
        }

        int newSpacerHeight = FLVars.getTopPadding(getContext(), keyboard.isPortrait());
        RelativeLayout.LayoutParams spaceParams = (RelativeLayout.LayoutParams) getLayoutParams();
        // The spacer takes the remainder: padding 200 and panel 150 give a spacer of 50 and an
        // offset of 150; a panel taller than the padding leaves a spacer of 0 and an offset equal
        // to the padding.
        spaceParams.height = Math.max(0, newSpacerHeight - extParams.height);
        offset = newSpacerHeight - spaceParams.height;
        setLayoutParams(spaceParams);
    }
	
	public final void addSuggestion(JSONObject it) {
		// Suggestions are ignored while the pager is hidden; otherwise the first source is used as
		// the query if the payload has any of the three keys.
		if (gifPager.isShown()) {
			ArrayList<String> sources = StickerStrip.collectSources(it);
	        if (!sources.isEmpty() && StickerStrip.hasAnyKey(it, "imoji", "riffsy", "featured")) {
	            ((PageAdapter) gifPager.getAdapter()).setQuery(sources.get(0), it);
	        }
		}
	}
	
    public final int getVisibleHeight() {
        // E.g. offset 150 with a 150-pixel panel leaves 0 visible.
        return offset - getSearchPanelHeight();
    }

    public final int getSearchPanelHeight() {
        // Nonzero only when the extension is showing and the search-slots preference is set.
        return (keyboard.isExtensionShowing() && prefs.getBoolean(getContext().getString(R.string.onboarding_ab_search_slots), false)) ? FLVars.getMetaExtensionHeight(getContext(), keyboard.isPortrait()) : 0;
    }
	
	public final AnimatorSet animateHeight(boolean animated) {
		final AnimatorSet animatorSet = new AnimatorSet();
		final int topPadding = FLVars.getTopPadding(getContext(), keyboard.isPortrait());
        // Animates from the current height to the full top padding (true) or to the padding minus
        // the content inset (false); the returned set is not started here.
        ValueAnimator animator = ValueAnimator.ofInt(getHeight(), animated ? topPadding : topPadding - FLVars.getContentInset(getContext(), keyboard.isPortrait()));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) SearchPanelSpacer.this.getLayoutParams());
                params.height = (Integer) valueAnimator.getAnimatedValue();
                // offset is recomputed on every frame so getVisibleHeight tracks the animation.
                offset = topPadding - params.height;
                SearchPanelSpacer.this.setLayoutParams(params);
                invalidate();
            }
        });
        animatorSet.playTogether(animator);
		return animatorSet;
	}
	
	public final void setHeightFraction(float fraction) {
		int topPadding = FLVars.getTopPadding(getContext(), keyboard.isPortrait());
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
		// Never shrinks below the padding minus the inset, e.g. padding 200, inset 40 and fraction
		// 0.5 give max(100, 160) = 160 and an offset of 40.
		params.height = Math.max((int)(topPadding * fraction), topPadding - FLVars.getContentInset(getContext(), keyboard.isPortrait()));
		offset = topPadding - params.height;
		setLayoutParams(params);
		invalidate();
	}

    public final void refreshLayout() {
        // offset is zeroed before updateLayout recomputes it; the strip and pager heights are then
        // reset from FLVars.
        offset = 0;
        updateLayout(keyboard.isExtensionShowing());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, FLVars.getExtensionbarSize());
        tabBar.setLayoutParams(params);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, FLVars.getMaxRowSize());
        gifPager.setLayoutParams(params);
    }

}
