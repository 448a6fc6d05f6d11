/*
 * Shows a horizontal row with a fixed number of ColorButtonView slots, each labelled with a key.
 * Keys containing '#' are sticker slots, which can pulse and, when search is enabled, load an
 * image found by an Imoji search and a follow-up StickerAPI lookup. Subclasses supply the backing
 * key list and key-to-payload map; the constructor and refreshItems lay slots out from them and
 * collapse empty slots to zero size. Payloads passed to enqueue are queued, and
 * buildInsertAnimation turns them one at a time into grow animations for new keys and shrink
 * animations for leftmost slots that no longer fit. Per-button view tags link the payload, the
 * active image callback, a handler for delayed work and the image animation, so reset and removal
 * can cancel them.
 */
package com.sylato.fleksy.ui.views.colors;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.imojiapp.imoji.sdk.Callback;
import com.imojiapp.imoji.sdk.Imoji;
import com.imojiapp.imoji.sdk.ImojiApi;
import com.sylato.fleksy.extensionbar.FontManager.FontType;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.ui.utils.BaseApi;
import com.sylato.fleksy.ui.utils.StickerAPI;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.EmojiLists;
import com.sylato.fleksy.utils.FLVars;
import com.sylato.fleksy.utils.analytics.EventTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class StickerStrip extends LinearLayout {

    private static String URX_SOURCE = "urx";
    private static String IMOJI_SOURCE = "imoji";
    private static String RIFFSY_SOURCE = "riffsy";
    private static String FEATURED_SOURCE = "featured";
    private static String EMOJI_SOURCE = "emoji";
    private static final String KEYWORD_KEY = "keyword";

    /**
     * True while queueRunner has an insert in flight or posted; enqueue posts the runner only when
     * this is false, so only one insert chain runs at a time.
     */
    private boolean animating = false;
    private Handler handler = new Handler();
    private ArrayList<JSONObject> pendingItems = new ArrayList<JSONObject>();
    /**
     * Layout width used for the next buildInsertAnimation; every enqueue overwrites it, so queued
     * items use the value from the latest enqueue.
     */
    private int queuePosition = 0;
    private Runnable queueRunner = new Runnable() {
        @Override
        public void run() {
            // Each run takes the oldest pending payload, and its animation end posts the runner
            // again, so inserts play one after another; once the list is empty, this line clears
            // animating.
            animating = !pendingItems.isEmpty();
            if (animating) {
                AnimatorSet set = buildInsertAnimation(pendingItems.remove(0), queuePosition);
                set.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {}

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        handler.post(queueRunner);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {}

                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                });
                set.start();
            }
        }
    };

    private StickerAPI stickerApi;
    private ImojiApi imojiApi;

    /**
     * Keys in display order; buildInsertAnimation adds to and removes from this list when
     * isPersistent is false, so in that case it must be mutable.
     */
    protected abstract ArrayList<String> getKeys();
    /**
     * Payload for each key; read whenever a slot is configured, and updated together with getKeys
     * for non-persistent strips.
     */
    protected abstract HashMap<String, JSONObject> getPayloads();

    /**
     * Payload keys that make buildInsertAnimation call onItemAdded; with the empty default,
     * hasAnyKey returns false and onItemAdded is never called.
     */
    protected String[] getDefaultKeys() {
        return new String[0];
    }

    protected void onItemAdded(JSONObject payload) {}

    protected boolean isPersistent() {
        return true;
    }

    protected boolean shouldShowPlaceholder() {
        return false;
    }

    protected boolean isSearchEnabled() {
        return false;
    }

    public StickerStrip(Context context, int maxItems, View.OnTouchListener touchListener) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        stickerApi = new StickerAPI(context.getApplicationContext());
        imojiApi = ImojiApi.with(context);

        // Only the first maxItems keys get a slot, sized by configureItem and stretched to the
        // strip's full height.
        for (final String key : getKeys()) {
            if (getChildCount() < maxItems) {
                final ColorButtonView button = new ColorButtonView(getContext(), R.string.colors_homerow, "", FontType.FLEKSY, touchListener) {
                    @Override
                    protected int getLettersLabelRes() {
                        // Sticker slots use the candy label unless pulsing is suppressed; all
                        // other slots use the focus label.
                        return !isSuppressPulse() && getText().contains("#") ? R.string.colors_candy : R.string.colors_candyfocus;
                    }

                    @Override
                    protected float getCrackSize() {
                        return getHeight() / 2;
                    }

                    @Override
                    protected int getFontSizeFor(String value) {
                        return value.contains("#") ? FLVars.getMinFontSize() : FLVars.getMidFontSize();
                    }
                };

                // Each slot gets its own Handler, so removeCallbacksAndMessages can drop delayed
                // work for one button without touching the others.
                button.setTag(R.id.highlightHandler, new Handler());
                button.setPadding(FLVars.getCrackSize(), 0, FLVars.getCrackSize(), 0);

                JSONObject payload = getPayloads().get(key);
                int width = configureItem(button, key, payload);
                button.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
                addView(button);
            }
        }

        // Pads the strip to exactly maxItems slots with 0x0 buttons, which buildInsertAnimation
        // later fills.
        while (getChildCount() < maxItems) {
            final ColorButtonView button = new ColorButtonView(getContext(), R.string.colors_homerow, "", FontType.FLEKSY, touchListener) {
                @Override
                protected int getLettersLabelRes() {
                    return !isSuppressPulse() && getText().contains("#") ? R.string.colors_candy : R.string.colors_candyfocus;
                }

                @Override
                protected float getCrackSize() {
                    return getHeight() / 2;
                }

                @Override
                protected int getFontSizeFor(String value) {
                    return value.contains("#") ? FLVars.getMinFontSize() : FLVars.getMidFontSize();
                }
            };

            button.setTag(R.id.highlightHandler, new Handler());
            button.setPadding(FLVars.getCrackSize(), 0, FLVars.getCrackSize(), 0);
            button.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
            addView(button);
        }
    }

    /**
     * Syncs slot i with key i: a slot whose text already matches is left as it is, and slots past
     * the end of the key list are cleared and collapsed to 0x0.
     */
    public final void refreshItems() {
        for (int i = 0; i < getChildCount(); ++i) {
            final ColorButtonView button = (ColorButtonView) getChildAt(i);
            if (i < getKeys().size()) {
                String key = getKeys().get(i);
                if (!key.equals(button.getText())) {
                    JSONObject payload = getPayloads().get(key);
                    int width = configureItem(button, key, payload);
                    button.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
                }
            }
            else {
                if (!button.getText().isEmpty()) {
                    button.setText("");
                    button.setTag(R.id.highlightTag, null);
                    button.setImageDrawable(null);
                    button.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                }
            }
        }
    }

    /**
     * Sets the colour, text and payload tag for the key, and returns the slot width: the text
     * width plus six crack sizes, so text 40 px wide with a crack size of 5 gives 70.
     */
    private int configureItem(final ColorButtonView button, final String key, JSONObject payload) {
        boolean isSticker = key.contains("#");
        button.setColorKey(isSticker ? R.string.colors_homerow : R.color.invisible);
        // Clears any earlier image so a reused slot shows only the new key until its new image
        // loads.
        button.setImageDrawable(null);
        button.setText(key);
        button.setTag(R.id.highlightTag, payload);

        if (isSticker) {
            if (shouldShowPlaceholder()) {
                button.startPulse();
            }
            if (isSearchEnabled()) {
                final StickerStrip strip = this;
                // The search is posted to the button, so it runs after the current work on the UI
                // thread; the keyword is the key with every '#' removed.
                button.post(new Runnable() {
                    @Override
                    public void run() {
                        String keyword = key.replace("#", "");
                        strip.imojiApi.search(keyword, new ImojiLoadCallback(keyword, button));
                    }
                });
            }
        }
        else {
            button.stopPulse();
        }

        return button.getTextBounds().width() + 6 * FLVars.getCrackSize();
    }

    /**
     * Finds which of the payload's display keys are new and fills, for each one, the first empty
     * slot after the occupied ones. It then collapses slots from the left until the total width
     * fits the strip. When the payload yields no keys, the returned set holds no animators;
     * otherwise all grow and shrink animations play together over 200 ms, and when they end the
     * removed slots are cleared and moved to the end of the strip.
     */
    public final AnimatorSet buildInsertAnimation(final JSONObject payload, final int layoutWidth) {
        ArrayList<String> keys = collectSources(payload);

        if (hasAnyKey(payload, getDefaultKeys())) {
            onItemAdded(payload);
        }

        final AnimatorSet result = new AnimatorSet();
        if (!keys.isEmpty()) {
            // Ends as the index of the first slot filled in this call, which caps how many slots
            // the removal loop can take from the front.
            int numChildren = getChildCount();

            ArrayList<Animator> anims = new ArrayList<Animator>();
            int maxX = layoutWidth;
            // Index where the search for an empty slot resumes; children before it were already
            // scanned in this call.
            int lastUnchecked = 0;
            for (String key : keys) {
                boolean exists = false;

                // Skips a key already shown in a slot that was scanned or filled earlier in this
                // call, such as a repeated emoji.
                for (int i = 0; i < lastUnchecked; i++)
                {
                    ColorButtonView child = (ColorButtonView) getChildAt(i);
                    exists = child.getText().equals(key);

                    if (exists)
                        break;
                }

                if (exists) {
                    continue;
                }

                int x = layoutWidth;
                for (; lastUnchecked < getChildCount(); lastUnchecked++) {
                    final ColorButtonView child = (ColorButtonView) getChildAt(lastUnchecked);

                    // A slot with width is occupied. If its text matches the key, the key is
                    // already on screen: nothing is inserted and the scan for the next key starts
                    // again from zero. Otherwise x moves right by the slot's width.
                    if (child.getWidth() > 0) {
                        if (child.getText().equals(key)) {
                            lastUnchecked = 0;
                            break;
                        }

                        x += child.getWidth();
                        continue;
                    }

                    // Non-persistent strips record each new key and its payload in the backing
                    // collections as the key is shown.
                    if (!isPersistent() && !getKeys().contains(key)) {
                        getKeys().add(key);
                        getPayloads().put(key, payload);
                    }

                    final int toWidth = configureItem(child, key, payload);

                    ValueAnimator anim = ValueAnimator.ofFloat(0.0f, 1.0f);

                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float factor = (Float) animation.getAnimatedValue();
                            // Grows the slot from 0x0 to its computed width and to the strip's
                            // full height.
                            child.setLayoutParams(new LinearLayout.LayoutParams((int) (toWidth * factor), (int) (factor * getHeight())));
                        }
                    });

                    anims.add(anim);
                    numChildren = Math.min(lastUnchecked, numChildren);

                    // Worked example with layoutWidth 0: occupied slots 100 and 80 wide give x =
                    // 180, and a new key 60 wide makes maxX 240. In a strip 200 wide, the removal
                    // loop below drops the 100-wide slot, leaving 140.
                    maxX = Math.max(x, maxX) + toWidth;
                    // The next key resumes the scan just after the slot filled here.
                    lastUnchecked++;
                    break;
                }
            }

            final java.util.ArrayList<ColorButtonView> removedButtons = new java.util.ArrayList<ColorButtonView>();
            // Takes slots from index 0 onward, at most numChildren of them, while the row is still
            // wider than the strip.
            for (int i = 0; numChildren > 0 && maxX > getWidth(); ++i) {
                ColorButtonView child = (ColorButtonView) getChildAt(i);
                removedButtons.add(child);
                maxX -= child.getWidth();
                numChildren--;

                // Clearing the callback tag makes any pending image load for this slot discard its
                // result; the slot's delayed work and image animation are cancelled as well.
                child.setTag(R.id.highlightCallback, null);
                Handler handler = (Handler) child.getTag(R.id.highlightHandler);
                handler.removeCallbacksAndMessages(null);
                if (child.getTag(R.id.highlightAnim) != null) {
                    ValueAnimator anim = (ValueAnimator) child.getTag(R.id.highlightAnim);
                    anim.cancel();
                    child.setTag(R.id.highlightAnim, null);
                }

                ValueAnimator anim = ValueAnimator.ofFloat(1.0f, 0.0f);
                anim.addUpdateListener(new SizeAnimListener(child, child.getWidth(), child.getHeight()));
                anims.add(anim);
            }

            final StickerStrip strip = this;
            result.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animation) {
                    for (ColorButtonView child : removedButtons) {
                        if (child != null) {
                            // Non-persistent strips drop a removed slot's key and payload only if
                            // the slot still held a payload tag.
                            if (!isPersistent() && child.getTag(R.id.highlightTag) != null) {
                                getKeys().remove(child.getText());
                                getPayloads().remove(child.getText());
                            }
                            child.setText("");
                            child.setTag(R.id.highlightTag, null);
                            child.setImageDrawable(null);
                            // Move the cleared button to the end of the strip
                            strip.removeView(child);
                            // Freed slots then sit after the occupied ones, where the next insert
                            // scan looks for empty slots.
                            strip.addView(child);
                        }
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}
            });
            result.setDuration(200);
            result.playTogether(anims);
        }
        return result;
    }

    /**
     * Returns the payload's keyword, or an empty string when the keyword is missing.
     */
    public static String getKeyword(JSONObject payload) {
        String result = "";

        try {
            result = payload.getString(KEYWORD_KEY);
        }
        catch (final JSONException e) {
        }

        return result;
    }

    /**
     * True when any payload key equals one of the given keys; an empty key list returns false
     * without reading the payload.
     */
    public static boolean hasAnyKey(JSONObject payload, String... keys) {
        if (keys.length == 0)
            return false;

        final Iterator<String> allKeys = payload.keys();

        while (allKeys.hasNext()) {
            String key = allKeys.next();

            for (String check : keys)
                if (key.equals(check))
                    return true;
        }

        return false;
    }

    /**
     * Turns a payload into display keys: one '#keyword' entry if any of the urx, imoji, riffsy or
     * featured keys is present, followed by at most two strings from the emoji array. For example,
     * keyword cat with imoji and riffsy keys and emoji ["a","b","c"] gives ["#cat","a","b"]. A
     * missing keyword throws before any key is read, so the result is empty; a later JSON error
     * keeps whatever was collected before it.
     */
    public static ArrayList<String> collectSources(final JSONObject payload) {
        String keyword;
        Set<String> sources = new HashSet<String>();
        ArrayList<String> images = new ArrayList<String>();

        try {
            keyword = payload.getString(KEYWORD_KEY);
            Iterator<String> keys = payload.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                switch (key) {
                    case "urx":
                    case "imoji":
                    case "riffsy":
                    case "featured":
                        sources.add("#" + keyword);
                        break;
                    case "emoji":
                        // Emoji are taken only above SDK 15; below SDK 19, entries on the skip
                        // list are left out and do not count toward the limit of two.
                        if (DeviceUtils.isSdkAbove(15) && !payload.isNull(key)) {
                            JSONArray emojis = payload.getJSONArray(key);
                            for (int i = 0; i < emojis.length(); i++) {
                                String emoji = emojis.getString(i);

                                if (DeviceUtils.isSdkBelow(19) && EmojiLists.skippedEmojis().contains(emoji)) {
                                    continue;
                                }
                                images.add(emoji);
                                // Limiting to 2 emojis
                                if (images.size() == 2) {
                                    break;
                                }
                            }
                        }
                        break;
                    default:
                        continue;
                }
            }
        }
        catch (JSONException e) {
        }

        ArrayList<String> result = new ArrayList<String>();
        result.addAll(sources);
        result.addAll(images);
        return result;
    }

    /**
     * Queues the payload and starts the runner if no insert chain is active; later payloads wait
     * until the current animation ends.
     */
    public final void enqueue(JSONObject payload, int layoutWidth) {
        queuePosition = layoutWidth;
        pendingItems.add(payload);

        if (!animating) {
            animating = true;
            handler.post(queueRunner);
        }
    }

    /**
     * Empties every slot and collapses it to 0x0, cancelling its delayed work and image animation;
     * the backing keys and payloads are left unchanged.
     */
    public final void reset() {
        for (int i = 0; i < getChildCount(); ++i) {
            final ColorButtonView child = (ColorButtonView) getChildAt(i);
            child.setSuppressPulse(false);

            child.setTag(R.id.highlightCallback, null);
            Handler handler = (Handler) child.getTag(R.id.highlightHandler);
            handler.removeCallbacksAndMessages(null);
            if (child.getTag(R.id.highlightAnim) != null) {
                ValueAnimator anim = (ValueAnimator) child.getTag(R.id.highlightAnim);
                anim.cancel();
                child.setTag(R.id.highlightAnim, null);
            }
            child.setText("");
            child.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        }
    }

    /**
     * Clears pulse suppression on every slot and redraws it, which can switch sticker slots back
     * to the candy label.
     */
    public final void invalidateItems() {
        for (int i = 0; i < getChildCount(); ++i) {
            ((ColorButtonView) getChildAt(i)).setSuppressPulse(false);
            getChildAt(i).invalidate();
        }
    }

    /**
     * Handles the Imoji search for one slot. On construction it becomes the slot's callback tag,
     * so a newer search replaces the tag and reset or removal clears it, and the stale callback's
     * results are dropped at each check.
     */
    private final class ImojiLoadCallback implements Callback {
        String keyword;
        ImageView target;

        public ImojiLoadCallback(String keyword, ImageView target) {
            this.keyword = keyword;
            this.target = target;
            target.setTag(R.id.highlightCallback, this);
        }

        @Override
        public void onSuccess(Object o) {
            @SuppressWarnings("unchecked")
            final List<Imoji> imojis = (List<Imoji>) o;

            // Stops when the search found nothing or the slot already shows an image.
            if (imojis.isEmpty() || target.getDrawable() != null) return;

            if (!equals(target.getTag(R.id.highlightCallback))) return;

            // Only the first Imoji result is passed on, and the first entry of the combined
            // results and extras is the sticker that gets shown.
            stickerApi.searchWithExtras(keyword, StickerAPI.toStickerResults(new Imoji[]{imojis.get(0)}), new BaseApi.ResultCallback() {
                @Override
                public void onResult(Object o) {
                    if (o != null && o instanceof StickerAPI.SearchResult) {
                        final StickerAPI.SearchResult result = (StickerAPI.SearchResult) o;

                        ArrayList<StickerAPI.StickerResult> items = new ArrayList<StickerAPI.StickerResult>();
                        if (result.results != null) {
                            Collections.addAll(items, result.results);
                        }

                        if (result.extras != null) {
                            Collections.addAll(items, result.extras);
                        }

                        if (!items.isEmpty()) {
                            final StickerAPI.StickerResult sticker = items.get(0);
                            // The image load starts 2000 ms later and uses the thumbnail URL when
                            // there is one, falling back to the full URL.
                            target.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Glide
                                            .with(getContext())
                                            .load(sticker.thumb_url != null ? sticker.thumb_url : sticker.getURL())
                                            .dontAnimate()
                                            .into(new ViewTarget<ImageView, GlideDrawable>(target) {
                                                @Override
                                                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                                                    // Checked again because the slot may have been
                                                    // reused or cleared while the load was running.
                                                    if (!ImojiLoadCallback.this.equals(target.getTag(R.id.highlightCallback))) return;

                                                    final ImageView image = this.view;
                                                    image.setImageDrawable(resource);

                                                    // Animates the slot's width from its current width
                                                    // to its height and keeps the height unchanged; the
                                                    // animator is stored on the slot so reset and
                                                    // removal can cancel it.
                                                    final ValueAnimator anim = ValueAnimator.ofFloat((float) image.getWidth(), (float) image.getHeight());
                                                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                                        @Override
                                                        public void onAnimationUpdate(ValueAnimator animation) {
                                                            float factor = (Float) animation.getAnimatedValue();
                                                            image.setLayoutParams(new LinearLayout.LayoutParams((int) factor, image.getHeight()));
                                                        }
                                                    });
                                                    image.setTag(R.id.highlightAnim, anim);
                                                    anim.start();

                                                    // Uses the slot's own handler, so the analytics
                                                    // update one second later is dropped if the slot is
                                                    // reset or removed first.
                                                    Handler handler = (Handler) image.getTag(R.id.highlightHandler);
                                                    handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                EventTracker.getInstance(StickerStrip.this.getContext()).incrementSuperPropertyCounter(R.string.analytics_super_prop_promoted_content_slots, 1);
                                                                EventTracker.getInstance(StickerStrip.this.getContext()).incrementSuperPropertyCounter(R.string.analytics_super_prop_pcs_since_last_au, 1);
                                                            } catch (JSONException e) {
                                                                EventTracker.getInstance(StickerStrip.this.getContext());
                                                                EventTracker.logException(e);
                                                            }
                                                        }
                                                    }, 1000);
                                                }
                                            });
                                }
                            }, 2000);
                        }
                    }
                }
            });
        }

        @Override
        public void onFailure(Object o) {
            String error = (String) o;
        }
    }
}
