/*
 * Drives the keyboard side of an interactive tutorial: it replays scripted typing as timed tasks
 * that flash keys and report text to a static TutorialListener, keeps a cursor into a resource
 * array of suggestion strings, and loops hint animations of two DotView markers added to the
 * parent view. The constructor stores the newest instance in a static slot, so the static start
 * and resume entry points reach it once a listener is set. A script goes through showCandies,
 * whose main-looper timeline ends in a runnable that calls animateCandy. Each looping AnimatorSet
 * lives in one field, is restarted by CandyAnimatorListener when it ends, and stops only when
 * resetCandy cancels it. With no listener set, key checks pass and scripted tasks only reset
 * keyboard state.
 */
package com.sylato.fleksy.extensionbar;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.sylato.fleksy.SDKImpl.KeyInfo;
import com.sylato.fleksy.controller.KeyboardController;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.tutorial.activities.TutorActivity;
import com.sylato.fleksy.tutorial.control.TutorialListener;
import com.sylato.fleksy.ui.views.widgets.DotView;
import com.sylato.fleksy.utils.CandyCallback;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.FLVars;

import java.util.Locale;

public final class TutorCandyPresenter implements CandyCallback {
    /**
     * Shared by every instance and by the static entry points; null means no tutorial is driving
     * the keyboard.
     */
    private static TutorialListener candyListener;
    /**
     * Replaced by each constructor call, so resume always targets the most recently built
     * presenter.
     */
    private static TutorCandyPresenter current;
    private final int screenWidth;
    KeyboardController host;
    /**
     * Starts as an empty set so resetCandy can cancel it before any animation was built;
     * CandyAnimatorListener restarts whatever set this field holds.
     */
    private AnimatorSet animator;
    private DotView leftCandy;
    private DotView rightCandy;
    /**
     * Only slot 0 is rewritten at run time, by showCandies with the last scripted input.
     */
    private String[] candies;
    /**
     * Stays 0 until showFirstCandy sets it to 1; nextCandy keeps it inside the array bounds.
     */
    private int candyIndex;
    /**
     * Flipped each time nextCandy tries to step below index 0.
     */
    private boolean candyReversed;
    /**
     * Both handlers run on the main looper; mainHandler carries the script timeline, while
     * uiHandler carries key flashes and sounds.
     */
    private Handler mainHandler;
    private Handler uiHandler;
    /**
     * True from showCandies until the timeline's cleanup runnable or cancelPending.
     */
    private boolean running = false;
    /**
     * Describes only the last scripted word: true when that word also got a whole-word task.
     */
    private boolean pendingTail = false;
    private int candySize;
    private int candyHalfOffset;
    private float candyRange;
    private CandyTask pendingTask;

    /**
     * Both dots start fully transparent, so they stay invisible until an animation fades them in.
     */
    public TutorCandyPresenter(KeyboardController host, ViewGroup parent) {
        animator = new AnimatorSet();
        this.host = host;
        mainHandler = new Handler(host.getFleksy().getMainLooper());
        uiHandler = new Handler(host.getFleksy().getMainLooper());
        screenWidth = DeviceUtils.getScreenWidth(host.getFleksy());
        leftCandy = new DotView(host.getFleksy());
        rightCandy = new DotView(host.getFleksy());
        leftCandy.setAlpha(0);
        rightCandy.setAlpha(0);
        parent.addView(leftCandy);
        parent.addView(rightCandy);
        candies = host.getFleksy().getResources().getStringArray(R.array.tutor_candies);
        current = this;
    }

