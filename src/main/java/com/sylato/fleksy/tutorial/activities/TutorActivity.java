/*
 * Runs an interactive keyboard tutorial as a pager of cards above a text field, choosing one of
 * three card sets by screen size and shape. Key input reaches checkSequence, which compares it
 * with expectedKey. On a match, advanceAfterDelay marks the activity busy, clears the controller's
 * candies and moves to the next page 600 ms later. When the pager settles,
 * onPageScrollStateChanged calls reset, which loads the new card's expected key and drives the
 * static CandyCallback controller that setSession installs. The flags busy and scrolling gate
 * every advance and refresh. Cards are mutable: reset pops their extra keys and hints as the user
 * progresses.
 */
package com.sylato.fleksy.tutorial.activities;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.sylato.fleksy.extensionbar.TutorCandyPresenter;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.tutorial.pager.TutorialPagerAdapter;
import com.sylato.fleksy.tutorial.control.TutorialListener;
import com.sylato.fleksy.tutorial.card.CardItem;
import com.sylato.fleksy.tutorial.fragment.TutorialFragment;
import com.sylato.fleksy.tutorial.widgets.TutorialGraphicView;
import com.sylato.fleksy.tutorial.widgets.TutorialInputField;
import com.sylato.fleksy.ui.views.pagers.FLViewPager;
import com.sylato.fleksy.ui.views.widgets.TintedLabelView;
import com.sylato.fleksy.utils.BaseFragmentActivity;
import com.sylato.fleksy.utils.CandyCallback;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.FleksyUtils;
import com.sylato.fleksy.utils.unlock.Achievement;
import com.sylato.fleksy.utils.unlock.AchievementUtils;
import com.sylato.fleksy.utils.analytics.EventTracker;
import com.sylato.fleksy.utils.settings.ExtensionManager;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Touch listeners here consume touches and return true without calling performClick, which is what
 * this lint suppression covers.
 */
