/*
 * Launcher screen that guides the user to enable the keyboard as an input method and then select
 * it. Once it is already the default, the screen hands off to the settings screen, the tutorial or
 * a sign-in picker. onCreate builds a scrolling column of share-target dots, a title and a hidden
 * hint, and watches secure settings. updateTitle reads the input-method state, sets launchState
 * and the title, and can animate the dots and title to that step. onStart and onWindowFocusChanged
 * run it again when the user comes back, while LauncherTouchLayout reads launchState to choose
 * what a tap opens.
 */
package com.sylato.fleksy.launcher;

import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import com.sylato.fleksy.extensionbar.FontManager.FontType;
import com.sylato.fleksy.extensionbar.FontManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.cloud.sync.CloudAccounts;
import com.sylato.fleksy.settings.activities.MainActivity;
import com.sylato.fleksy.settings.languages.DialogUtils;
import com.sylato.fleksy.settings.languages.KeyboardStateObserver;
import com.sylato.fleksy.tutorial.activities.TutorActivity;
import com.sylato.fleksy.ui.views.widgets.AutoSizeTextView;
import com.sylato.fleksy.utils.FleksyUtils;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.TrialManager;
import com.sylato.fleksy.utils.TransitionActivity;
import com.sylato.fleksy.utils.abtest.AbTestManager;
import com.sylato.fleksy.utils.analytics.EventTracker;
import com.sylato.fleksy.utils.billing.InventoryManager;
import com.sylato.fleksy.utils.notifications.ShareIntents;

@SuppressLint("NewApi")
public class FLLauncherActivity extends TransitionActivity {
	 /**
	  * Package-visible so TitleAnimationListener can swap its text at the end of a fade-out.
	  */
	 AutoSizeTextView titleView;
	 
	 /**
	  * Step shown by the screen: 1 while the keyboard is not enabled, 2 once it is enabled. It is
	  * 0 only before the first updateTitle call in onCreate. LauncherTouchLayout reads it to
	  * choose the tap action.
	  */
	 int launchState;
	 /**
	  * Set once the screen has handed off to another activity; after that, focus gains no longer
	  * call updateTitle.
	  */
	 boolean launched = false;
	 /**
	  * True between onCreate and the first onStart. That start then skips the animated refresh,
	  * because onCreate has already set the title without animation.
	  */
	 private boolean firstResume = false;
	 private boolean isLandscape;
	 private String titleText;
	 private LinearLayout rootLayout;
	 private AutoSizeTextView hintView;
	 private ShareTargetsView shareView;
	 /**
	  * Current combined dot-and-title animation. updateTitle ends it before building a
	  * replacement.
	  */
	 private AnimatorSet animatorSet = new AnimatorSet();
	 /**
	  * Last known window focus, so onWindowFocusChanged reacts only to a gain after a loss.
	  * onStart also sets it after refreshing, which keeps the focus gain that follows from
	  * refreshing again.
	  */
	 private boolean hasFocus = false;
	 private KeyboardStateObserver settingsObserver;
	 /**
	  * Pixel height in landscape and width in portrait; it sizes the share view and the bottom
	  * spacer.
	  */
	 private int screenSize;
	    private Activity activity;
	    InputMethodManager inputMethodManager;
	    Context appContext;
	    SharedPreferences prefs;

	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        TrialManager.init(getApplicationContext());
	        
	        appContext = getApplicationContext();

	        activity = this;
	        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