    /**
     * The single flag shows or hides both dots together; INVISIBLE keeps their layout space.
     */
    public final void setCandiesVisible(boolean left) {
        leftCandy.setVisibility(left ? View.VISIBLE : View.INVISIBLE);
        rightCandy.setVisibility(left ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Hands the keys to the tutorial screen and starts the demonstration on the keyboard's
     * presenter, paused on the first card.
     */
    public static void start(TutorActivity activity) {
        setListener(activity);
        resume();
    }

    /**
     * Starts the demonstration on the keyboard's presenter; the keyboard runs it when it takes the
     * tutorial's field, so it starts whether the keyboard or the tutorial screen comes first.
     */
    public static void resume() {
        // Needs both a presenter and a listener; if either is missing this does nothing, and a
        // later call must repeat it.
        if (current != null && candyListener != null) {
            current.startTutorial(true);
        }
    }

    public static void setListener(TutorialListener listener) {
        candyListener = listener;
    }

    public static TutorialListener getListener() {
        return candyListener;
    }

    public static void clearListener() {
        candyListener = null;
    }

    public final void updateCandySize() {
        // Integer arithmetic, so this equals row size plus a third of the padding, rounded down;
        // row size 40 and padding 6 give (120 + 6) / 3 = 42, and a half offset of 21.
        candySize = (FLVars.getRowSize() * 3 + FLVars.getCandyPadding()) / 3;
        candyHalfOffset = candySize / 2;
        leftCandy.setLayoutParams(new RelativeLayout.LayoutParams(candySize, candySize));
        rightCandy.setLayoutParams(new RelativeLayout.LayoutParams(candySize, candySize));
    }

    public final boolean isRunning() {
        return running;
    }

    public static boolean isListenerMissing() {
        // Also true once the listener reports done, which makes nextCandy return null.
        return candyListener == null || candyListener.isDone();
    }

    public static boolean isFinished() {
        // True when no listener is set or when the listener reports itself active.
        return candyListener == null || candyListener.isActive();
    }

    /**
     * Returns true when no listener is set; otherwise the listener decides whether this code and
     * meta state fit the expected sequence.
     */
    public static boolean checkKeyEvent(int event, int meta) {
        // remap codes before checking them against the listener
        if (event == 5) {
            event = 12315;
        }

        // Three codes are rewritten before the check: 5 becomes 12315, 1231 becomes 12319 and
        // 12317 becomes 1236; any other code passes through unchanged.
        if (event == 1231) {
            event = 12319;
        } else if (event == 12317) {
            event = 1236;
        }

        return candyListener == null || candyListener.checkSequence(Integer.valueOf(event), meta);
    }

    private static ObjectAnimator fadeIn(DotView view) {
        return ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), 0.75f)
                .setDuration(300);
    }

    private static ObjectAnimator fadeOut(DotView view) {
        // A dot that is already transparent is treated as fully faded in, so the fade still runs
        // from 0.75 down to 0 instead of holding at zero.
        float current = view.getAlpha() > 0f ? view.getAlpha() : 0.75f;
        return ObjectAnimator.ofFloat(view, "alpha", current, 0.0f)
                .setDuration(300);
    }

    private static ObjectAnimator scaleDown(DotView view) {
        return ObjectAnimator.ofFloat(view, "scale", 1.0f, 0.65f)
                .setDuration(300);
    }

    private static ObjectAnimator scaleUp(DotView view) {
        return ObjectAnimator.ofFloat(view, "scale", 0.65f, 1.0f)
                .setDuration(300);
    }