@SuppressLint("ClickableViewAccessibility")
public class TutorActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener,
        TextWatcher, View.OnTouchListener, TutorialListener
{
    private LinearLayout rootLayout;
    /**
     * Created only in portrait on non-compact screens, so it stays null otherwise.
     */
    private TutorialGraphicView progressBar;
    private FLViewPager pager;
    private TutorialPagerAdapter adapter;
    private TutorialInputField inputField;

    /**
     * busy is true only during the 600 ms window between a matched key and the page move.
     * scrolling mirrors whether the pager is moving. skippable is copied from the current card's
     * enableTyping in reset. These are package-private so the delayed Runnable in
     * advanceAfterDelay can clear busy through the captured activity reference.
     */
    boolean busy = false, skippable = false, scrolling = false;
    /**
     * Static, so one controller is shared by every instance of this activity. It is set from
     * outside through setSession and dropped in onDestroy and clearSession, and every use
     * null-checks it.
     */
    private static CandyCallback controller;

    /**
     * The key code the current card is waiting for. Null means the next reset must load a key from
     * the card, and both moveToStep and onPause set it to null so that reset redoes the card
     * setup.
     */
    private Integer expectedKey = null;
    /**
     * Holds the running alpha fade so checkSequence can cancel it before starting the opposite
     * one.
     */
    private ObjectAnimator anim = new ObjectAnimator();
    /**
     * The last step name sent to the event tracker, used so that a progress update is sent only
     * when the name differs from the previous one.
     */
    private String lastTip = "";

    /**
     * Set up the tutorial activity
     *
     * @param savedInstanceState Android Bundle
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Layout is built entirely in code, so there is no XML inflation here.
        super.onCreate(savedInstanceState);

        // The application context is used for most views; the input field below gets the activity
        // itself.
        Context context = getApplicationContext();

        /* Create the base layout */
        rootLayout = new LinearLayout(context);
        // With weight sum 1, the pager's height of 0 and weight of 1 make it fill whatever
        // vertical space the progress bar, divider and input field leave.
        rootLayout.setGravity(Gravity.LEFT | Gravity.TOP);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(getResources().getColor(R.color.flgrey_lighter));
        rootLayout.setWeightSum(1);
        // Clipping is off for padding and children, so child views may draw outside their own
        // bounds and into the padding.
        rootLayout.setClipToPadding(false);
        rootLayout.setClipChildren(false);
        // A touch on the background reaches onTouch, which ends any waiting state.
        rootLayout.setOnTouchListener(this);
        // Padding is 10 dp on the left, top and right and 0 at the bottom, so the input field sits
        // on the bottom edge.
        FleksyUtils.setPaddingDp(rootLayout, 10, 10, 10, 0);


        /* Unless in landscape or on a compact screen, create the progress bar showing your progress through the tutorial */
        if(!DeviceUtils.isLandscape() && !DeviceUtils.isCompactScreen()) {
            // The bar is 25 dp tall and full width. Landscape or compact screens skip it.
            progressBar = new TutorialGraphicView(context);
            rootLayout.addView(progressBar, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) FleksyUtils.dpToPx(25)));
        }

        /* Create the main content area */
        pager = new FLViewPager(context, 1000);
        // Keeps the pager from taking focus away from the input field.
        pager.setFocusable(false);
        // Touches on the pager also go through onTouch, so they end waiting just like background
        // touches.
        pager.setOnTouchListener(this);
        // Adjacent cards are separated by a 40 dp gap while swiping.
        pager.setPageMargin((int)FleksyUtils.dpToPx(40));
        // Scroll state changes drive reset and the end-of-tutorial handling in
        // onPageScrollStateChanged.
        pager.setOnPageChangeListener(this);
        // Gives the pager a fixed resource id, which fragment-backed pager adapters rely on when
        // attaching their fragments.
        pager.setId(R.id.tutorial_pager);

        /* Populate the pager according to the users settings */
        FragmentManager manager = getSupportFragmentManager();
        // Takes the first part of the profile name, falling back to the default name string. Only
        // the title of the first large-screen card uses it.
        String name = DeviceUtils.getProfileNameParts(context, getString(R.string.tutor_defaultName), "")[0];

        // Three card sets exist. Compact small screens get 10 cards and other compact screens get
        // 7. All remaining screens get 6 base cards, an optional extension card and a finish card,
        // so 7 or 8.
        CardItem steps[];
        if(DeviceUtils.isCompactScreen()) {
            if(DeviceUtils.isSmallScreen()) {
                steps = new CardItem[10];
                // Every card in this set pairs two short texts with the CardItem constructor
                // overload that matches its behaviour. The key codes are passed straight to
                // CardItem and compared in checkSequence and reset.
                steps[0] = new CardItem(
                        new String[] { getString(R.string.tutor_intro_watch1),
                                getString(R.string.tutor_intro_watch2) },
                        getResources().getStringArray(R.array.tutor_intro_craps),
                        getResources().getStringArray(R.array.tutor_intro_words),
                        -1231, new Integer[] { -1231 }, false, false, true, false);
                steps[1] = new CardItem(
                        new String[] { getString(R.string.tutor_space_watch1),
                                getString(R.string.tutor_space_watch2) },
                        12315, new Integer[] { 12315, 5 }, false, true, false);
                steps[2] = new CardItem(
                        new String[] { getString(R.string.tutor_change_watch1),
                                getString(R.string.tutor_change_watch2) },
                        1236, new Integer[] { 1236, 12319 }, false, false, true);
                steps[3] = new CardItem(
                        new String[] { getString(R.string.tutor_punct_watch1),
                                getString(R.string.tutor_punct_watch2) },
                        12315, new Integer[] { 12315, 5, 1236, 12319 }, false, false, true, "." );
                // This card is the one built with the leading true argument, and it lists the
                // widest set of allowed keys among the compact cards.
                steps[4] = new CardItem(
                        new String[] { getString(R.string.tutor_delete_watch1),
                                getString(R.string.tutor_delete_watch2) },
                        true, 12310, new Integer[] { 12315, 5, 1236, 12319, 12310, 6 }, true);
                steps[5] = new CardItem(
                        new String[] { getString(R.string.tutor_dict_watch1),
                                getString(R.string.tutor_dict_watch2) },
                        getResources().getStringArray(R.array.tutor_learning_fails),
                        getResources().getStringArray(R.array.tutor_learning_words),
                        12319, new Integer[] { 1236, 12319 }, true, false, false, true);
                // An empty action list makes checkSequence allow every key on this card, because
                // its allowed test succeeds when actionData is empty.
                steps[6] = new CardItem(
                        new String[] { getString(R.string.tutor_shift_watch1),
                                getString(R.string.tutor_shift_watch2) },
                        12316, new Integer[0], true);
                steps[7] = new CardItem(
                        new String[] { getString(R.string.tutor_toggle_watch1),
                                getString(R.string.tutor_toggle_watch2) },
                        12318, new Integer[0], true);
                steps[8] = new CardItem(
                        new String[] { getString(R.string.tutor_hide_watch1),
                                getString(R.string.tutor_hide_watch2) },
                        1239, new Integer[0], true);
                // The finish card carries only its texts, with no key or action list.
                steps[9] = new CardItem(
                        new String[] { getString(R.string.tutor_finish_watch1),
                                getString(R.string.tutor_finish_watch2) });
            } else {
                // Compact screens that are not small get the same first six cards and then the
                // finish card, without the three extra cards of the small-screen set.
                steps = new CardItem[7];
                steps[0] = new CardItem(
                        new String[] { getString(R.string.tutor_intro_watch1),
                                getString(R.string.tutor_intro_watch2) },
                        getResources().getStringArray(R.array.tutor_intro_craps),
                        getResources().getStringArray(R.array.tutor_intro_words),
                        -1231, new Integer[] { -1231 }, false, false, true, false);
                steps[1] = new CardItem(
                        new String[] { getString(R.string.tutor_space_watch1),
                                getString(R.string.tutor_space_watch2) },
                        12315, new Integer[] { 12315, 5 }, false, true, false);
                steps[2] = new CardItem(
                        new String[] { getString(R.string.tutor_change_watch1),
                                getString(R.string.tutor_change_watch2) },
                        1236, new Integer[] { 1236, 12319 }, false, false, true);
                steps[3] = new CardItem(
                        new String[] { getString(R.string.tutor_punct_watch1),
                                getString(R.string.tutor_punct_watch2) },
                        12315, new Integer[] { 12315, 5, 1236, 12319 }, false, false, true, "." );
                steps[4] = new CardItem(
                        new String[] { getString(R.string.tutor_delete_watch1),
                                getString(R.string.tutor_delete_watch2) },
                        true, 12310, new Integer[] { 12315, 5, 1236, 12319, 12310, 6 }, true);
                steps[5] = new CardItem(
                        new String[] { getString(R.string.tutor_dict_watch1),
                                getString(R.string.tutor_dict_watch2) },
                        getResources().getStringArray(R.array.tutor_learning_fails),
                        getResources().getStringArray(R.array.tutor_learning_words),
                        12319, new Integer[] { 1236, 12319 }, true, false, false, true);
                steps[6] = new CardItem(
                        new String[] { getString(R.string.tutor_finish_watch1),
                                getString(R.string.tutor_finish_watch2) } );
            }
        } else {
            // Large screens use titled cards with three strings each. The change, punctuation and
            // dictionary cards also allow key codes 1231 and 12317, which the compact sets leave
            // out.
            ArrayList<CardItem> stepArray = new ArrayList<CardItem>(Arrays.asList(
            new CardItem(
                    new String[] { getString(R.string.tutor_intro_title, name),
                              getString(R.string.tutor_intro_large1),
                              getString(R.string.tutor_intro_large2) },
                    getResources().getStringArray(R.array.tutor_intro_craps),
                    getResources().getStringArray(R.array.tutor_intro_words),
                    -1231, new Integer[] { -1231 }, false, false, true, false),
            new CardItem(
                    new String[] { getString(R.string.tutor_space_title),
                              getString(R.string.tutor_space_large1),
                              getString(R.string.tutor_space_large2) },
                    12315, new Integer[] { 12315, 5 }, false, true, false),
            new CardItem(
                    new String[] { getString(R.string.tutor_change_title),
                              getString(R.string.tutor_change_large1),
                              getString(R.string.tutor_change_large2) },
                    1236, new Integer[] { 1236, 12319, 1231, 12317 }, false, false, true),
            new CardItem(
                    new String[] { getString(R.string.tutor_punct_title),
                              getString(R.string.tutor_punct_large1),
                              getString(R.string.tutor_punct_large2) },
                    12315, new Integer[] { 12315, 5, 1236, 12319, 1231, 12317 }, false, false, true, "."),
            new CardItem(
                    new String[] { getString(R.string.tutor_delete_title),
                              getString(R.string.tutor_delete_large1),
                              getString(R.string.tutor_delete_large2) },
                    true, 12310, new Integer[] { 12315, 5, 1236, 12319, 12310, 6 }, true),
            new CardItem(
                    new String[] { getString(R.string.tutor_dict_title),
                              getString(R.string.tutor_dict_large1),
                              getString(R.string.tutor_dict_large2) },
                    getResources().getStringArray(R.array.tutor_learning_fails),
                    getResources().getStringArray(R.array.tutor_learning_words),
                    12319, new Integer[] { 1236, 12319, 1231, 12317 }, true, false, false, true)));

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The extension card is added only if the highlights extension is active, the screen
            // is tall and the toggle preference is on. The toggle counts as on when it has never
            // been stored.
            if( ExtensionManager.getInstance(this).isExtensionActive(R.string.extension_key_highlights) &&
                DeviceUtils.isTallScreen(this) &&
                prefs.getBoolean(getString(R.string.extensionToggle_key), true)) {
                if (DeviceUtils.isTallScreen(this)) {
                    // This card waits for key 12325, allows only that key, and carries a
                    // one-element string array.
                    stepArray.add(new CardItem(
                            new String[]{getString(R.string.tutor_ext2_title),
                                    getString(R.string.tutor_ext2_large1),
                                    getString(R.string.tutor_ext2_large2)},
                            12325, new Integer[] { 12325 },
                            new String[]{"awesome"},
                            false, false, false));
                } else {
                    stepArray.add(new CardItem(
                            new String[]{getString(R.string.tutor_ext_title),
                                    getString(R.string.tutor_ext_large1),
                                    getString(R.string.tutor_ext_large2)},
                            12312, new Integer[] { 12312 },
                            false, false, false));
                }
            }

            // The finish card holds two key codes and two hints, one of them the default hint.
            stepArray.add(new CardItem(
                    new String[] {  getString(R.string.tutor_finish_title),
                            getString(R.string.tutor_finish_large1),
                            getString(R.string.tutor_finish_large2) },
                    new Integer[] { 1237, 12320 },
                    new String[] { getString(R.string.tutor_defaultHint), getString(R.string.tutor_changeUpHint) } ) );

            // Passing a correctly sized array lets toArray fill and return it directly.
            steps = stepArray.toArray(new CardItem[stepArray.size()]);
        }

        // The adapter holds these exact CardItem objects, and reset later mutates their key and
        // extra lists. Card state therefore persists for the life of the adapter.
        adapter = new TutorialPagerAdapter(manager, steps);
        pager.setAdapter(adapter);
        // A height of 0 with weight 1 gives the pager all vertical space left after the other
        // children.
        rootLayout.addView(pager, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        /* Draw a border below the pager */
        View divider = new View(context);
        // A 2 dp full-width line separates the cards from the input field.
        divider.setBackgroundColor(getResources().getColor(R.color.flblue));
        rootLayout.addView(divider, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) FleksyUtils.dpToPx(2)));

        /* Add the input field that displays the typed text */
        inputField = new TutorialInputField(this);
        inputField.setOnTouchListener(this);
        // Text changes run beforeTextChanged, which can close the tutorial, and afterTextChanged,
        // which can advance a clear-text card.
        inputField.addTextChangedListener(this);
        rootLayout.addView(inputField);

        setContentView(rootLayout);
        // The window's decor view gets the same colour as the root layout, so no other colour
        // shows around it.
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.flgrey_lighter));
        // Reports zero progress at the start of every tutorial session.
        EventTracker.getInstance(getApplicationContext()).updateTutorialProgress(0f);

        // Marks the tutorial as shown. commit writes synchronously, so the flag is stored before
        // the call returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(getString(R.string.showedTutorial_key), true).commit();

        // Starts the presenter with this activity; onDestroy clears its listener again.
        TutorCandyPresenter.start(this);
    }

    /**
     * Reports the progress of the given tutorial step to the event tracker whenever it changes.
     *
     * @param currentStep The current tutorial step
     */
    private void updateHint(CardItem currentStep)
    {
        // The hint and the text are both passed to the card, which computes its own progress level
        // from them.
        String current = inputField.getHint().toString();
        String input = inputField.getText().toString();

        float newProgress = currentStep.getTutorialLevel(this, current, input);
        // The level is mapped to a step name. The tracker is called only when that name differs
        // from the last one sent, so two calls whose levels map to the same name produce one
        // update.
        String tip = EventTracker.tutorialStepNames.get(newProgress);
        if(!lastTip.equals(tip)) {
            lastTip = tip;
            EventTracker.getInstance(getApplicationContext()).updateTutorialProgress(newProgress);
        }
    }

    /**
     * Allows this tutor activity to communicate with the Tutorial Presenter instance
     *
     * @param candy Algorithm to simulate input
     */
    public static void setSession(CandyCallback candy) {
        // Because the field is static, the controller outlives any single activity instance until
        // onDestroy or clearSession drops it.
        controller = candy;
    }

    private static void clearSession() {
        // Candies are reset and pending work cancelled before the reference is released, so
        // nothing scheduled keeps running against a dropped session.
        if(controller != null) {
            controller.resetCandies();
            controller.cancelPending();
        }
        controller = null;
    }

    /**
     * Builds the same three card sets that onCreate builds inline, choosing between them by the
     * same compact, small and tall checks, and returns the array instead of installing it.
     */
    private CardItem[] buildSteps(Context context)
    {
        // The profile name is looked up here only for the title of the first large-screen card.
        String name = DeviceUtils.getProfileNameParts(context, getString(R.string.tutor_defaultName), "")[0];

        CardItem steps[];
        if(DeviceUtils.isCompactScreen()) {
            if(DeviceUtils.isSmallScreen()) {
                // The 10-card set for small compact screens, ending with the three cards that
                // allow any key and then the finish card.
                steps = new CardItem[] {
                        new CardItem(
                                new String[] { getString(R.string.tutor_intro_watch1),
                                        getString(R.string.tutor_intro_watch2) },
                                getResources().getStringArray(R.array.tutor_intro_craps),
                                getResources().getStringArray(R.array.tutor_intro_words),
                                -1231, new Integer[] { -1231 }, false, false, true, false),
                        new CardItem(
                                new String[] { getString(R.string.tutor_space_watch1),
                                        getString(R.string.tutor_space_watch2) },
                                12315, new Integer[] { 12315, 5 }, false, true, false),
                        new CardItem(
                                new String[] { getString(R.string.tutor_change_watch1),
                                        getString(R.string.tutor_change_watch2) },
                                1236, new Integer[] { 1236, 12319 }, false, false, true),
                        new CardItem(
                                new String[] { getString(R.string.tutor_punct_watch1),
                                        getString(R.string.tutor_punct_watch2) },
                                12315, new Integer[] { 12315, 5, 1236, 12319 }, false, false, true, "." ),
                        new CardItem(
                                new String[] { getString(R.string.tutor_delete_watch1),
                                        getString(R.string.tutor_delete_watch2) },
                                true, 12310, new Integer[] { 12315, 5, 1236, 12319, 12310, 6 }, true),
                        new CardItem(
                                new String[] { getString(R.string.tutor_dict_watch1),
                                        getString(R.string.tutor_dict_watch2) },
                                getResources().getStringArray(R.array.tutor_learning_fails),
                                getResources().getStringArray(R.array.tutor_learning_words),
                                12319, new Integer[] { 1236, 12319 }, true, false, false, true),
                        new CardItem(
                                new String[] { getString(R.string.tutor_shift_watch1),
                                        getString(R.string.tutor_shift_watch2) },
                                12316, new Integer[0], true),
                        new CardItem(
                                new String[] { getString(R.string.tutor_toggle_watch1),
                                        getString(R.string.tutor_toggle_watch2) },
                                12318, new Integer[0], true),
                        new CardItem(
                                new String[] { getString(R.string.tutor_hide_watch1),
                                        getString(R.string.tutor_hide_watch2) },
                                1239, new Integer[0], true),
                        new CardItem(
                                new String[] { getString(R.string.tutor_finish_watch1),
                                        getString(R.string.tutor_finish_watch2) })
                };
            } else {
                // The 7-card set for compact screens that are not small.
                steps = new CardItem[] {
                        new CardItem(
                                new String[] { getString(R.string.tutor_intro_watch1),
                                        getString(R.string.tutor_intro_watch2) },
                                getResources().getStringArray(R.array.tutor_intro_craps),
                                getResources().getStringArray(R.array.tutor_intro_words),
                                -1231, new Integer[] { -1231 }, false, false, true, false),
                        new CardItem(
                                new String[] { getString(R.string.tutor_space_watch1),
                                        getString(R.string.tutor_space_watch2) },
                                12315, new Integer[] { 12315, 5 }, false, true, false),
                        new CardItem(
                                new String[] { getString(R.string.tutor_change_watch1),
                                        getString(R.string.tutor_change_watch2) },
                                1236, new Integer[] { 1236, 12319 }, false, false, true),
                        new CardItem(
                                new String[] { getString(R.string.tutor_punct_watch1),
                                        getString(R.string.tutor_punct_watch2) },
                                12315, new Integer[] { 12315, 5, 1236, 12319 }, false, false, true, "." ),
                        new CardItem(
                                new String[] { getString(R.string.tutor_delete_watch1),
                                        getString(R.string.tutor_delete_watch2) },
                                true, 12310, new Integer[] { 12315, 5, 1236, 12319, 12310, 6 }, true),
                        new CardItem(
                                new String[] { getString(R.string.tutor_dict_watch1),
                                        getString(R.string.tutor_dict_watch2) },
                                getResources().getStringArray(R.array.tutor_learning_fails),
                                getResources().getStringArray(R.array.tutor_learning_words),
                                12319, new Integer[] { 1236, 12319 }, true, false, false, true),
                        new CardItem(
                                new String[] { getString(R.string.tutor_finish_watch1),
                                        getString(R.string.tutor_finish_watch2) })
                };
            }
        } else {
            // Large-screen titled cards, with the extra allowed key codes 1231 and 12317 on the
            // change, punctuation and dictionary cards.
            ArrayList<CardItem> stepArray = new ArrayList<CardItem>(Arrays.asList(
                    new CardItem(
                            new String[] { getString(R.string.tutor_intro_title, name),
                                    getString(R.string.tutor_intro_large1),
                                    getString(R.string.tutor_intro_large2) },
                            getResources().getStringArray(R.array.tutor_intro_craps),
                            getResources().getStringArray(R.array.tutor_intro_words),
                            -1231, new Integer[] { -1231 }, false, false, true, false),
                    new CardItem(
                            new String[] { getString(R.string.tutor_space_title),
                                    getString(R.string.tutor_space_large1),
                                    getString(R.string.tutor_space_large2) },
                            12315, new Integer[] { 12315, 5 }, false, true, false),
                    new CardItem(
                            new String[] { getString(R.string.tutor_change_title),
                                    getString(R.string.tutor_change_large1),
                                    getString(R.string.tutor_change_large2) },
                            1236, new Integer[] { 1236, 12319, 1231, 12317 }, false, false, true),
                    new CardItem(
                            new String[] { getString(R.string.tutor_punct_title),
                                    getString(R.string.tutor_punct_large1),
                                    getString(R.string.tutor_punct_large2) },
                            12315, new Integer[] { 12315, 5, 1236, 12319, 1231, 12317 }, false, false, true, "."),
                    new CardItem(
                            new String[] { getString(R.string.tutor_delete_title),
                                    getString(R.string.tutor_delete_large1),
                                    getString(R.string.tutor_delete_large2) },
                            true, 12310, new Integer[] { 12315, 5, 1236, 12319, 12310, 6 }, true),
                    new CardItem(
                            new String[] { getString(R.string.tutor_dict_title),
                                    getString(R.string.tutor_dict_large1),
                                    getString(R.string.tutor_dict_large2) },
                            getResources().getStringArray(R.array.tutor_learning_fails),
                            getResources().getStringArray(R.array.tutor_learning_words),
                            12319, new Integer[] { 1236, 12319, 1231, 12317 }, true, false, false, true)));

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The same three conditions as in onCreate decide whether an extension card joins the
            // list.
            if( ExtensionManager.getInstance(this).isExtensionActive(R.string.extension_key_highlights) &&
                    DeviceUtils.isTallScreen(this) &&
                    prefs.getBoolean(getString(R.string.extensionToggle_key), true)) {
                if (DeviceUtils.isTallScreen(this)) {
                    stepArray.add(new CardItem(
                            new String[]{getString(R.string.tutor_ext2_title),
                                    getString(R.string.tutor_ext2_large1),
                                    getString(R.string.tutor_ext2_large2)},
                            12325, new Integer[] { 12325 },
                            new String[]{"awesome"},
                            false, false, false));
                } else {
                    stepArray.add(new CardItem(
                            new String[]{getString(R.string.tutor_ext_title),
                                    getString(R.string.tutor_ext_large1),
                                    getString(R.string.tutor_ext_large2)},
                            12312, new Integer[] { 12312 },
                            false, false, false));
                }
            }

            // The finish card is always appended last, after any extension card.
            stepArray.add(new CardItem(
                    new String[] {  getString(R.string.tutor_finish_title),
                            getString(R.string.tutor_finish_large1),
                            getString(R.string.tutor_finish_large2) },
                    new Integer[] { 1237, 12320 },
                    new String[] { getString(R.string.tutor_defaultHint), getString(R.string.tutor_changeUpHint) } ) );

            steps = stepArray.toArray(new CardItem[stepArray.size()]);
        }

        return steps;
    }

    /**
     * Returns the 10-card compact set without any screen checks.
     */
    private CardItem[] buildWatchSteps()
    {
        CardItem[] steps = new CardItem[] {
                new CardItem(
                        new String[] { getString(R.string.tutor_intro_watch1),
                                getString(R.string.tutor_intro_watch2) },
                        getResources().getStringArray(R.array.tutor_intro_craps),
                        getResources().getStringArray(R.array.tutor_intro_words),
                        -1231, new Integer[] { -1231 }, false, false, true, false),
                new CardItem(
                        new String[] { getString(R.string.tutor_space_watch1),
                                getString(R.string.tutor_space_watch2) },
                        12315, new Integer[] { 12315, 5 }, false, true, false),
                new CardItem(
                        new String[] { getString(R.string.tutor_change_watch1),
                                getString(R.string.tutor_change_watch2) },
                        1236, new Integer[] { 1236, 12319 }, false, false, true),
                new CardItem(
                        new String[] { getString(R.string.tutor_punct_watch1),
                                getString(R.string.tutor_punct_watch2) },
                        12315, new Integer[] { 12315, 5, 1236, 12319 }, false, false, true, "." ),
                new CardItem(
                        new String[] { getString(R.string.tutor_delete_watch1),
                                getString(R.string.tutor_delete_watch2) },
                        true, 12310, new Integer[] { 12315, 5, 1236, 12319, 12310, 6 }, true),
                new CardItem(
                        new String[] { getString(R.string.tutor_dict_watch1),
                                getString(R.string.tutor_dict_watch2) },
                        getResources().getStringArray(R.array.tutor_learning_fails),
                        getResources().getStringArray(R.array.tutor_learning_words),
                        12319, new Integer[] { 1236, 12319 }, true, false, false, true),
                new CardItem(
                        new String[] { getString(R.string.tutor_shift_watch1),
                                getString(R.string.tutor_shift_watch2) },
                        12316, new Integer[0], true),
                new CardItem(
                        new String[] { getString(R.string.tutor_toggle_watch1),
                                getString(R.string.tutor_toggle_watch2) },
                        12318, new Integer[0], true),
                new CardItem(
                        new String[] { getString(R.string.tutor_hide_watch1),
                                getString(R.string.tutor_hide_watch2) },
                        1239, new Integer[0], true),
                new CardItem(
                        new String[] { getString(R.string.tutor_finish_watch1),
                                getString(R.string.tutor_finish_watch2) })
        };

        return steps;
    }

    /**
     * Returns the 7-card compact set without the three extra cards.
     */
    private CardItem[] buildCompactWatchSteps()
    {
        CardItem[] steps = new CardItem[] {
                new CardItem(
                        new String[] { getString(R.string.tutor_intro_watch1),
                                getString(R.string.tutor_intro_watch2) },
                        getResources().getStringArray(R.array.tutor_intro_craps),
                        getResources().getStringArray(R.array.tutor_intro_words),
                        -1231, new Integer[] { -1231 }, false, false, true, false),
                new CardItem(
                        new String[] { getString(R.string.tutor_space_watch1),
                                getString(R.string.tutor_space_watch2) },
                        12315, new Integer[] { 12315, 5 }, false, true, false),
                new CardItem(
                        new String[] { getString(R.string.tutor_change_watch1),
                                getString(R.string.tutor_change_watch2) },
                        1236, new Integer[] { 1236, 12319 }, false, false, true),
                new CardItem(
                        new String[] { getString(R.string.tutor_punct_watch1),
                                getString(R.string.tutor_punct_watch2) },
                        12315, new Integer[] { 12315, 5, 1236, 12319 }, false, false, true, "." ),
                new CardItem(
                        new String[] { getString(R.string.tutor_delete_watch1),
                                getString(R.string.tutor_delete_watch2) },
                        true, 12310, new Integer[] { 12315, 5, 1236, 12319, 12310, 6 }, true),
                new CardItem(
                        new String[] { getString(R.string.tutor_dict_watch1),
                                getString(R.string.tutor_dict_watch2) },
                        getResources().getStringArray(R.array.tutor_learning_fails),
                        getResources().getStringArray(R.array.tutor_learning_words),
                        12319, new Integer[] { 1236, 12319 }, true, false, false, true),
                new CardItem(
                        new String[] { getString(R.string.tutor_finish_watch1),
                                getString(R.string.tutor_finish_watch2) })
        };

        return steps;
    }

    /**
     * Returns the large-screen set, inserting the given name into the first card's title. It still
     * reads the extension state, the screen height and the toggle preference to decide on the
     * extension card.
     */
    private CardItem[] buildTitledSteps(String name) {
        ArrayList<CardItem> stepArray = new ArrayList<CardItem>(Arrays.asList(
                new CardItem(
                        new String[] { getString(R.string.tutor_intro_title, name),
                                getString(R.string.tutor_intro_large1),
                                getString(R.string.tutor_intro_large2) },
                        getResources().getStringArray(R.array.tutor_intro_craps),
                        getResources().getStringArray(R.array.tutor_intro_words),
                        -1231, new Integer[] { -1231 }, false, false, true, false),
                new CardItem(
                        new String[] { getString(R.string.tutor_space_title),
                                getString(R.string.tutor_space_large1),
                                getString(R.string.tutor_space_large2) },
                        12315, new Integer[] { 12315, 5 }, false, true, false),
                new CardItem(
                        new String[] { getString(R.string.tutor_change_title),
                                getString(R.string.tutor_change_large1),
                                getString(R.string.tutor_change_large2) },
                        1236, new Integer[] { 1236, 12319, 1231, 12317 }, false, false, true),
                new CardItem(
                        new String[] { getString(R.string.tutor_punct_title),
                                getString(R.string.tutor_punct_large1),
                                getString(R.string.tutor_punct_large2) },
                        12315, new Integer[] { 12315, 5, 1236, 12319, 1231, 12317 }, false, false, true, "."),
                new CardItem(
                        new String[] { getString(R.string.tutor_delete_title),
                                getString(R.string.tutor_delete_large1),
                                getString(R.string.tutor_delete_large2) },
                        true, 12310, new Integer[] { 12315, 5, 1236, 12319, 12310, 6 }, true),
                new CardItem(
                        new String[] { getString(R.string.tutor_dict_title),
                                getString(R.string.tutor_dict_large1),
                                getString(R.string.tutor_dict_large2) },
                        getResources().getStringArray(R.array.tutor_learning_fails),
                        getResources().getStringArray(R.array.tutor_learning_words),
                        12319, new Integer[] { 1236, 12319, 1231, 12317 }, true, false, false, true)));

        // Reads the toggle preference with a default of true, so an unset preference counts as on.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if( ExtensionManager.getInstance(this).isExtensionActive(R.string.extension_key_highlights) &&
                DeviceUtils.isTallScreen(this) &&
                prefs.getBoolean(getString(R.string.extensionToggle_key), true)) {
            if (DeviceUtils.isTallScreen(this)) {
                stepArray.add(new CardItem(
                        new String[]{getString(R.string.tutor_ext2_title),
                                getString(R.string.tutor_ext2_large1),
                                getString(R.string.tutor_ext2_large2)},
                        12325, new Integer[] { 12325 },
                        new String[]{"awesome"},
                        false, false, false));
            } else {
                stepArray.add(new CardItem(
                        new String[]{getString(R.string.tutor_ext_title),
                                getString(R.string.tutor_ext_large1),
                                getString(R.string.tutor_ext_large2)},
                        12312, new Integer[] { 12312 },
                        false, false, false));
            }
        }

        // The finish card is appended last here as well.
        stepArray.add(new CardItem(
                new String[] {  getString(R.string.tutor_finish_title),
                        getString(R.string.tutor_finish_large1),
                        getString(R.string.tutor_finish_large2) },
                new Integer[] { 1237, 12320 },
                new String[] { getString(R.string.tutor_defaultHint), getString(R.string.tutor_changeUpHint) } ) );

        return stepArray.toArray(new CardItem[stepArray.size()]);
    }

    /**
     * This will reset whether the tutorial is waiting for user input when the user touches the
     * screen, thus resuming the tutorial from {@link #setWaiting(boolean)}.
     *
     * @param event Android touch event
     * @return true
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Any touch the activity itself receives ends waiting and is consumed.
        setWaiting(false);
        return true;
    }

    /**
     * This will handle any touch events received by the layout, the pager and the input field.
     * Touches on the exit button update its state and leave the tutorial on release.
     *
     * @param v Triggered view for this touch event
     * @param event Android touch event
     * @return true
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Every touch on a registered view ends waiting first, whichever view it came from.
        setWaiting(false);
        // Only a view tagged "ExitButton" gets further handling; touches on all other views stop
        // here and are consumed.
        if(v == null || v.getTag() == null || !v.getTag().equals("ExitButton")) return true;
        // The cast relies on the exit button being a TintedLabelView.
        TintedLabelView button = (TintedLabelView) v;
        // Pressing down switches the button to its normal look, while cancel and release switch it
        // to its pressed look.
        switch(event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                button.showNormal();
                break;
            case MotionEvent.ACTION_CANCEL:
                button.showPressed();
                break;
            case MotionEvent.ACTION_UP:
                button.showPressed();
                // Releasing the button leaves the tutorial through the normal back handling.
                onBackPressed();
                break;
        }

        return true;
    }

    /**
     * This tricks the input model into thinking the user actually typed the intended word.
     * Without a correction the given text is only composed; otherwise the correction is
     * committed followed by a space.
     *
     * @param current Text to compose when no correction is given
     * @param corrected The word that should appear, or null
     */
    @Override
    public final void showTextWithTag(String current, String corrected)
    {
        // Edits go through the field's own InputConnection, so the keyboard sees them as ordinary
        // input.
        InputConnection ic = inputField.getInputConnection();
        if(corrected == null) {
            // Shows the text as a composing region. A cursor position of 1 puts the cursor after
            // it.
            ic.setComposingText(current, 1);
        } else {
            // Wrapping the commit in a batch edit makes it reach the keyboard as a single update.
            ic.beginBatchEdit();
            // A trailing space is always added, so a correction of "hello" commits "hello ".
            ic.commitText(corrected + " ", 1);
            ic.endBatchEdit();
        }

        // The hint returns to the default in both branches.
        inputField.setHint(getString(R.string.tutor_defaultHint));
    }

    /**
     * Determine whether the correct input was given based on the card tutorial step
     *
     * @param key Type of input
     * @param modifier Offset that decides whether the card stays visible
     * @return True if the input is allowed on the current card
     */
    @Override
    public final boolean checkSequence(Integer key, int modifier)
    {
        // Any key input ends waiting before it is checked.
        setWaiting(false);
        int current = pager.getCurrentItem();
        CardItem step = adapter.getCardItem(current);

        /* Advance when the expected input arrives */
        if(key.equals(expectedKey) && !step.userClearText && !step.onWordLearn && !busy && !scrolling) {
            // On candy cards the candy moves on one step and its word is written into the field
            // before the advance is scheduled.
            if(step.showCandies && controller != null) {
                controller.animateCandy(1);
                showText(controller.currentCandy());
            }

            // On a card with append text, such as the punctuation card with ".", that text
            // replaces everything from the last space to the end of the field.
            if(step.appendText != null) {
                Editable text = inputField.getText();
                StringBuilder sb = new StringBuilder(text.toString());
                // For the text "hello " the last space is at index 5, so the region 5..6 is
                // replaced by ". ", which gives "hello. ".
                int loc = sb.lastIndexOf(" ");

                InputConnection ic = inputField.getInputConnection();
                ic.beginBatchEdit();
                ic.setComposingRegion(loc, inputField.length());
                ic.setComposingText(step.appendText + " ", 1);
                // Finishing the composing text makes the appended text final, so later showText
                // calls do not rewrite it.
                ic.finishComposingText();
                ic.endBatchEdit();
            }

            // Scheduled after the text edits, so the card change comes 600 ms after the input is
            // shown.
            advanceAfterDelay(current);
        }

        // A card allows every key when its action list is empty, and otherwise only the listed
        // keys. For example, the list {12315, 5} allows exactly those two codes.
        boolean allowed = step.actionData.isEmpty() || step.actionData.contains(key);

        /* Algorithm to simulate entering text */
        if(allowed && controller != null) {
            // Keys 1236 and 12317 raise the offset by one and show the next candy forward. Keys
            // 12319 and 1231 lower it and show the next candy backward.
            if (key == 1236 || key == 12317) {
                modifier++;
                showText(controller.nextCandy(true));
            } else if(key == 12319 || key == 1231) {
                modifier--;
                showText(controller.nextCandy(false));
                // Word-learn cards advance once the controller reports it is reversed, provided
                // nothing is pending or scrolling.
                if (step.onWordLearn && controller.isReversed() && !busy && !scrolling) {
                    advanceAfterDelay(current);
                }
            }

            // The controller refreshes its candy after every allowed key, including keys that do
            // not change candy direction.
            controller.refreshCandy();

            /* Fade the card out while the offset is positive */
            if (!step.enableSwipe) {
                // The card view is looked up again at the current item, so the fade targets
                // whichever card is showing now.
                TutorialFragment cardHolder = (TutorialFragment) adapter.getFragmentAt(pager.getCurrentItem());
                View v = cardHolder.getCardView();
                if (v != null) {
                    // The card is visible at an offset of 0 or below and hidden above 0. An offset
                    // of 0 with key 1236 becomes 1, so the card fades out. An offset of 1 with key
                    // 12319 becomes 0, so it fades back in.
                    float alpha = (modifier <= 0) ? 1f : 0f;
                    // When the card already has the target alpha, no new animation starts, so
                    // repeated keys do not restart the fade.
                    if (alpha != v.getAlpha()) {
                        // Cancelling first stops an opposite fade from finishing after this one
                        // starts.
                        anim.cancel();
                        anim = ObjectAnimator.ofFloat(v, "alpha", alpha).setDuration(300);
                        anim.start();
                    }
                }
            }
        }

        // The return value only reports whether the key is allowed on the current card; a key can
        // be allowed without advancing the card.
        return allowed;
    }


    /**
     * This will only allow the card to advance if we haven't still processing input. This is
     * achieved by setting a flag into a busy state, which is cleared 600ms later.
     *
     * @param current Current card step
     */
    private void advanceAfterDelay(final int current)
    {
        // While busy is set, checkSequence, setWaiting and onPageScrollStateChanged-driven resets
        // skip advancing and refreshing.
        busy = true;

        // Candies are cleared right away so nothing keeps animating during the delay.
        if(controller != null) {
            controller.resetCandies();
            controller.cancelPending();
        }

        TutorActivity context = this;

        // The handler uses the main looper, so the Runnable runs on the UI thread where the pager
        // may be changed.
        final Handler delay = new Handler(getMainLooper());
        delay.postDelayed(new Runnable() {
            @Override
            public void run() {
                // busy is cleared before the move, so the reset that follows when the page settles
                // can run. The captured index makes the move start from the card that matched,
                // even if the page changed during the 600 ms.
                context.busy = false;
                context.moveToStep(current);
            }
        }, 600);
    }

    /**
     * This tricks the input model into thinking the user has currently made a swipe blind, so
     * any of the correct words will show up in the input field.
     *
     * @param text Swipe replacement
     */
    @Override
    public final void showText(String text)
    {
        // A null text leaves the field untouched.
        if (text != null) {
            Editable input = inputField.getText();
            // Finds where the last word starts, ignoring trailing spaces. For "hello world " the
            // trimmed text is "hello world", its last space is at index 5, and last is 6. With no
            // space at all, last is 0, so the whole field is replaced.
            int last = input.toString().trim().lastIndexOf(" ") + 1;

            InputConnection ic = inputField.getInputConnection();
            ic.beginBatchEdit();
            // The region from the last word to the end is replaced by the text plus a space. For
            // "hello world " with "there" this gives "hello there ".
            ic.setComposingRegion(last, inputField.length());
            ic.setComposingText(text + " ", 1);
            // The composing region is then shrunk by one, so the trailing space sits outside it
            // and only the word stays marked as composing.
            ic.setComposingRegion(last, inputField.length() - 1);
            ic.endBatchEdit();
        }
    }

    /** Go to the next slide in the tutorial */
    @Override
    public final void advance()
    {
        // Candies are cleared before moving, which is the same cleanup advanceAfterDelay does but
        // without the delay.
        if(controller != null) {
            controller.resetCandies();
            controller.cancelPending();
        }

        // Moves immediately from the current page, with no busy window.
        moveToStep(pager.getCurrentItem());
    }

    /**
     * This forces the pager to advance to the next slide. If we are at the final slide, the
     * current step is refreshed instead.
     *
     * @param current Current card step
     */
    void moveToStep(int current)
    {
        // The incoming index is the card that finished, so it is raised by one to target the next
        // card.
        current++;
        // Clearing the expected key lets the next reset load the new card's key.
        expectedKey = null;

        // Within range the pager animates to the next page, and onPageScrollStateChanged calls
        // reset once it settles. On the last card there is no next page, so reset is called
        // directly to load the card's next extra key.
        if(current < adapter.getCount()) {
            pager.setCurrentItem(current, true);
        } else {
            reset();
        }
    }

    /** Cycle to the next input model action */
    @Override
    public final void reset()
    {
        // Hint colour and cursor are restored on every reset.
        inputField.resetHintColor();
        inputField.setCursorVisible(true);

        CardItem step = adapter.getCardItem(pager.getCurrentItem());
        // Extra keys are consumed only on cards that have them, and only when no key is pending.
        // Suppose a card holds two extra keys. The first reset takes the first key, and the reset
        // after it is matched takes the second. A third reset leaves the key null.
        if(step.extraData != null && expectedKey == null) {
            if (step.extraData.isEmpty()) step.key = null;
            else step.key = step.extraData.remove(0);

            // Hints are taken in step with the keys. When none remain, the default hint is shown.
            if (step.extraHints != null && !step.extraHints.isEmpty())
                inputField.setHint((String) step.extraHints.remove(0));
            else inputField.setHint(getString(R.string.tutor_defaultHint));
        }

        // The card is set up again only when the expected key changes. Repeated resets from
        // touches through setWaiting therefore neither clear the field nor restart candies.
        if(expectedKey == null || !expectedKey.equals(step.key)) {
            expectedKey = step.key;
            // skippable follows the card, and isDone reads it.
            skippable = step.enableTyping;

            /* Steps with simulated and corrected text clear the field and schedule the candies */
            if(step.simulateText != null && step.correctText != null) {
                InputConnection ic = inputField.getInputConnection();
                ic.beginBatchEdit();
                // Committing an empty string over a composing region that spans the whole field
                // clears it.
                ic.setComposingRegion(0, inputField.getText().length());
                ic.commitText("", 1);
                ic.endBatchEdit();

                if(controller != null)
                    controller.showCandies(step.simulateText, step.correctText, expectedKey, step.delaySwiping);
            } else if(controller != null) {
                // Other cards move the controller to the expected key and set candy visibility and
                // alternate words from the card.
                controller.animateCandy(expectedKey);
                controller.setSuggestionsShown(step.enableCandies);
                controller.showWords(step.alternateText);
            }
        }

        // Progress is reported the same way as in updateHint: only when the step name changes.
        float newProgress = step.getTutorialLevel(this, inputField.getHint().toString(), inputField.getText().toString());
        String tip = EventTracker.tutorialStepNames.get(newProgress);
        if(!lastTip.equals(tip)) {
            lastTip = tip;
            EventTracker.getInstance(getApplicationContext()).updateTutorialProgress(newProgress);
        }
    }

    /** Hide the keyboard and stop the candy controller */
    @Override
    protected void onPause()
    {
        // Clearing the expected key makes the next reset after returning set the card up from
        // scratch.
        expectedKey = null;
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(inputField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // The hint colour is restored in case the tutorial was waiting when it was paused.
        inputField.resetHintColor();

        if(controller != null) {
            // The controller stops all its work and requests the next item on pause; finish does
            // the same.
            controller.stopAll();
            controller.requestNext();
        }

        super.onPause();
    }

    @Override
    public void finish()
    {
        // The null check covers finish running before onCreate has built the field.
        if(inputField != null) inputField.resetHintColor();

        if(controller != null) {
            controller.stopAll();
            controller.requestNext();
        }

        super.finish();
    }

    /**
     * Shows the keyboard and, unless told otherwise, refreshes the current step.
     *
     * @param flag True to skip refreshing the current step
     */
    @Override
    public final void setWaiting(boolean flag)
    {
        // Does nothing without a controller, so touches before setSession neither show the
        // keyboard nor reset.
        if (controller != null) {
            inputField.animateHint();

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Asks the input method to show the keyboard for the tutorial field, with no flags.
            imm.showSoftInput(inputField, 0);
            // Passing true, or being busy or scrolling, skips reset. During an advance this keeps
            // the old card from being set up again.
            if (!flag && !busy && !scrolling) reset();
        }
    }

    /**
     * Refreshes the current step once scrolling has stopped. On the last slides the input is
     * cleared, and on the final slide the exit button is hooked up.
     *
     * @param state Scroll state (see {@link OnPageChangeListener})
     */
    @Override
    public void onPageScrollStateChanged(int state)
    {
        // Dragging and settling both count as scrolling, and only the idle state clears it.
        scrolling = (state != ViewPager.SCROLL_STATE_IDLE);

        if(!scrolling) {
            // Resetting on every settle loads the card that just came into view.
            reset();

            // Applies to the last two pages. With 7 cards these are indices 5 and 6.
            if(adapter.getCount() - 2 <= pager.getCurrentItem()) {
                /* Clear any text that was input before the last 2 slides */
                InputConnection ic = inputField.getInputConnection();
                // Committing an empty string over a composing region that spans the whole field
                // removes the text.
                ic.beginBatchEdit();
                ic.setComposingRegion(0, inputField.getText().length());
                ic.commitText("", 1);
                ic.endBatchEdit();

                /* The only button on the last slide is to leave the tutorial */
                if(adapter.getCount() - 1 == pager.getCurrentItem()) {
                    // Reaching the final page unlocks the achievement and marks the tutorial
                    // finished. This happens every time the pager settles there.
                    AchievementUtils.showUnlock(this, Achievement.FLEKSY_EXPERT, 1, true);

                    TutorialFragment cardHolder = (TutorialFragment) adapter.getFragmentAt(pager.getCurrentItem());
                    // The exit button is found by its tag and wired to onTouch, which leaves the
                    // tutorial on release.
                    View exitButton = cardHolder.getView().findViewWithTag("ExitButton");
                    if(exitButton != null) exitButton.setOnTouchListener(this);
                    EventTracker.getInstance((Context)this).markTutorialFinished();
                }
            }
        }
    }

    /**
     * Only the settled scroll state matters here, so these two callbacks do nothing.
     */
    @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
    @Override public void onPageSelected(int position) {}

    /** Advances after the user deleted their input */
    @Override
    public void afterTextChanged(Editable s)
    {
        // Advances only when the field becomes empty on a card that asks the user to clear it,
        // such as the delete card.
        CardItem current = adapter.getCardItem(pager.getCurrentItem());
        if(s.length() == 0 && current.userClearText) {
            advance();
        }
    }

    /**
     * This will quit the tutorial when Fleksy is no longer the input method.
     *
     * @param s Not used. Would have been the input text buffer
     * @param start Not used. Would have been the start of the selected text
     * @param count Not used. Would have been the length of the selected text
     * @param after Not used. Would have been final length of composing text
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        // Every edit first checks the default input method, and the tutorial closes as soon as
        // another keyboard is selected.
        if(!DeviceUtils.isDefaultInputMethod(this)) finish();
    }

    /**
     * Called when our input box changes.
     *
     * @param s Not used. Would have been the input text buffer
     * @param start Not used. Would have been the start of the composing text
     * @param before Not used. Would have been the length of the selected text
     * @param count Not used. Would have been the length of the selected text
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    /** @return true if user is allowed to skip to the next step of beyond the current limits */
    @Override
    public final boolean isDone() {
        // True when the current card allows typing, or when the last page is showing and settled.
        return skippable || isActive();
    }

    /** @return true if the last slide is showing and the pager is not scrolling */
    @Override
    public final boolean isActive() {
        // Compares the current item with the last index, so a 7-card tutorial is active only on
        // index 6 and only while not scrolling.
        return (adapter.getCount() - 1) == pager.getCurrentItem() && !scrolling;
    }

    public final void finish2()
    {
        // Simply delegates to finish, including its controller cleanup.
        finish();
    }

    /** @return true if the tutorial is on its first slide */
    @Override
    public final boolean isPaused() {
        // Besides reporting the first page, this call cancels any pending controller work.
        if(controller != null) controller.cancelPending();
        return pager.getCurrentItem() == 0;
    }

    /** Release our hold on the tutor control */
    @Override
    protected void onDestroy() {
        // The presenter listener is cleared and the static controller dropped. A later instance
        // therefore has no controller until setSession runs again.
        TutorCandyPresenter.clearListener();
        if (controller != null) {
            controller.resetCandies();
            controller.cancelPending();
        }
        controller = null;
        super.onDestroy();
    }
}