	        prefs =  PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	        
	        DisplayMetrics display = new DisplayMetrics();
	        Display d = ((WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			d.getMetrics(display);
	        isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
	        screenSize = isLandscape ? display.heightPixels : display.widthPixels;
	        firstResume = true;

	        ScrollView scrollRoot = new ScrollView(appContext);
	        scrollRoot.setScrollbarFadingEnabled(false);
	        scrollRoot.setVerticalScrollBarEnabled(true);
			// Stretches the column to fill the viewport, so the centered content sits mid-screen
			// when it is shorter than the screen.
			scrollRoot.setFillViewport(true);
			
			// Set up root layout
	        rootLayout = new LauncherTouchLayout(this, appContext);
	        rootLayout.setBackgroundColor(appContext.getResources().getColor(R.color.flwhite));
	        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	        rootLayout.setOrientation(LinearLayout.VERTICAL);
	        rootLayout.setGravity(Gravity.CENTER);
	        // Children are not clipped, so animated views drawn beyond their parent's bounds stay
	        // visible.
	        rootLayout.setClipChildren(false);
	        rootLayout.setClipToPadding(false);

            // Set up title
			titleView = new AutoSizeTextView(appContext);
			titleView.setAlpha(0);
	        titleView.setTypeface(FontManager.getInstance(appContext).getTypeface(FontType.ANDROID));
	        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FleksyUtils.scaleForDensity(26));
			titleView.setGravity(Gravity.CENTER);
			titleView.setTextColor(appContext.getResources().getColor(R.color.flblack));

			// Share targets view (contains pulse dots)
			shareView = new ShareTargetsView(appContext, appContext.getResources().getColor(R.color.flblue));
			// The share view is a square of 40% of screenSize in landscape and 60% in portrait.
			// For example, a 1080-pixel-wide portrait screen gives 648 by 648.
			int shareSize = (int) (screenSize * (isLandscape ? 0.4f : 0.6f));
			shareView.setMaxScale(0.8f);
			rootLayout.addView(shareView, new LinearLayout.LayoutParams(shareSize, shareSize));

			rootLayout.addView(titleView);

            // Hint view (always hidden in the beginning)
			hintView = new AutoSizeTextView(appContext);
			hintView.setVisibility(View.GONE);
			hintView.setAlpha(0);
			FleksyUtils.setPaddingDp(hintView, 0, 5, 0, 0);
	        hintView.setTypeface(FontManager.getInstance(appContext).getTypeface(FontType.ANDROID));
	        hintView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FleksyUtils.scaleForDensity(20));
			hintView.setText(getString(R.string.personDets));
			hintView.setGravity(Gravity.CENTER);
			hintView.setTextColor(appContext.getResources().getColor(R.color.flblack));
	        
			rootLayout.addView(hintView);
			// Spacer below the hint, one twentieth of screenSize; for example, 54 pixels for 1080.
			rootLayout.addView(new Space(appContext), new FrameLayout.LayoutParams(1, screenSize / 20));
			
			// Initialize the title without animation
			updateTitle(false);
			// Runs after updateTitle so the dots start at the step just computed, with every icon
			// hidden.
			shareView.setStep(launchState);
			
			// Add to main view
			scrollRoot.addView(rootLayout);
			