    private AnimatorSet scaleUpAndFadeOut(DotView view) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                scaleUp(view),
                fadeOut(view));
        return set;
    }

    /**
     * Builds the same scale and fade as scaleDown and fadeIn; the start alpha is read when the set
     * is built, not when it runs.
     */
    private AnimatorSet scaleDownAndFadeIn(DotView view) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(view, "scale", 1.0f, 0.65f)
                        .setDuration(300),
                ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), 0.75f)
                        .setDuration(300));
        return set;
    }

    @Override
    public final void startTutorial(boolean pausedOnTip) {
        // Registers this presenter as the tutorial screen's session before the listener is told
        // whether to wait.
        TutorActivity.setSession(this);
        if (candyListener != null) {
            // The listener waits only when a paused start was asked for and it is already paused.
            candyListener.setWaiting(pausedOnTip && candyListener.isPaused());
        }
    }

    @Override
    public final void showCandies(String[] inputs, final String[] targets, final Integer skipAnim, final boolean pausePrompt) {
        host.resetPredictions();
        running = true;
        // Cancels any running hint and clears earlier script tasks from mainHandler before new
        // ones are posted.
        resetCandies();
        final TutorCandyPresenter presenter = this;
        // Timeline in milliseconds: the first letter runs after 500 ms and each later task 250 ms
        // after the previous one.
        int len = 500;

        Runnable cleanupRunnable = new Runnable() {
            @Override
            public final void run() {
                // Runs after every posted task, because it is posted with the final, largest
                // delay.
                presenter.running = false;

                // Moves the suggestion cursor to index 1 and shows that entry only when the last
                // word ended with a whole-word task.
                if (presenter.pendingTail && candyListener != null) {
                    presenter.showFirstCandy(1);
                    candyListener.showText(presenter.currentCandy());
                }

                // animateCandy resets the dots and clears mainHandler again; a null skipAnim maps
                // to 0, which matches no case and starts no animation.
                presenter.animateCandy(skipAnim);
            }
        };

        // Extra entries in the longer of the two arrays are ignored.
        for (int i = 0; i < inputs.length && i < targets.length; i++) {
            final String inputText = inputs[i];
            final String targetText = targets[i];
            StringBuilder seq = new StringBuilder();

            // Each letter posts the prefix typed so far; for "hi" the tasks carry "h" at 500 ms
            // and "hi" at 750 ms, leaving len at 1000.
            for (char ch : inputText.toCharArray()) {
                seq.append(Character.toString(ch));
                pendingTask = new CandyTask(seq.toString(), null);
                mainHandler.postDelayed(pendingTask, len);
                len += 250;
            }
            pendingTail = false;

            // whole word typed: post the target word
            if (inputText.length() == targetText.length() && (i < inputs.length - 1 || pausePrompt)) {
                // Only when input and target have the same length, and only for a word that is not
                // last unless pausePrompt is set; with pausePrompt, "hi" gets its whole-word task
                // at 1000 + 2000 = 3000 ms and cleanup at 3250 ms.
                pendingTask = new CandyTask(targetText, targetText);
                if (pausePrompt) len += 2000;
                mainHandler.postDelayed(pendingTask, len);
                len += 250;
                pendingTail = true;
            }

            // Overwritten on every pass, so slot 0 ends up holding the last input, trimmed.
            candies[0] = inputText.trim();
        }

        // Without a whole-word task for "hi", cleanup runs at 1000 ms.
        mainHandler.postDelayed(cleanupRunnable, len);
    }

    @Override
    public final void setSuggestionsShown(boolean buildCandies) {
        if (buildCandies) {
            // Sends the whole array with the current cursor, so the host shows the same index that
            // currentCandy returns.
            host.setExtensionSuggestionsWithIndex(candies, candyIndex);
        } else {
            host.resetPredictions();
        }
    }

    @Override
    public final void showWords(String... jumbEntries) {
        if (jumbEntries != null) {
            host.setHighlightWords(jumbEntries);
        }
    }

    @Override
    public final void showFirstCandy(int step) {
        // The cursor restarts at 1 and the reversed flag is cleared, whatever step is passed.
        candyIndex = 1;
        candyReversed = false;
        host.setExtensionSuggestionsWithIndex(candies, candyIndex);
    }

    @Override
    public final void showExtensionRow() {
        host.changeExtensionVisibility(true);
    }

    /**
     * Repeats the timeline of showCandies, including the pendingTail and slot 0 updates, but posts
     * no cleanup runnable and returns the total delay.
     */
    private int scheduleCandies(String[] inputs, final String[] targets, boolean pausePrompt) {
        int len = 500;
        for (int i = 0; i < inputs.length && i < targets.length; i++) {
            final String inputText = inputs[i];
            final String targetText = targets[i];
            StringBuilder seq = new StringBuilder();

            for (char ch : inputText.toCharArray()) {
                seq.append(Character.toString(ch));
                pendingTask = new CandyTask(seq.toString(), null);
                mainHandler.postDelayed(pendingTask, len);
                len += 250;
            }
            pendingTail = false;

            if (inputText.length() == targetText.length() && (i < inputs.length - 1 || pausePrompt)) {
                pendingTask = new CandyTask(targetText, targetText);
                if (pausePrompt) len += 2000;
                mainHandler.postDelayed(pendingTask, len);
                len += 250;
                pendingTail = true;
            }

            candies[0] = inputText.trim();
        }
        return len;
    }

    @Override
    public final void animateCandy(Integer action) {
        // Null is treated as 0, which reaches the default branch.
        if (action == null) {
            action = 0;
        }

        // Cancels the current set first, so its listener sees a cancel and does not restart it
        // once the new animation replaces the field.
        resetCandies();

        switch (action) {
            // Moves the tutorial on through the listener and leaves both dots faded out.
            case -1231:
                if (candyListener != null) {
                    candyListener.advance();
                }
                break;
            case 1236:
                // Same vertical path as slideInUp: from the base offset down by two dot sizes.
                animator = buildCandyAnimation(screenWidth / 2f - candyHalfOffset, 0, candySize << 1, "y", leftCandy);
                animator.addListener(new CandyAnimatorListener());
                animator.start();
                break;
            case 1237:
                slideDownAndUp();
                break;
            case 1239:
                slideDownAndUp();
                break;
            case 12310:
                // Same horizontal path as slideFromRight: from two thirds of the screen width to
                // one dot size left of one third.
                float startX = screenWidth * 2 / 3f;
                float endX = screenWidth / 3f - candySize;
                animator = buildCandyAnimation(startX, candySize, endX, "x", leftCandy);
                animator.addListener(new CandyAnimatorListener());
                animator.start();
                break;
            case 12312:
                animator = buildCandyAnimation(screenWidth / 2f - candyHalfOffset, 0, -candySize, "y", leftCandy);
                animator.addListener(new CandyAnimatorListener());
                animator.start();
                break;
            case 12315:
                float pauseX = screenWidth / 3f;
                float resumeX = screenWidth * 2 / 3f;
                animator = buildCandyAnimation(pauseX - candySize, candySize, resumeX, "x", leftCandy);
                animator.addListener(new CandyAnimatorListener());
                animator.start();
                break;
            case 12316:
                slideUpAndDown();
                break;
            case 12318:
                // Same as slideInward: both dots pulse in place on either side of the screen's
                // middle third.
                AnimatorSet left = buildCandyAt(screenWidth / 3f - candySize, candySize, leftCandy);
                AnimatorSet right = buildCandyAt(screenWidth * 2 / 3f, candySize, rightCandy);
                animator = new AnimatorSet();
                animator.playTogether(left, right);
                animator.addListener(new CandyAnimatorListener());
                animator.start();
                break;
            case 12319:
                // Same path as slideOutDown: from two dot sizes below the base offset back up to
                // it.
                animator = buildCandyAnimation(screenWidth / 2f - candyHalfOffset, candySize << 1, 0, "y", leftCandy);
                animator.addListener(new CandyAnimatorListener());
                animator.start();
                break;
            case 12320:
                slideUpAndDown();
                break;
            default:
                break;
        }
    }

    @Override
    public final String nextCandy(boolean advance) {
        if (isListenerMissing()) {
            return null;
        }

        if (advance) {
            candyIndex++;
        } else {
            candyIndex--;
        }

        // Clamps at the last entry; with three entries, advancing from index 2 stays at 2.
        if (candyIndex >= candies.length) {
            candyIndex--;
        } else if (candyIndex < 0) {
            // Stepping back from 0 stays at 0, toggles the reversed flag and passes the new flag
            // to the host's prediction visibility.
            candyIndex++;
            candyReversed = !candyReversed;
            host.setPredictionsVisible(candyReversed);
        }

        return candies[candyIndex];
    }

    @Override
    public final void refreshCandy() {
        host.setSuggestionIndex(candyIndex);
    }

    @Override
    public final boolean isReversed() {
        return candyReversed;
    }

    @Override
    public final String currentCandy() {
        return candies[candyIndex];
    }

    @Override
    public final void stopAll() {
        // Resetting first cancels the animation, then cancelPending clears both handlers and marks
        // the script as stopped.
        resetCandies();
        cancelPending();
    }

    @Override
    public final void resetCandies() {
        resetCandy(leftCandy);
        resetCandy(rightCandy);
    }

    @Override
    public final void cancelPending() {
        // Passing null removes every pending runnable and message of this handler.
        mainHandler.removeCallbacksAndMessages(null);
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        running = false;
    }

    @Override
    public final void slideFromLeft() {
        float pauseX = screenWidth / 3f;
        float resumeX = screenWidth * 2 / 3f;
        animator = buildCandyAnimation(pauseX - candySize, candySize, resumeX, "x", leftCandy);
        animator.addListener(new CandyAnimatorListener());
        animator.start();
    }

    @Override
    public final void slideFromRight() {
        float startX = screenWidth * 2 / 3f;
        float endX = screenWidth / 3f - candySize;
        animator = buildCandyAnimation(startX, candySize, endX, "x", leftCandy);
        animator.addListener(new CandyAnimatorListener());
        animator.start();
    }

    @Override
    public final void slideOutUp() {
        animator = buildCandyAnimation(screenWidth / 2f - candyHalfOffset, 0, -candySize, "y", leftCandy);
        animator.addListener(new CandyAnimatorListener());
        animator.start();
    }

    @Override
    public final void slideOutDown() {
        animator = buildCandyAnimation(screenWidth / 2f - candyHalfOffset, candySize << 1, 0, "y", leftCandy);
        animator.addListener(new CandyAnimatorListener());
        animator.start();
    }

    @Override
    public final void slideInUp() {
        animator = buildCandyAnimation(screenWidth / 2f - candyHalfOffset, 0, candySize << 1, "y", leftCandy);
        animator.addListener(new CandyAnimatorListener());
        animator.start();
    }

    @Override
    public final void slideUpAndDown() {
        AnimatorSet left = buildCandyAnimation(screenWidth / 3f - candySize, candySize << 1, 0, "y", leftCandy);
        AnimatorSet right = buildCandyAnimation(screenWidth * 2 / 3f, candySize << 1, 0, "y", rightCandy);
        animator = new AnimatorSet();
        animator.playTogether(left, right);
        animator.addListener(new CandyAnimatorListener());
        animator.start();
    }

    @Override
    public final void slideDownAndUp() {
        AnimatorSet left = buildCandyAnimation(screenWidth / 3f - candySize, 0, candySize << 1, "y", leftCandy);
        AnimatorSet right = buildCandyAnimation(screenWidth * 2 / 3f, 0, candySize << 1, "y", rightCandy);
        animator = new AnimatorSet();
        animator.playTogether(left, right);
        animator.addListener(new CandyAnimatorListener());
        animator.start();
    }

    @Override
    public final void slideInward() {
        AnimatorSet left = buildCandyAt(screenWidth / 3f - candySize, candySize, leftCandy);
        AnimatorSet right = buildCandyAt(screenWidth * 2 / 3f, candySize, rightCandy);
        animator = new AnimatorSet();
        animator.playTogether(left, right);
        animator.addListener(new CandyAnimatorListener());
        animator.start();
    }

    @Override
    public final void requestNext() {
        host.setLayoutVariant(5);
    }

    private AnimatorSet buildCandyAt(float x, float y, DotView dot) {
        // Places the dot at once rather than animating there; unlike buildCandyAnimation, the
        // content inset is not added to the height.
        float topY = host.getExtensionPadding() + y + (host.getBottomInset() + FLVars.getCandyPadding());
        AnimatorSet set = new AnimatorSet();
        dot.setX(x);
        dot.setY(topY);
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(dot, "alpha", 0);
        fadeOut.setDuration(1000);
        // Fade-in with shrink (300 ms), grow with fade-out (300 ms), then a 1000 ms fade to 0 that
        // starts from the alpha already reached, 0, so it holds the dot hidden before the listener
        // restarts it.
        set.playSequentially(
                scaleDownAndFadeIn(dot),
                scaleUpAndFadeOut(dot),
                fadeOut);
        return set;
    }

    private AnimatorSet buildCandyAnimation(float x, float startAt, float endAt, String axis, DotView dot) {
        dot.buildLayer();

        int padding = host.getBottomInset() + FLVars.getCandyPadding();
        int top = host.getExtensionPadding() + padding;
        // Base height: extension padding, bottom inset and candy padding, plus the content inset
        // only while candies are visible.
        int offset = (host.isCandyVisible() ? FLVars.getContentInset(dot.getContext(), host.isPortrait()) : 0) + top;
        // startAt is relative to that base; 0 starts at the base line and candySize << 1 starts
        // two dot sizes below it.
        float startY = offset + startAt;

        AnimatorSet set = new AnimatorSet();
        AnimatorSet positioner = new AnimatorSet();
        positioner.playTogether(
                ObjectAnimator.ofFloat(dot, "x", x),
                ObjectAnimator.ofFloat(dot, "y", startY));
        // Zero duration makes the positioner jump the dot to its start point before it fades in.
        positioner.setDuration(0);

        // only a vertical target is shifted by the offset
        ObjectAnimator mover = ObjectAnimator.ofFloat(dot, axis, !axis.equals("x") ? endAt + offset : endAt);
        // The vertical endpoint is shifted by the base offset, while x stays absolute; a
        // horizontal move takes 100 ms and a vertical one 80 ms.
        mover.setDuration(axis.equals("x") ? 100 : 80);
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(dot, "alpha", 0);
        fadeOut.setDuration(1000);

        // Played in order: jump (0), shrink and fade in (300), move (100 or 80), grow and fade out
        // (300), then the 1000 ms hidden hold, so one horizontal cycle lasts 1700 ms before it
        // repeats.
        set.playSequentially(
                positioner,
                scaleDownAndFadeIn(dot),
                mover,
                scaleUpAndFadeOut(dot),
                fadeOut);
        return set;
    }

    private void resetCandy(DotView dot) {
        // Also clears every pending mainHandler task, so any reset stops the script timeline along
        // with the animation.
        mainHandler.removeCallbacksAndMessages(null);
        AnimatorSet anim = animator;
        anim.cancel();

        // A visible dot fades out and returns to full scale; a transparent one is only pinned at
        // alpha 0.
        if (dot.getAlpha() > 0f) {
            AnimatorSet p = new AnimatorSet();
            p.playSequentially(
                    fadeOut(dot),
                    scaleUp(dot));
            p.start();
        } else {
            dot.setAlpha(0);
        }
    }

    /**
     * One scripted step: typed is the text so far and expected is set only for whole-word tasks,
     * where it equals typed.
     */
    final class CandyTask implements Runnable {
        private String typed = null;
        private String expected = null;

        public CandyTask(String t1, String exp) {
            typed = t1;
            expected = exp;
        }

        @Override
        public final void run() {
            // reset keyboard state before injecting tutorial input
            host.resetSwipeState();
            host.returnToAlphaKeyboard();

            if (candyListener != null) {
                // A whole-word task flashes the key that getDefaultKey(5) returns, queues a sound
                // and a forward swipe, and reports the word with its tag.
                if (expected != null && expected.equals(typed)) {
                    flashKey(host.getDefaultKey(5));
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            if (host.isInputActive()) {
                                FeedbackPlayer.getInstance(host.getFleksy()).playSound(0);
                                host.onForwardSwipe();
                            }
                        }
                    });
                    candyListener.showTextWithTag(typed, expected);
                } else if (typed.equals("*")) {
                    flashKey(host.getDefaultKey(5));
                } else {
                    // Flashes the key named by the last typed character in upper case; for "hel"
                    // the lookup uses "L". expected is null on this path.
                    KeyInfo target = host.getKeyByName(typed.substring(typed.length() - 1, typed.length()).toUpperCase(Locale.ROOT));
                    flashKey(target);
                    candyListener.showTextWithTag(typed, expected);
                }
            }
        }

        /**
         * The flash is deferred to uiHandler and skipped when input is no longer active at the
         * time it runs.
         */
        private void flashKey(final KeyInfo key) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    if (host.isInputActive()) {
                        host.setKeyAppearance(key, false);
                        host.enableHaptics(true, true);
                        host.setKeyAppearanceExtended(key, false);
                    }
                }
            });
        }

        private void postDone() {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    if (host.isInputActive()) {
                        FeedbackPlayer.getInstance(host.getFleksy()).playSound(0);
                        host.onForwardSwipe();
                    }
                }
            });
        }
    }

    /**
     * Turns each finished AnimatorSet into a loop; a new listener is attached to each set, so the
     * cancel flag belongs to a single animation.
     */
    private final class CandyAnimatorListener implements Animator.AnimatorListener {
        private TutorCandyPresenter presenterRef = TutorCandyPresenter.this;
        private boolean cancelled = false;

        private CandyAnimatorListener() {
        }

        @Override
        public final void onAnimationCancel(Animator animator) {
            // AnimatorSet.cancel reports a cancel before the end callback, so setting this flag
            // here blocks the restart in onAnimationEnd.
            cancelled = true;
        }

        @Override
        public final void onAnimationEnd(Animator animator) {
            // Restarts the set held in the presenter's field, which is the set this listener was
            // attached to unless it has been replaced.
            if (!cancelled) {
                presenterRef.animator.start();
            }
        }

        @Override
        public final void onAnimationRepeat(Animator animator) {
        }

        @Override
        public final void onAnimationStart(Animator animator) {
        }
    }
}
