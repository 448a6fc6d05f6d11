/*
 * Single-line tutorial text field whose hint pulses from gray to blue and back while the hint is
 * the begin hint. The constructor styles the field and posts animateHint to run later on the UI
 * thread. The pulse loops by restarting itself when it ends, until it is cancelled. resetHintColor
 * stops the loop and fades the hint from its last color to gray. Detaching pauses a running pulse
 * and reattaching resumes it. The cursor is held at the end of the text, and getInputConnection
 * returns a cached connection, creating one on first use.
 */
package com.sylato.fleksy.tutorial.widgets;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.InputType;
import android.util.TypedValue;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.sylato.fleksy.extensionbar.FontManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.FleksyUtils;

public final class TutorialInputField extends EditText {

    /**
     * Cached by onCreateInputConnection, together with editorInfo, so that getInputConnection can
     * reuse them.
     */
    private InputConnection inputConnection;
    private EditorInfo editorInfo;
    private AnimatorSet hintAnimator = new AnimatorSet();

    /**
     * Follows every pulse frame, so resetHintColor can fade from wherever the pulse stopped.
     */
    private int hintColor;
    private int spareFlags;
    /**
     * Set only when a detach cancels a running pulse, so the next attach knows to restart it.
     */
    private boolean pulsePaused;

    public TutorialInputField(Context context){
        super(context);
        setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        setIncludeFontPadding(false);
        FontManager fManager = FontManager.getInstance(context);
        setTypeface(fManager.getTypeface(FontManager.FontType.ANDROID));
        FleksyUtils.setPaddingDp(this, 0, 8, 0, 8);
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        setHint(R.string.tutor_beginHint);
        setSingleLine(true);
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, FleksyUtils.scaleForDensity(21f));
        setCursorVisible(false);
        hintColor = context.getResources().getColor(R.color.flgray);
        setHintTextColor(hintColor);
        setTextColor(context.getResources().getColor(R.color.flblack_light));
        setBackgroundColor(Color.TRANSPARENT);
        setPrivateImeOptions(context.getString(R.string.tutor_key));
        final TutorialInputField self = this;

        post(new Runnable() {
            @Override
            public void run() {
                self.animateHint();
            }
        });
    }

    /**
     * Reapplies the ANDROID font after every input type change, including the one made in the
     * constructor, so the field keeps that typeface.
     */
    @Override
    public void setInputType(int inputType) {
        super.setInputType(inputType);
        setTypeface(FontManager.getInstance(getContext()).getTypeface(FontManager.FontType.ANDROID));
    }

    public void animateHint(){
        // Returns if a pulse is already running, so repeated calls never stack loops, and does
        // nothing once the hint text differs from the begin hint.
        if(hintAnimator.isRunning() || !getHint().toString().equals(getContext().getString(R.string.tutor_beginHint)))
            return;

        // Clears the old set's listeners before it is replaced, so the old set ending cannot start
        // the new set through self.hintAnimator.
        hintAnimator.removeAllListeners();
        hintAnimator = new AnimatorSet();
        ValueAnimator fromColor = ValueAnimator.ofObject(new ArgbEvaluator(), getContext().getResources().getColor(R.color.flgray), getContext().getResources().getColor(R.color.flblue));
        final TutorialInputField self = this;
        fromColor.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int color = (Integer) animation.getAnimatedValue();
                hintColor = color;
                setHintTextColor(hintColor);
            }
        });
        ValueAnimator toColor = ValueAnimator.ofObject(new ArgbEvaluator(), getContext().getResources().getColor(R.color.flblue), getContext().getResources().getColor(R.color.flgray));
        toColor.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int color = (Integer) animation.getAnimatedValue();
                hintColor = color;
                setHintTextColor(hintColor);
            }
        });
        hintAnimator.playSequentially(fromColor, toColor);
        // Setting the duration on the set applies it to each child, so one gray, blue, gray cycle
        // takes 1000 ms.
        hintAnimator.setDuration(500);
        // restart the pulse when it ends, unless it was cancelled
        hintAnimator.addListener(new AnimatorListener() {
            // AnimatorSet.cancel calls onAnimationCancel before onAnimationEnd. This flag, kept
            // per listener, is what stops a cancelled pulse from restarting.
            private boolean cancelled = false;

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    // Restarts whatever set the field holds now, which is the one this listener
                    // was added to unless animateHint has replaced it.
                    self.hintAnimator.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }
        });
        hintAnimator.start();
    }

    public void resetHintColor() {
        // Cancels first so the loop listener marks itself cancelled, then removes the listener so
        // it cannot act again.
        hintAnimator.cancel();
        hintAnimator.removeAllListeners();
        final TutorialInputField self = this;
        // Fades from the last pulse color, not from blue, so the hint does not jump before
        // settling on gray.
        ValueAnimator resetColor = ValueAnimator.ofObject(new ArgbEvaluator(), hintColor, getContext().getResources().getColor(R.color.flgray));
        resetColor.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int color = (Integer) animation.getAnimatedValue();
                self.setHintTextColor(color);
            }
        });

        // Set to gray at once because the reset animator's updates never write hintColor; a later
        // reset then starts from gray.
        hintColor = getContext().getResources().getColor(R.color.flgray);
        resetColor.setDuration(500);
        resetColor.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes only a pulse that a detach interrupted; animateHint builds a fresh set instead
        // of reusing the cancelled one.
        if (pulsePaused) {
            pulsePaused = false;
            animateHint();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling here also marks the listener cancelled, so the pulse does not restart while
        // detached.
        if (hintAnimator.isRunning()) {
            pulsePaused = true;
            hintAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        CharSequence text = getText();
        // keep the cursor pinned at the end of the text
        if (text != null) {
            // Any selection that is not collapsed at the end is replaced; e.g. tapping position 2
            // of "hello" moves the cursor to 5,5. That setSelection call re-enters this method
            // with 5,5, which then reaches super.
            if (selStart != text.length() || selEnd != text.length()) {
                setSelection(text.length(), text.length());
                return;
            }
        }

        super.onSelectionChanged(selStart, selEnd);
    }

    public final InputConnection getInputConnection() {
        // With no connection yet, this builds one through onCreateInputConnection, using a new
        // EditorInfo if none is stored, which caches both.
        if (inputConnection == null) {
            if (editorInfo == null) {
                editorInfo = new EditorInfo();
            }
            return onCreateInputConnection(editorInfo);
        }

        return inputConnection;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Stores the attributes and the connection so later getInputConnection calls return the
        // same connection.
        editorInfo = outAttrs;
        inputConnection = super.onCreateInputConnection(outAttrs);
        return inputConnection;
    }
}
