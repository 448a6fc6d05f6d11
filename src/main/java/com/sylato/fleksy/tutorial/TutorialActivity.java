/*
 * Runs the keyboard tutorial screen: onCreate loads the favicon assets into a shared map, takes
 * the first word of the device profile name for the greeting and builds the whole view tree in
 * code. Each time the window gains focus it checks that the default input method contains
 * "fleksy", sending the user to MainActivity otherwise, then starts the mascot pulse and medal
 * rotation and notifies touchController and the static listener. Screen touches go to
 * touchController, while animateTransition, startTapPromptLoop, rescaleFavicons and shareAward
 * work on the same views and favicon map. Pausing, stopping or destroying cancels every pending
 * post and animator, reports the close to the listener and finishes the activity.
 */
package com.sylato.fleksy.tutorial;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sylato.fleksy.buttons.PulseView;
import com.sylato.fleksy.buttons.SubpixelTextView;
import com.sylato.fleksy.buttons.TutorialView;
import com.sylato.fleksy.keyboard.EventTracker;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.activities.MainActivity;
import com.sylato.fleksy.utils.FontCache;
import com.sylato.fleksy.utils.KeyboardSettings;
import com.sylato.fleksy.utils.KeyboardUtils;
import com.sylato.fleksy.utils.TutorialCallbacks;
import com.sylato.fleksy.utils.TutorialCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Tutorial screen built entirely in code. KeyboardSettings.isCompact, read at construction and
 * in onCreate, picks a reduced layout and different wording.
 */
public class TutorialActivity extends Activity {
    public static boolean active = false;
    ImageView medalView;
    LockedSelectionEditText inputField;
    LinearLayout mascotColumn;
    LinearLayout headerRow;
    private LinearLayout contentPanel;
    private ScrollView scrollView;
    SubpixelTextView greetingView;
    SharePanel pageContainer;
    SubpixelTextView bodyView;
    SubpixelTextView tapPrompt;
    DiagonalStripeLayout progressTrack;
    private PulseView mascot;
    private Typeface typeface;
    private ObjectAnimator rotationAnimator;
    private final String tag;
    AnimatorSet slideAnimator;
    Handler handler;
    private AnimatorSet mascotAnimator;
    private final int backgroundColor;
    /**
     * Maps each file name in the favicons asset folder to its decoded bitmap, or to null when
     * loading failed; rescaleFavicons replaces entries and onDestroy recycles them.
     */
    HashMap<String, Bitmap> favicons;
    /**
     * Number of equal steps the mascot takes across the header: each animateTransition moves it by
     * (header width - mascot column width) / slideDivisor.
     */
    private final int slideDivisor;
    private final String longIntro;
    private final String shortIntro;
    private boolean largeScreen;
    private int densityDpi;
    private final String boldOpenTag;
    private final String boldCloseTag;
    private final String adverb;
    private final String adjective;
    final String pronoun;
    final String verb;
    final String complement;
    private final String closing;
    /**
     * Receives screen touches and focus events, is registered with TutorialView in onCreate, and
     * its canShare flag gates shareAward.
     */
    TutorialCallbacks touchController;
    AnimatorSet tapPromptAnimator;
    /**
     * Posted to handler by startTapPromptLoop; cancelAndFinish drops it along with all other
     * pending posts.
     */
    Runnable tapRunnable;
    /**
     * Static, so one callback serves every instance; it is told when the tutorial is shown and
     * when it closes.
     */
    static TutorialCallback listener;