			setContentView(scrollRoot);

       
            // Listens to every secure-settings change, descendant URIs included, through
            // KeyboardStateObserver. onDestroy unregisters it.
            settingsObserver = new KeyboardStateObserver(new Handler(), this);
	        getApplicationContext().getContentResolver().registerContentObserver(
	        		Settings.Secure.CONTENT_URI, true, settingsObserver);

	    }

	    /**
	     * Recomputes launchState from whether the keyboard is enabled and whether it is the
	     * default, and performs the hand-off when it is the default. It then sets the title. With
	     * animate false the text is set directly; otherwise the dots and the title animate to the
	     * new step.
	     */
	    private void updateTitle(boolean animate) {
	    	if (DeviceUtils.isInputMethodEnabled(appContext)) {
                if (DeviceUtils.isDefaultInputMethod(appContext)) {
                	AbTestManager abTestManager = AbTestManager.getInstance(FLLauncherActivity.this);
                	// When the cloud test state reads "1C" the user goes through the sign-in
                	// picker; any other state hands off at once.
                	if(abTestManager.getCloudState().equalsIgnoreCase("1C")){
		                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		                // Records that the launcher has run before any hand-off happens.
		                prefs.edit().putBoolean(getString(R.string.ranLauncher), true).apply();
		                CloudSignInDialogHandler signIn = new CloudSignInDialogHandler(FLLauncherActivity.this, activity, prefs);
		                // An account that is already signed in skips the picker and takes the same
		                // exit as closing it; otherwise the picker is shown and its close performs
		                // the exit.
		                if (CloudAccounts.isSignedIn(appContext)) signIn.onPickerClosed(); else showDialog(activity, signIn);
		                launchState = 2;
                	} else {
                		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
    		            prefs.edit().putBoolean(getString(R.string.ranLauncher), true).apply();
    		            // Mirrors CloudSignInDialogHandler.onPickerClosed: finish, choose the
    		            // settings screen or the tutorial by the tutorial flag, start it and set
    		            // launched.
    		            finish();
    		            Class mainActivity;
						boolean showedTutorial = prefs.getBoolean(getString(R.string.showedTutorial_key), false);
						if (showedTutorial) {
							mainActivity = MainActivity.class;
						} else {
							mainActivity = TutorActivity.class;
						}
    		            startActivity(ShareIntents.createMainActivityIntent(appContext, mainActivity));
    	            	launched = true;
    	            	launchState = 2;
                	}
                } else {
                	// Enabled but not the default: the intro is cleared and step 2 asks the user
                	// to pick the keyboard.
                	dismissIntro(false);
                	launchState = 2;
                }
            } else {
            	// Not enabled yet: step 1 asks the user to turn it on.
            	dismissIntro(false);
                launchState = 1;
            }
	    	
	    	// The plain app name would stay only if launchState were neither 1 nor 2, and every
	    	// branch above sets one of those.
	    	String newTitle = getString(R.string.app_name);
            switch (launchState) {
                case 1:
                    newTitle = getString(R.string.ACT) + " " + getString(R.string.app_name);
                    break;
                case 2:
                    newTitle = getString(R.string.ENA) + " " + getString(R.string.app_name);
                    break;
            }
            titleText = newTitle;
            
            // Rebuild the animation that brings the views to the current step.
            
            if (!animate) {
            	titleView.setText(titleText);
            	return;
            }
            
            // end() jumps the running animation to its final values, so a quick second refresh
            // does not leave views half-faded before the new set starts.
            animatorSet.end();
            animatorSet = new AnimatorSet();
            
            AnimatorSet dotsAnimatorSet = shareView.createStepAnimation(launchState);

            AnimatorSet titleAnimatorSet = new AnimatorSet();
            String text = titleText;
            // Comparing with the displayed text chooses between a plain fade-in and a sequence of
            // fade-out, text swap and fade-in.
            if (titleView.getText().toString().equals(text)) {
            	// title unchanged, only fade it in
            	titleAnimatorSet.playTogether(
    	        		ObjectAnimator.ofFloat(titleView, View.ALPHA, 1)
    	        );
            	titleAnimatorSet.setDuration(1000);
            } else {
            	ObjectAnimator fadeIn = ObjectAnimator.ofFloat(titleView, View.ALPHA, 1);
            	ObjectAnimator fadeOut = ObjectAnimator.ofFloat(titleView, View.ALPHA, 0);
            	fadeOut.addListener(new TitleAnimationListener(FLLauncherActivity.this, text));
            	titleAnimatorSet.playSequentially(fadeOut, fadeIn);
            	// AnimatorSet.setDuration applies to each child, so the swap takes 1000 ms out
            	// plus 1000 ms in.
            	titleAnimatorSet.setDuration(1000);
            }
            // Dots and title run in parallel as one set, which is kept in animatorSet so the next
            // call can end it.
            animatorSet.playTogether(dotsAnimatorSet, titleAnimatorSet);
            animatorSet.start();
	    }
	    
	    @Override
	    protected void onStart() {
	    	// Skipped on the first start after onCreate; later starts animate to the freshly
	    	// computed step.
	    	if (!firstResume) {
	    		updateTitle(true);
	    		// Marking focus here keeps the focus gain that follows from running updateTitle a
	    		// second time.
	    		hasFocus = true;
	    	}
	    	firstResume = false;
	        super.onStart();
	    }

	    @Override
	    public void finish() {
	        super.finish();
	        // The transition is chosen after super.finish: left-sliding animations on compact
	        // screens, right-sliding ones elsewhere.
	        if (DeviceUtils.isCompactScreen()) {
	            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	        } else {
	            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	        }
	    }

	    @Override
	    protected void onStop() {
	    	// While stopped, the dots are reset to the current step and the icons hidden, so the
	    	// next animated refresh starts from a known state. Clearing hasFocus lets the next
	    	// focus gain react.
	    	shareView.setStep(launchState);
	    	hasFocus = false;
	        super.onStop();
	    }

	    /**
	     * Hides the hint, resets the icons and commits myFleksy as false, which makes
	     * LauncherTouchLayout handle taps itself. The new layout transition then animates later
	     * changes to the column's children.
	     */
	    private void dismissIntro(boolean animate) {
	        hintView.setVisibility(View.GONE);
	        hintView.setAlpha(0);
	        shareView.resetIcons();
	        prefs.edit().putBoolean(getString(R.string.myFleksy), false).commit();
	        rootLayout.setLayoutTransition(new LayoutTransition());
	    }

	    @Override
	    public void onWindowFocusChanged(boolean hasFocus) {
	        super.onWindowFocusChanged(hasFocus);
	        new StringBuilder("onWindowFocusChanged ").append(hasFocus);
	        
	        // Acts only when focus is gained after being lost, so repeated true callbacks do
	        // nothing.
	        if (hasFocus && !this.hasFocus) {
	        	// After a hand-off the title is left alone.
	        	if (!launched) {
	        		updateTitle(true);
	
	        	}
	            // The gift dialog appears at most once, because its preference flag is committed
	            // as true before the dialog is built.
	            if (InventoryManager.getInstance(getApplicationContext()).isSamsungGifts()) {
	                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	                boolean shownSamsungGiftsDialog = prefs.getBoolean(getString(R.string.samsung_gifts_modern_theme_pack_dialog_key), false);
	                if (!shownSamsungGiftsDialog) {
	                    prefs.edit().putBoolean(getString(R.string.samsung_gifts_modern_theme_pack_dialog_key), true).commit();
	                    View dialogView = getLayoutInflater().inflate(R.layout.dialog_layout, rootLayout, false);
	                    ((ImageView)dialogView.findViewById(R.id.dialog_header)).setImageDrawable(getResources().getDrawable(R.drawable.galaxy_gifts_rec));
	                    ((TextView)dialogView.findViewById(R.id.dialog_body)).setText(getString(R.string.samsung_gifts_free_pack_text,
	                            DeviceUtils.findDeviceName(Build.MODEL)));
	                    AlertDialog.Builder builder = DialogUtils.createDialogForView(dialogView, activity);
	                    builder.setPositiveButton(getString(R.string.samsung_gifts_free_pack_unlock_button),
	                            new UnlockDialogDismissListener(FLLauncherActivity.this));
	                    showDialog(this, builder);
	                }
	            }
	        }
	        // Stored last so the check above compares with the previous focus state.
	        this.hasFocus = hasFocus;
	    }
	    

	    @Override
	    protected void onDestroy() {
	        // Pairs with the registration in onCreate, so the observer does not outlive the
	        // activity.
	        getContentResolver().unregisterContentObserver(settingsObserver);
	        // Pending analytics events are flushed before the activity goes away.
	        EventTracker.getInstance(this).flushMixpanelEvents();
	        super.onDestroy();
	    }
	}