    /**
     * Values that depend on KeyboardSettings.isCompact are fixed here, so a later change to that
     * flag does not reach an instance already built.
     */
    public TutorialActivity() {
        this.tag = "TutorialActivity";
        this.slideAnimator = new AnimatorSet();
        this.handler = new Handler();
        this.mascotAnimator = new AnimatorSet();
        this.backgroundColor = Color.rgb(200, 200, 200);
        this.favicons = new HashMap<>();
        this.slideDivisor = KeyboardSettings.isCompact ? 9 : 6;
        this.longIntro = "I am <b><font color='#34A0C2'>Fleksy</font></b> and I will help you type easily.<br /><br />Don't worry about being accurate,<br />I am ";
        this.shortIntro = "Hi! I'm <b><font color='#34A0C2'>Fleksy</font></b>, your keyboard";
        this.largeScreen = false;
        this.densityDpi = 0;
        this.boldOpenTag = "<b><font color='#34A0C2'>";
        this.boldCloseTag = "</font><b>";
        this.adverb = "extremely";
        this.adjective = "forgiving";
        this.pronoun = KeyboardSettings.isCompact ? "I" : "Fleksy";
        this.verb = KeyboardSettings.isCompact ? "make" : "is";
        this.complement = KeyboardSettings.isCompact ? "typing" : "amazing";
        this.closing = "awesome";
        this.touchController = new TutorialFlow(this);
        this.tapPromptAnimator = new AnimatorSet();
        this.tapRunnable = new AnimationLoopRunnable(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String str;
        String[] projection;
        AssetManager assetManager = getAssets();
        String[] strArr = null;
        try {
            strArr = assetManager.list("favicons");
        } catch (IOException e) {
        }
        int length = strArr.length;
        for (int i = 0; i < length; i++) {
            str = strArr[i];
            if (this.favicons.containsKey(str)) {
                this.favicons.remove(str);
            }
            // loadFavicon returns null on failure, so a failed asset still gets a key, mapped to
            // null.
            this.favicons.put(str, loadFavicon(str, assetManager));
        }
        // Used by every setScaledPadding call below.
        this.densityDpi = getResources().getDisplayMetrics().densityDpi;
        // Large and extra-large screen size classes set largeScreen, which is passed to
        // scaleForTablet.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            this.largeScreen = true;
        }
        // Greet the device owner by the first word of the profile name
        String fallbackName = "Friend";
        projection = new String[]{"_id", "display_name"};
        // Column 1 is display_name from the projection. A null cursor, no row, a null name or any
        // exception while reading falls back to "Friend"; a name such as "First Last" yields
        // "First".
        Cursor query = getContentResolver().query(ContactsContract.Profile.CONTENT_URI, projection, null, null, null);
        if (query != null) {
            if (query.moveToFirst()) {
                try {
                    String string = query.getString(1);
                    if (string != null) {
                        // The full display name is attached to crash reports under the key
                        // user_name before it is split.
                        com.crashlytics.android.Crashlytics.setString("user_name", string);
                        String[] split = string.split(" ");
                        if (split.length > 0) {
                            str = split[0];
                        } else {
                            str = fallbackName;
                        }
                    } else {
                        str = fallbackName;
                    }
                } catch (Exception e2) {
                    new StringBuilder("Error getting owners name: ").append(e2);
                    str = fallbackName;
                }
            } else {
                str = fallbackName;
            }
            query.close();
        } else {
            str = fallbackName;
        }
        FontCache.getInstance(this);
        this.typeface = FontCache.getFont("HelveticaNeue");
        LinearLayout linearLayout = new LinearLayout(this);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, orientation 1 is vertical and gravity 49 is
        // TOP | CENTER_HORIZONTAL; the same codes recur below.
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        linearLayout.setOrientation(1);
        linearLayout.setGravity(49);
        // Top padding is 10 in compact mode and 20 otherwise, scaled by densityDpi.
        KeyboardUtils.setScaledPadding(this.densityDpi, linearLayout, 0, KeyboardSettings.isCompact ? 10 : 20, 0, 0);
        linearLayout.setBackgroundColor(this.backgroundColor);
        linearLayout.setWeightSum(1.0f);
        LinearLayout upperColumn = new LinearLayout(this);
        upperColumn.setOrientation(1);
        upperColumn.setGravity(48);
        upperColumn.setWeightSum(1.0f);
        this.headerRow = new LinearLayout(this);
        this.headerRow.setOrientation(0);
        KeyboardUtils.setScaledPadding(this.densityDpi, this.headerRow, 20, 0, 20, 0);
        this.headerRow.setWeightSum(1.0f);
        this.mascotColumn = new LinearLayout(this);
        this.mascotColumn.setOrientation(1);
        // 81 is BOTTOM | CENTER_HORIZONTAL, so the mascot and track sit at the bottom of their
        // column.
        this.mascotColumn.setGravity(81);
        this.mascotColumn.setWeightSum(1.0f);
        this.progressTrack = new DiagonalStripeLayout(this, this, Color.rgb(225, 225, 225));
        this.mascot = new PulseView(this, Color.rgb(52, 160, 194));
        // The mascot takes 0.7 of the column height and the track 0.15, leaving 0.15 empty.
        this.mascotColumn.addView(this.mascot, new LinearLayout.LayoutParams(-1, 0, 0.7f));
        this.mascotColumn.addView(this.progressTrack, new LinearLayout.LayoutParams(-1, 0, 0.15f));
        // The mascot column fills 0.2 of the header width; the other 0.8 is the room
        // animateTransition moves it across.
        this.headerRow.addView(this.mascotColumn, new LinearLayout.LayoutParams(0, -1, 0.2f));
        // Compact mode never attaches the header row, so the mascot and track are never laid out
        // and their sizes stay 0, which makes every animateTransition step 0.
        if (!KeyboardSettings.isCompact) {
            upperColumn.addView(this.headerRow, new LinearLayout.LayoutParams(-1, 0, 0.15f));
        }
        LinearLayout pageColumn = new LinearLayout(this);
        pageColumn.setOrientation(1);
        pageColumn.setGravity(49);
        this.pageContainer = new SharePanel(this, this);
        if (!KeyboardSettings.isCompact) {
            this.pageContainer.setBackgroundColor(Color.rgb(225, 225, 225));
        }
        this.scrollView = new ScrollView(this);
        // 2 is OVER_SCROLL_NEVER.
        this.scrollView.setOverScrollMode(2);
        this.scrollView.setScrollbarFadingEnabled(true);
        this.scrollView.setOnTouchListener(new TutorialTouchListener(this));
        LinearLayout textColumn = new LinearLayout(this);
        textColumn.setOrientation(1);
        LinearLayout greetingRow = new LinearLayout(this);
        greetingRow.setOrientation(0);
        greetingRow.setWeightSum(1.0f);
        this.medalView = new ImageView(this);
        KeyboardUtils.setScaledPadding(this.densityDpi, this.medalView, 0, 10, 0, 10);
        this.medalView.setImageBitmap(this.favicons.get("medal01.png"));
        this.medalView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        if (!KeyboardSettings.isCompact) {
            greetingRow.addView(this.medalView, new LinearLayout.LayoutParams(0, -1, 0.2f));
        }
        this.greetingView = new SubpixelTextView(this);
        KeyboardUtils.setScaledPadding(this.densityDpi, this.greetingView, 0, 20, 0, 20);
        this.greetingView.setTypeface(this.typeface);
        // Unit 1 is COMPLEX_UNIT_DIP; every text size passes through scaleForTablet with
        // largeScreen.
        this.greetingView.setTextSize(1, KeyboardUtils.scaleForTablet(this.largeScreen, 30.0f));
        this.greetingView.setTextColor(Color.rgb(50, 50, 50));
        // htmlEncode turns characters such as < and & in the name into entities, so Html.fromHtml
        // shows them as text; the two &emsp; entities indent the greeting.
        this.greetingView.setText(Html.fromHtml("&emsp;&emsp;Hi " + TextUtils.htmlEncode(str) + "!"));
        greetingRow.addView(this.greetingView, new LinearLayout.LayoutParams(0, -2, 1.0f));
        if (!KeyboardSettings.isCompact) {
            textColumn.addView(greetingRow, new LinearLayout.LayoutParams(-1, -2));
        }
        this.bodyView = new SubpixelTextView(this);
        if (!KeyboardSettings.isCompact) {
            KeyboardUtils.setScaledPadding(this.densityDpi, this.bodyView, 20, 0, 20, 0);
        }
        this.bodyView.setTextColor(Color.rgb(64, 64, 64));
        this.bodyView.setGravity(49);
        // Five fixed lines keep the body height constant whatever text is set later.
        this.bodyView.setLines(5);
        this.bodyView.setTypeface(this.typeface);
        this.bodyView.setTextSize(1, KeyboardUtils.scaleForTablet(this.largeScreen, KeyboardSettings.isCompact ? 20 : 18));
        this.bodyView.setText(Html.fromHtml(KeyboardSettings.isCompact ? "Hi! I'm <b><font color='#34A0C2'>Fleksy</font></b>, your keyboard" : "I am <b><font color='#34A0C2'>Fleksy</font></b> and I will help you type easily.<br /><br />Don't worry about being accurate,<br />I am "), TextView.BufferType.SPANNABLE);
        textColumn.addView(this.bodyView);
        this.tapPrompt = new SubpixelTextView(this);
        this.tapPrompt.setTextColor(Color.rgb(64, 64, 64));
        this.tapPrompt.setGravity(49);
        this.tapPrompt.setTypeface(this.typeface);
        this.tapPrompt.setTextSize(1, KeyboardUtils.scaleForTablet(this.largeScreen, 18.0f));
        this.tapPrompt.setLines(2);
        this.tapPrompt.setText(Html.fromHtml("<b><font color='#34A0C2'>Tap to Begin</font></b>"));
        // Starts invisible; startTapPromptLoop builds the fade from 0 to 1 and back.
        this.tapPrompt.setAlpha(0.0f);
        if (!KeyboardSettings.isCompact) {
            textColumn.addView(this.tapPrompt);
        }
        LinearLayout panelFrame = new LinearLayout(this);
        if (!KeyboardSettings.isCompact) {
            panelFrame.setBackgroundColor(Color.argb(10, 0, 0, 0));
        }
        KeyboardUtils.setScaledPadding(this.densityDpi, panelFrame, 2, 0, 2, 4);
        this.scrollView.addView(textColumn, new LinearLayout.LayoutParams(-1, -2));
        this.pageContainer.addView(this.scrollView, new LinearLayout.LayoutParams(-1, -2));
        if (!KeyboardSettings.isCompact) {
            this.pageContainer.attachViews();
        }
        panelFrame.addView(this.pageContainer);
        this.contentPanel = new LinearLayout(this);
        if (!KeyboardSettings.isCompact) {
            KeyboardUtils.setScaledPadding(this.densityDpi, this.contentPanel, 20, 0, 20, 0);
        }
        this.contentPanel.addView(panelFrame, new LinearLayout.LayoutParams(-1, -2));
        pageColumn.addView(this.contentPanel, new LinearLayout.LayoutParams(-1, -2));
        // Without the 0.15 header row the page column takes the whole weight, 1.0 instead of 0.75.
        upperColumn.addView(pageColumn, new LinearLayout.LayoutParams(-1, 0, KeyboardSettings.isCompact ? 1.0f : 0.75f));
        this.inputField = new LockedSelectionEditText(this, this);
        // 16385 is TYPE_CLASS_TEXT (1) combined with TYPE_TEXT_FLAG_CAP_SENTENCES (16384).
        this.inputField.setInputType(16385);
        this.inputField.setHint("Tap To Begin!");
        this.inputField.setSingleLine(true);
        this.inputField.setTextSize(1, KeyboardUtils.scaleForTablet(this.largeScreen, 21.0f));
        // No cursor and a transparent background leave only the hint and typed text visible above
        // the underline added below.
        this.inputField.setCursorVisible(false);
        this.inputField.setTextColor(Color.rgb(50, 50, 50));
        this.inputField.setBackgroundColor(0);
        // Reaches the input method as EditorInfo.privateImeOptions when this field is focused.
        this.inputField.setPrivateImeOptions("FleksyTutorial");
        linearLayout.addView(upperColumn, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        LinearLayout underline = new LinearLayout(this);
        KeyboardUtils.setScaledPadding(this.densityDpi, underline, 22, 0, 22, 0);
        View view = new View(this);
        view.setBackgroundColor(Color.rgb(52, 160, 194));
        underline.addView(view, new LinearLayout.LayoutParams(-1, -1));
        // A LayoutParams height of 3 is in pixels, giving a 3 px line inset by 22 scaled units on
        // each side.
        linearLayout.addView(underline, new LinearLayout.LayoutParams(-1, 3));
        linearLayout.addView(this.inputField);
        this.pageContainer.hideShareBar();
        // The listener is set statically on TutorialView, not on one view instance.
        TutorialView.setListener(this.touchController);
        setContentView(linearLayout);
        // The window background matches the root colour, so no other colour shows around the
        // content.
        getWindow().getDecorView().setBackgroundColor(this.backgroundColor);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventTracker.sendScreenView("Tutorial");
    }

    public static void setTutorialListener(TutorialCallback tutorialCallback) {
        listener = tutorialCallback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Masking with 255 (ACTION_MASK) drops the pointer index, and 0 is ACTION_DOWN: each new
        // touch moves focus to the input field before touchController is told.
        switch (motionEvent.getAction() & 255) {
            case 0:
                boolean requestFocus = this.inputField.requestFocus();
                new StringBuilder("onActionDown ").append(requestFocus);
                this.touchController.onScreenTouched();
                break;
            default:
                break;
        }
        // The event still goes to the default handling, whose result is returned.
        return super.onTouchEvent(motionEvent);
    }

    /**
     * This only builds slideAnimator with a start delay of delay ms; nothing here starts it. Order:
     * the progress track drops out, then the panel slides out left, its text is swapped and it
     * slides back in from the right while the mascot moves, then the track returns. Sizes are read
     * now, so before layout they are 0 and nothing moves.
     */
    public final void animateTransition(String greeting, String body, int delay) {
        // Cancelling the previous set first keeps two transitions from animating the same views at
        // once.
        this.slideAnimator.cancel();
        this.slideAnimator = new AnimatorSet();
        ObjectAnimator ofFloat = ObjectAnimator.ofFloat(this.progressTrack, "translationY", new float[]{0.0f, (float) this.progressTrack.getHeight()});
        ofFloat.setDuration(200);
        ofFloat.addListener(new FadeOutListener(this));
        Animator ofFloat2 = ObjectAnimator.ofFloat(this.contentPanel, "translationX", new float[]{0.0f, (float) (-this.contentPanel.getWidth())});
        // TextSwapListener gets the new greeting and body, so the swap is tied to the slide-out
        // animation.
        ofFloat2.addListener(new TextSwapListener(this, greeting, body));
        Animator ofFloat3 = ObjectAnimator.ofFloat(this.contentPanel, "translationX", new float[]{(float) this.contentPanel.getWidth(), 0.0f});
        Animator ofFloat4 = ObjectAnimator.ofFloat(this.progressTrack, "translationY", new float[]{(float) this.progressTrack.getHeight(), 0.0f});
        ofFloat4.setDuration(200);
        ofFloat4.addListener(new FadeInListener(this));
        AnimatorSet animatorSet = new AnimatorSet();
        // AnimatorSet.setDuration overrides each child, so the slide-out and slide-in take 750 ms
        // each, 1500 ms in all.
        animatorSet.setDuration(750);
        animatorSet.playSequentially(new Animator[]{ofFloat2, ofFloat3});
        AnimatorSet animatorSet2 = new AnimatorSet();
        Collection<Animator> arrayList = new ArrayList<>();
        // Move the mascot one step right, clamped so it stays inside the header row
        float width = (float) ((this.headerRow.getWidth() - this.mascotColumn.getWidth()) / this.slideDivisor);
        // The step uses integer division: a 1000 px header and a 200 px mascot column with divisor
        // 6 give 800 / 6 = 133 px. The same variable is then reused as the overshoot: with the
        // header at x 0 and the column at x 700, 700 + 133 + 200 = 1033 passes the right edge 1000
        // by 33, so the move shrinks to 100; otherwise nothing is taken off.
        if (this.mascotColumn.getX() + width + ((float) this.mascotColumn.getWidth()) > this.headerRow.getX() + ((float) this.headerRow.getWidth())) {
            width = ((this.mascotColumn.getX() + width) + ((float) this.mascotColumn.getWidth())) - (this.headerRow.getX() + ((float) this.headerRow.getWidth()));
        } else {
            width = 0.0f;
        }
        // A single value animates from the current translationX to current + step - overshoot, so
        // the steps add up across calls.
        ObjectAnimator ofFloat5 = ObjectAnimator.ofFloat(this.mascotColumn, "translationX", new float[]{(this.mascotColumn.getTranslationX() + ((float) ((this.headerRow.getWidth() - this.mascotColumn.getWidth()) / this.slideDivisor))) - width});
        // 1500 ms matches the two 750 ms slides that play beside it.
        ofFloat5.setDuration(1500);
        arrayList.add(ofFloat5);
        arrayList.add(animatorSet);
        animatorSet2.playTogether(arrayList);
        this.slideAnimator.setStartDelay((long) delay);
        // Track down, then mascot and panel together, then track back up.
        this.slideAnimator.playSequentially(new Animator[]{ofFloat, animatorSet2, ofFloat4});
        // On an AnimatorSet the interpolator is passed to every child, overriding their own.
        this.slideAnimator.setInterpolator(new DecelerateInterpolator(2.0f));
    }

    /**
     * Builds a 1.5 s fade from 0 to 1 and back into a fresh tapPromptAnimator without starting it
     * here, then posts tapRunnable to handler.
     */
    static void startTapPromptLoop(TutorialActivity activity) {
        activity.tapPromptAnimator.cancel();
        activity.tapPromptAnimator = new AnimatorSet();
        ObjectAnimator ofFloat = ObjectAnimator.ofFloat(activity.tapPrompt, "alpha", new float[]{0.0f, 1.0f, 0.0f});
        ofFloat.setDuration(1500);
        activity.tapPromptAnimator.play(ofFloat);
        activity.handler.post(activity.tapRunnable);
    }

    @Override
    protected void onResume() {
        // Both are null-checked because mascotAnimator starts as an empty set and rotationAnimator
        // is only built in onWindowFocusChanged.
        if (this.mascotAnimator != null) {
            this.mascotAnimator.start();
        }
        if (this.rotationAnimator != null) {
            this.rotationAnimator.start();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Each pause, stop and destroy runs cancelAndFinish, so leaving the foreground ends the
        // activity and onTutorialClosed can reach the listener more than once for one instance.
        cancelAndFinish();
        super.onPause();
    }

    @Override
    protected void onStop() {
        cancelAndFinish();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        cancelAndFinish();
        // Frees the pixel memory of each bitmap in the map, including those rescaleFavicons put
        // in.
        for (Bitmap recycle : this.favicons.values()) {
            recycle.recycle();
        }
        super.onDestroy();
    }

    private void cancelAndFinish() {
        // Passing null to removeCallbacksAndMessages removes every pending post on handler,
        // including tapRunnable. Each animator is null-checked, and the listener is told the
        // tutorial closed, with true, before finish is called.
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
        if (this.tapPromptAnimator != null) {
            this.tapPromptAnimator.cancel();
        }
        if (this.mascotAnimator != null) {
            this.mascotAnimator.cancel();
        }
        if (this.rotationAnimator != null) {
            this.rotationAnimator.cancel();
        }
        if (listener != null) {
            listener.onTutorialClosed(true);
        }
        finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        new StringBuilder("Focus Changed! ").append(hasFocus);
        if (hasFocus) {
            // The secure setting holds the component name of the default input method; the check
            // is a case-sensitive substring match, and a missing value counts as not selected.
            String string = Settings.Secure.getString(getContentResolver(), "default_input_method");
            // Send the user to the settings if Fleksy is not the current keyboard
            boolean notSelected;
            if (string == null) {
                notSelected = true;
            } else {
                notSelected = !string.contains("fleksy");
            }
            // Returning here skips the animations and the callbacks below.
            if (notSelected) {
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
                return;
            }
            // A fresh pulse from the mascot replaces mascotAnimator only when it is not running,
            // so repeated focus gains do not stack pulses.
            if (!this.mascotAnimator.isRunning()) {
                this.mascotAnimator = this.mascot.createPulse();
                this.mascotAnimator.start();
            }
            if (this.rotationAnimator == null || !this.rotationAnimator.isRunning()) {
                // One full turn every 5000 ms; a null interpolator makes it linear, and repeat
                // count -1 (INFINITE) keeps it turning.
                this.rotationAnimator = ObjectAnimator.ofFloat(this.medalView, "rotation", new float[]{0.0f, 360.0f});
                this.rotationAnimator.setDuration(5000);
                this.rotationAnimator.setInterpolator(null);
                this.rotationAnimator.setRepeatCount(-1);
                this.rotationAnimator.start();
            }
            this.touchController.onWindowFocused();
            if (listener != null) {
                listener.onTutorialShown();
            }
        }
    }

    /**
     * Returns null when the asset cannot be opened or decoded. Errors are reported, not thrown.
     */
    private static Bitmap loadFavicon(String fileName, AssetManager assetManager) {
        Bitmap bitmap = null;
        fileName = "favicons/" + fileName;
        // Try-with-resources closes the asset stream whether or not decoding succeeds.
        try (InputStream in = assetManager.open(fileName, AssetManager.ACCESS_BUFFER)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            new StringBuilder("Could not open image ").append(fileName).append(": ").append(e);
            EventTracker.logException(e);
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Scales every favicon whose file name starts with prefix to the given height, keeping its
     * aspect ratio, and replaces the map entry. Example: a 200 x 100 image with height 50 becomes
     * 100 x 50. Sizes are truncated to int, and a height below 1 gives a zero size, which
     * createScaledBitmap rejects.
     */
    public final void rescaleFavicons(String prefix, float height) {
        for (String fileName : this.favicons.keySet()) {
            if (fileName.startsWith(prefix)) {
                Bitmap bitmap = this.favicons.get(fileName);
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) ((height * ((1.0f * ((float) bitmap.getWidth())) / ((float) bitmap.getHeight())))), (int) height, true);
                // Putting a new value under an existing key is not a structural change, so the
                // keySet iteration does not fail.
                this.favicons.put(fileName, bitmap);
            }
        }
    }

    // Saves the award image to external storage and shares it, preferring an app whose name contains appName
    static void shareAward(TutorialActivity activity, String appName, String chooserTitle) {
        // Does nothing unless touchController.canShare is set.
        if (activity.touchController.canShare) {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("image/png");
            Bitmap bitmap = activity.favicons.get("award.png");
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
            // mkdirs returns false when the directory already exists; its result is not checked.
            File directory = new File(Environment.getExternalStorageDirectory() + File.separator + "FleksyImages" + File.separator);
            directory.mkdirs();
            KeyboardUtils.prepareDirectory(directory);
            File file = new File(directory, "tutorial_award.png");
            // Each call overwrites the same file; on a write error the method returns before any
            // share starts.
            try (FileOutputStream fileStream = new FileOutputStream(file)) {
                fileStream.write(byteStream.toByteArray());
                fileStream.flush();
                fileStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            intent.putExtra("android.intent.extra.TEXT", "How Fleksy is your keyboard?");
            // The stream URI is built from the same path as the file written above.
            intent.putExtra("android.intent.extra.STREAM", Uri.parse("file://" + Environment.getExternalStorageDirectory().getPath() + File.separator + "FleksyImages" + File.separator + "tutorial_award.png"));
            List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, 0);
            if (!list.isEmpty()) {
                for (ResolveInfo info : list) {
                    // Both names are lowercased before the substring test but appName is not, so
                    // only a lowercase appName can match. The first matching activity pins the
                    // intent to its package; with no match the chooser lists every app that
                    // accepts it.
                    if (!info.activityInfo.packageName.toLowerCase().contains(appName) && !info.activityInfo.name.toLowerCase().contains(appName)) {
                        continue;
                    }
                    intent.setPackage(info.activityInfo.packageName);
                    break;
                }
            }
            try {
                // A failure to start the chooser is logged, not thrown.
                activity.startActivity(Intent.createChooser(intent, chooserTitle));
            } catch (Exception e) {
                new StringBuilder("Problem Opening ").append(appName).append(" app");
                EventTracker.logException(e);
            }
        }
    }

    /**
     * Back opens MainActivity, finishes this activity and plays slide-left animations in compact
     * mode or slide-right ones otherwise; returning true consumes the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // With FLAG_ACTIVITY_CLEAR_TOP an existing Preferences instance is reused and the
        // activities above it are closed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            if (KeyboardSettings.isCompact) {
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            } else {
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
            }
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        // Back is consumed on key up too, so the default back handling in onKeyUp never runs.
        return keyCode == KeyEvent.KEYCODE_BACK ? true : super.onKeyUp(keyCode, keyEvent);
    }
}
