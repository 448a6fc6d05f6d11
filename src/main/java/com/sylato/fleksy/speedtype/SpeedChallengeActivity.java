/*
 * Runs a timed typing challenge in one full-screen activity. The player types a fixed passage, the
 * typed words are matched against it one by one, and the finish time is ranked against stored
 * scores, fixed reference records and four speed tiers. onCreate builds the whole view tree in
 * code: a stats and score layer and a game layer overlap in one RelativeLayout above a bottom
 * frame that holds the play button and the input field, and onWindowFocusChanged then animates the
 * intro in. Static helpers are given the activity and drive a round through its package-visible
 * fields, such as started, finished, elapsed, currentTier and timer. A counted round reorders the
 * score list, saves it to shared preferences as whitespace-separated name and score pairs, and
 * flags diagnostics to send on pause or destroy; leaving before the passage is finished resets the
 * round.
 */
package com.sylato.fleksy.speedtype;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.sylato.fleksy.buttons.EditTextField;
import com.sylato.fleksy.buttons.SubpixelTextView;
import com.sylato.fleksy.internal.api.FleksyPrivateAPI;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.keyboard.EventTracker;
import com.sylato.fleksy.session.GameSession;
import com.sylato.fleksy.settings.activities.MainActivity;
import com.sylato.fleksy.utils.FontCache;
import com.sylato.fleksy.utils.KeyboardUtils;
import com.sylato.fleksy.utils.spellcheck.SpellCheckSupport;
import com.sylato.fleksy.utils.DiagnosticService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

/** Full screen UI activity that runs the speed challenge game*/

public class SpeedChallengeActivity extends Activity {
	private final String TAG = SpeedChallengeActivity.class.getSimpleName(); 
	
	/**
	 * Static, so it is shared by every instance; sendGameEvent does nothing while it is still
	 * null, so events raised before setPrivateApi is called are dropped.
	 */
	private static FleksyPrivateAPI privateApi = null;
	
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;	
	static InputMethodManager inputMethodManager;	
	Typeface regularFont;
	private Typeface lightFont;	
	
	/**
	 * Decoded images keyed by their file name in the favicons asset folder; filled once in
	 * onCreate, looked up by name for the clock, restart, medal and tier icons, and recycled in
	 * onDestroy, after which none of them may be drawn.
	 */
	HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
	
	/**
	 * The passage to type: onCreate tokenizes it into targetWords for word-by-word matching and
	 * shows it whole in targetText; checkTypedText ends the round when the matched echo equals it
	 * after trimming.
	 */
	private final String sampleText = "The razor-toothed piranhas of the genera Serrasalmus and Pygocentrus are the most ferocious freshwater fish in the world. In reality they seldom attack a human";
	ArrayList<ChallengeEntry> targetWords = new ArrayList<ChallengeEntry>();
	/**
	 * Speed tiers, slowest first: bronze, silver, gold, record. Each tier after the first links
	 * through next to the tier added just before it.
	 */
	ArrayList<SpeedTarget> tiers = new ArrayList<SpeedTarget>();

	private LinearLayout rootLayout, scoresContainer, badgesRow, scoreList, gameLayer;
	private RelativeLayout contentLayout;
	
	LinearLayout playButtonLayout, timerRow, shareRow, restartButton, mainLayer, playRow, playButton, inputContainer;
	/**
	 * Kept equal to currentTier.value by onCreate and resetGame and shown through scoreText.
	 */
	double bestScore;
	LinearLayout titleRow, medalRow;
	ScrollView resultScroll, scoreScroll;
	TitleLabel targetText, typedText, echoText;
	EditTextField gameInput;
	
	SubpixelTextView timerText, scoreText, resultLabel, promoText, shareInfoText;
	SubpixelTextView hallOfFameLabel;
	private SubpixelTextView badgesLabel;
	private SubpixelTextView worldRecLabel;
	SubpixelTextView playLabel;
	SubpixelTextView introText;
	ImageView playIcon, restartIcon, medalIcon;
	LinearLayout statsRow;
	FrameLayout bottomFrame;
	SubpixelTextView footerText, warnText;
	
	/**
	 * The tier the round is still counted toward; checkTypedText treats null as a failed round
	 * with no medal.
	 */
	SpeedTarget currentTier;
	/**
	 * A java.util.Timer cannot take new tasks once cancelled, so startRound replaces it with a new
	 * one for each round.
	 */
	Timer timer = new Timer();
	/**
	 * started is set by startRound and blocks a second start; finished is set when a passage is
	 * counted and stops further matching; resetGame clears all three.
	 */
	boolean finished = false, roundOver = false, started = false;
	/**
	 * Round time, in the same units as the tier times; resetGame sets it back to zero and
	 * checkTypedText reads it when the passage is completed.
	 */
	double elapsed = 0;
	final int grayColor = Color.rgb(200,200,200);
	/**
	 * Ten placeholder name and score pairs, used when the stored score string holds fewer than ten
	 * pairs.
	 */
	private final String defaultScores = "Unknown 101 Unknown 101 Unknown 101 Unknown 101 Unknown 101 Unknown 101 Unknown 101 Unknown 101 Unknown 101 Unknown 101";
	/**
	 * Three reference rows with ascending times; the interleaving loops in buildScoreSection and
	 * refreshScoreRows walk them by index and stop at the first record that is not faster than the
	 * next player row, so the order must stay ascending.
	 */
	final List<ScoreRow> fixedRecords = new ArrayList<ScoreRow>();
	/**
	 * Only ever set to true, by updateScores when any stored time is under goldTime.
	 */
	private boolean showContest = false;
	
	boolean isTablet = false;
	int densityDpi = 0;
	private ArrayList<ScoreRow> scoreRows = new ArrayList<ScoreRow>();
	private final int minRounds = 3, maxRounds = 10;
	ResultRow roundStat, yourRecStat, bestStat;
	

	/**
	 * Badge views in bronze, silver, gold, record order; updateScores takes the first one not
	 * reached as the next goal, so the order matters.
	 */
	ArrayList<RotatingPageView> medals = new ArrayList<RotatingPageView>();

	private LinearLayout recLabelsRow;

	/**
	 * Set by startRound to the result scroller's Y position when a round begins.
	 */
	float scrollOffset = 0.f;

	/**
	 * Same value as the record tier and the first fixed record; checkTypedText measures the share
	 * message against it.
	 */
	private final double recordTime = 20.53;
	private final int goldTime = 30, silverTime = 40, bronzeTime = 50;
	/**
	 * Minimum key count a completed passage needs before the round counts; GameSession.keyCount is
	 * set back to 1 at round start and on a counted finish.
	 */
	private final int maxCount = 133;
	/**
	 * Computed in updateScores from the score scroller's position plus the new row's share of the
	 * scroll range.
	 */
	float scrollTarget = 0;

	/**
	 * Rows at this index and later get true from updateVisibility when updateScores handles a new
	 * score.
	 */
	private int highlightFrom = 3;
	/**
	 * Set when a round is counted; sendDiagnostics starts the diagnostic service only while it is
	 * true and then clears it.
	 */
	boolean pendingDiagnostics;
	private Context activityContext; 
	/**
	 * Label saved with a new score, chosen in checkTypedText from the keyboard state preference.
	 */
	String keyStateName = "Unknown";
	
	@Override	
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    final Resources resources = getResources();
	    // SCREENLAYOUT_SIZE_LARGE and XLARGE are the only size values at or above LARGE, so
	    // isTablet is true for both; text sizes below pass it to scaleForTablet.
	    isTablet = (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		densityDpi = getResources().getDisplayMetrics().densityDpi;
	    
	    activityContext = this;
	    	    
	    final AssetManager assMan = getAssets();
	    String imageList[] = null;
	    
		// Each asset in the favicons folder is decoded once and cached under its file name;
		// loadFavicon returns null for one it cannot read, and that null is stored as the entry.
		try {
			imageList  = assMan.list("favicons");
		} catch (IOException e1) { } 
		
		final int length = imageList.length;
		
		for(int i = 0; i < length; i++) {
			String key = imageList[i];
			
			if(bitmapCache.containsKey(key))
				bitmapCache.remove(key);
			
			bitmapCache.put(key, loadFavicon(key,assMan));
		}

		// Added fastest first; see fixedRecords for why the order must stay ascending.
		fixedRecords.add(new ScoreRow(this, this, getString(R.string.worldRec), "20.53"));
		fixedRecords.add(new ScoreRow(this, this, getString(R.string.aRec), "25.30"));
		fixedRecords.add(new ScoreRow(this, this, getString(R.string.bRec), "35.22"));
		
		prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext());
		prefsEditor = prefs.edit();
	    // targetWords must be built before typedText is created, because typedText starts with its
	    // first word.
	    targetWords = tokenize(sampleText);	    
		   
		int bcolor = Color.rgb(143,80,19);
	    // Each new tier's next points to the tier added before it, giving the chain record, gold,
	    // silver, bronze.
	    SpeedTarget best = new SpeedTarget(this, "bronze", bronzeTime);	    
	    tiers.add(best);	 	
	    
	    bcolor = Color.rgb(44,62,80);
	    best = new SpeedTarget(this, "silver", silverTime);
	    best.next = tiers.get(0);    
	    tiers.add(best);	    
		    
	    bcolor = Color.rgb(255,156,1);
	    best = new SpeedTarget(this, "gold", goldTime);
	    best.next = tiers.get(1);
	    tiers.add(best);

		bcolor = Color.rgb(25,25,25);
	    best = new SpeedTarget(this, "record", 20.53);
	    best.next = tiers.get(2);
	    tiers.add(best);
	    
	    // Rounds start counted toward the fastest tier, the last one added (record, 20.53);
	    // resetGame restores the same choice.
	    currentTier = tiers.get(tiers.size()-1);
	    bestScore = currentTier.value; 	    

	    // Kept in a static field and used by hideKeyboard.
	    inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    FontCache.getInstance(this);
	    regularFont = FontCache.getFont("HelveticaNeue");
	    FontCache.getInstance(this);
	    lightFont = FontCache.getFont("Roboto-Light");
	    
	    // View tree: rootLayout stacks contentLayout (weight 1, taking the spare height) over
	    // bottomFrame; contentLayout overlays mainLayer (title, results, scores, badges) with
	    // gameLayer (timer row and passage), and the panel animations move these two sideways.
	    rootLayout = new LinearLayout(this);
	    rootLayout.setBackgroundColor(grayColor);
	    rootLayout.setWeightSum(1);
	    rootLayout.setOrientation(LinearLayout.VERTICAL);
	    rootLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
	    
	    contentLayout = new RelativeLayout(this);
	    
	    mainLayer = new LinearLayout(this);
	    mainLayer.setWeightSum(1);
	    mainLayer.setOrientation(LinearLayout.VERTICAL);
	    mainLayer.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
	    mainLayer.setBackgroundColor(grayColor);
	    	    
	    statsRow = new LinearLayout(this);	    
	    statsRow.setWeightSum(1);
	    statsRow.setOrientation(LinearLayout.HORIZONTAL);
	    statsRow.setGravity(Gravity.CENTER_HORIZONTAL );
	    
	    // Three result cells at weight 0.30 each out of a sum of 1 leave a tenth of the row empty;
	    // the row stays hidden until checkTypedText counts a round.
	    roundStat = new ResultRow(this, this, getString(R.string.round), 0);	    
	    getString(R.string.newTime);
	    String best2 = getString(R.string.best);	    
	    bestStat = new ResultRow(this, this, best2 , 100);
	    getString(R.string.newGoal);
	    // The third cell starts with the slowest tier's name, bronze, as the first goal.
	    String bestBadge = tiers.get(0).imageName;	    
	    yourRecStat = new ResultRow(this, this, bestBadge, 55);
	    
	    statsRow.addView(roundStat, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,0.30f));	    
	    statsRow.addView(bestStat, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,0.30f));	    
	    statsRow.addView(yourRecStat, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,0.30f));
	    
	    statsRow.setVisibility(View.GONE);
	    
	    mainLayer.addView(statsRow,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
	    		LinearLayout.LayoutParams.WRAP_CONTENT));	
	    
	    titleRow = new LinearLayout(this);
	    titleRow.setWeightSum(1);
	    titleRow.setOrientation(LinearLayout.HORIZONTAL);
	    titleRow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
	    
	    KeyboardUtils.setScaledPadding(densityDpi, titleRow, 0, 120, 0, 0);
	    	    	    
	    final LinearLayout titleHolder = new LinearLayout(this);
	    titleHolder.setGravity(Gravity.CENTER);
	    titleHolder.setBackgroundColor(Color.argb(10, 0, 0, 0));
	    KeyboardUtils.setScaledPadding(densityDpi, titleHolder, 2, 0, 2, 4);
	    
	    FrameLayout titleGame = new FrameLayout(this);
	    KeyboardUtils.setScaledPadding(densityDpi, titleGame, 0, 20, 0, 20);
	    titleGame.setBackgroundColor(Color.rgb(225, 225, 225));
	    	    
	    LinearLayout titleText = new LinearLayout(this);
	    titleText.setGravity(Gravity.CENTER);
	    	    titleText.setWeightSum(1);
	    KeyboardUtils.setScaledPadding(densityDpi, titleText, 0, 20, 0, 20);
	    
	    final SubpixelTextView titleLeft = new SubpixelTextView(this); 
	    // The font tag colors one letter of the title, and the numeric entity adds a non-breaking
	    // space in front.
	    titleLeft.setText(Html.fromHtml("&#160;Spe<font color='#34A0C2'>e</font>d "));	    
	    titleLeft.setGravity(Gravity.LEFT);
	    titleLeft.setSingleLine();
	    titleLeft.setTypeface(lightFont);		    
	    titleLeft.setTextSize(TypedValue.COMPLEX_UNIT_DIP,KeyboardUtils.scaleForTablet(isTablet, (float) 35));
		titleLeft.setTextColor(Color.rgb(50,50,50));
	    
	    final SubpixelTextView titleRight = new SubpixelTextView(this);    
	    titleRight.setText("  Game");
	    titleRight.setGravity(Gravity.CENTER);	    
	    titleRight.setSingleLine();
	    titleRight.setTypeface(lightFont);		    
	    titleRight.setTextSize(TypedValue.COMPLEX_UNIT_DIP,KeyboardUtils.scaleForTablet(isTablet, (float) 35));
		titleRight.setTextColor(Color.rgb(50,50,50));
	    	    
	    // The two title halves take half the width each.
	    titleText.addView(titleLeft,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,0.5f));
	    
	    ImageView titleIcon = new ImageView(this);
		
		//setBackground is used only where the platform supports it
	    if (!SpellCheckSupport.isSupported())
			titleIcon.setBackgroundDrawable(resources.getDrawable(R.drawable.in_speedgame));
		else 
			titleIcon.setBackground(resources.getDrawable(R.drawable.in_speedgame));
		
		
	    titleText.addView(titleRight,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,0.5f));
	    
	    // The icon sits between two half-weight spacers so it stays centered; this row and
	    // titleText both go into the FrameLayout titleGame, which draws the text over the icon
	    // because the text is added later.
	    LinearLayout centeringContainer = new LinearLayout(this);
	    centeringContainer.setGravity(Gravity.CENTER);
	    centeringContainer.setOrientation(LinearLayout.HORIZONTAL);
	    centeringContainer.setWeightSum(1);
	    
	    final View centered1 = new View(this);
	    centeringContainer.addView(centered1, new LinearLayout.LayoutParams(0,1,0.5f));
	    centeringContainer.addView(titleIcon);
	    final View centered2 = new View(this);
	    centeringContainer.addView(centered2, new LinearLayout.LayoutParams(0,1,0.5f));
	    	    
	    titleGame.addView(centeringContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
	    titleGame.addView(titleText,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));	  
	    titleHolder.addView(titleGame,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
	    titleRow.addView(titleHolder, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,0.7f));	    
	    
	    // Starts transparent; onWindowFocusChanged slides and fades the title in, and the other
	    // zero-alpha views fade in after it.
	    titleRow.setAlpha(0.0f);
	    mainLayer.addView(titleRow,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
	    		LinearLayout.LayoutParams.WRAP_CONTENT));
	   
	    // A FrameLayout, so the result, promo and intro texts share one spot and their visibility
	    // decides which one shows.
	    FrameLayout introHolder = new FrameLayout(this);	    
	    
	    resultLabel = new SubpixelTextView(this); 
	    resultLabel.setText("");
	    resultLabel.setGravity(Gravity.CENTER); 
	    resultLabel.setSingleLine();
	    resultLabel.setTypeface(regularFont);		    
	    resultLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,KeyboardUtils.scaleForTablet(isTablet, (float) 24));
		resultLabel.setTextColor(Color.rgb(50,50,50));
		resultLabel.setVisibility(View.INVISIBLE);
		
		promoText = new SubpixelTextView(this); 
		promoText.setText("");
		promoText.setGravity(Gravity.CENTER); 
		promoText.setSingleLine();
		promoText.setTypeface(regularFont);		    
		promoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,KeyboardUtils.scaleForTablet(isTablet, (float) 24));
		promoText.setTextColor(Color.rgb(50,50,50));
		promoText.setVisibility(View.INVISIBLE);
		
		introText = new SubpixelTextView(this);
	    KeyboardUtils.setScaledPadding(densityDpi, introText, 0, 60, 0, 60);
		introText.setText(getString(R.string.gameIntro)); 
		introText.setGravity(Gravity.CENTER); 
		introText.setSingleLine();
		introText.setTypeface(lightFont);			    
		introText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,KeyboardUtils.scaleForTablet(isTablet, (float) 24));
		introText.setTextColor(Color.rgb(50,50,50));
		introText.setAlpha(0.0f);
		
		introHolder.addView(resultLabel,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
	    		LinearLayout.LayoutParams.WRAP_CONTENT));
		
		introHolder.addView(promoText,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
	    		LinearLayout.LayoutParams.WRAP_CONTENT));
		
		introHolder.addView(introText,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
	    		LinearLayout.LayoutParams.WRAP_CONTENT));
	   
	    LinearLayout.LayoutParams topIcon = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	    
	    topIcon.gravity = Gravity.CENTER;
	    
	    mainLayer.addView(introHolder, topIcon);	    
	    
	    // Medal row with the medal icon between two text spacers; it is added hidden.
	    medalRow = new LinearLayout(this);
	    medalRow.setOrientation(LinearLayout.HORIZONTAL);
	    medalRow.setWeightSum(1);
	    KeyboardUtils.setScaledPadding(densityDpi, medalRow, 0, 0, 0, 20);
	    medalRow.setGravity(Gravity.CENTER);
	    
	    medalIcon = new ImageView(this);
	    medalIcon.setImageBitmap(bitmapCache.get("medal01.png"));
	    medalIcon.setScaleType(ScaleType.CENTER_INSIDE);	  	
	   	   	    
	    final SubpixelTextView medalLeft = new SubpixelTextView(this);
	    medalLeft.setSingleLine();
	    medalLeft.setTextSize(TypedValue.COMPLEX_UNIT_DIP,KeyboardUtils.scaleForTablet(isTablet, (float) 45));
	    
	    final SubpixelTextView medalRight = new SubpixelTextView(this );
	    medalRight.setSingleLine();
	    medalRight.setTextSize(TypedValue.COMPLEX_UNIT_DIP,KeyboardUtils.scaleForTablet(isTablet, (float) 45));
	    
	    medalRow.addView(medalLeft);	    
	    medalRow.addView(medalIcon, new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,0.2f));	    
	    medalRow.addView(medalRight);	    
	    medalRow.setVisibility(View.GONE);
	    mainLayer.addView(medalRow);
	    
	    // Share area: a row of three share buttons, separated by spacers, with shareInfoText
	    // stacked in the same frame; both are hidden until a round is counted.
	    FrameLayout shareMessageHolder = new FrameLayout(this);	   	  
	    
	    shareInfoText = new SubpixelTextView(this); 
		shareInfoText.setText("");
		shareInfoText.setGravity(Gravity.CENTER); 		
		shareInfoText.setTypeface(regularFont);		    
		shareInfoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,KeyboardUtils.scaleForTablet(isTablet, (float) 19));
	    shareInfoText.setTextColor(Color.rgb(50,50,50));
	    shareInfoText.setVisibility(View.INVISIBLE);
	    
	    shareRow = new LinearLayout(this);
	    shareRow.setOrientation(LinearLayout.HORIZONTAL);
		shareRow.setWeightSum(1);
		shareRow.setGravity(Gravity.CENTER);
		
		Drawable twitterIconD = getResources().getDrawable(R.drawable.btwitter);
		Drawable twitterIconP = getResources().getDrawable(R.drawable.btwitter_p);
		StateImageView twitterIcon = new StateImageView(this, this, twitterIconD, twitterIconP, "twi",getString(R.string.tweetG),getString(R.string.gamePromo));		
		
		Drawable gplusIconD = getResources().getDrawable(R.drawable.bgplus);
		Drawable gplusIconP = getResources().getDrawable(R.drawable.bgplus_p);
		StateImageView gplusIcon = new StateImageView(this, this, gplusIconD, gplusIconP, "plus",getString(R.string.postG),getString(R.string.gamePromo));		
		
		Drawable fbIconD = getResources().getDrawable(R.drawable.bfb);
		Drawable fbIconP = getResources().getDrawable(R.drawable.bfb_p);
		StateImageView fbIcon = new StateImageView(this, this, fbIconD, fbIconP, "face",getString(R.string.shareG),"");		
				
		// The weights 0.2 + 0.1 + 0.2 + 0.1 + 0.2 fill 0.8 of the row's weight sum of 1.
		shareRow.addView(twitterIcon, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,0.2f));		
		shareRow.addView(new View(this), new LinearLayout.LayoutParams(0, 1,0.1f));
		shareRow.addView(gplusIcon, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,0.2f));
		shareRow.addView(new View(this), new LinearLayout.LayoutParams(0, 1,0.1f));
		shareRow.addView(fbIcon, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,0.2f));		
				
		shareMessageHolder.addView(shareRow,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		
		shareMessageHolder.addView(shareInfoText,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		
		shareInfoText.setVisibility(View.GONE);
		shareRow.setVisibility(View.GONE);
		
		mainLayer.addView(shareMessageHolder,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		    
	    // buildScoreSection must run first, because buildBadgesSection reads scoreRows.get(0) to
	    // set the badges.
	    buildScoreSection();
	    buildBadgesSection();	
	    
	    contentLayout.addView(mainLayer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	    
	    // Drawn over mainLayer in the same RelativeLayout; it starts invisible, and
	    // onWindowFocusChanged moves it one width to the left before making it visible.
	    gameLayer = new LinearLayout(this);
		gameLayer.setWeightSum(1);
	    gameLayer.setOrientation(LinearLayout.VERTICAL);
	    gameLayer.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
	    gameLayer.setBackgroundColor(grayColor);	    	    
	    
	    // Timer row weights 0.12 (clock), 0.03 (spacer), 0.2 (time), 0.3 (restart) and 0.35 (tier
	    // icon and time) add up to 1; the darker holders with small padding around lighter
	    // children form the separator lines.
	    timerRow = new LinearLayout(this);		
		timerRow.setWeightSum(1);
		timerRow.setBackgroundColor(Color.rgb(162, 162, 162));
		timerRow.setGravity(Gravity.CENTER_VERTICAL);
		timerRow.setOrientation(LinearLayout.HORIZONTAL);
		KeyboardUtils.setScaledPadding(densityDpi, timerRow, 0, 0, 0, 4);
		
		LinearLayout colorHolder = new LinearLayout(this);
		colorHolder.setOrientation(LinearLayout.HORIZONTAL);
		colorHolder.setWeightSum(1);
		colorHolder.setBackgroundColor(grayColor);
		colorHolder.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);			
		
		ImageView clock = new ImageView(this);
			clock.setImageBitmap(bitmapCache.get("watch.png"));
			clock.setScaleType(ScaleType.CENTER_INSIDE);
			
		colorHolder.addView(clock, new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,0.55f));
		
		LinearLayout counterMargin = new LinearLayout(this);
		KeyboardUtils.setScaledPadding(densityDpi, counterMargin, 0, 0, 2, 0);
		counterMargin.setBackgroundColor(Color.rgb(162, 162, 162));
		
		LinearLayout timerHolder = new LinearLayout(this);
		timerHolder.setOrientation(LinearLayout.HORIZONTAL);
		timerHolder.setWeightSum(1);
		timerHolder.setBackgroundColor(grayColor);
		KeyboardUtils.setScaledPadding(densityDpi, timerHolder, 0, 20, 0, 20);
		timerHolder.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);		
		
		timerText = new SubpixelTextView(this); 
		timerText.setSingleLine();
		timerText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		timerText.setText("00.00");
		timerText.setTextColor(Color.rgb(50,50,50));
		timerText.setTypeface(regularFont);		    
		timerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,KeyboardUtils.scaleForTablet(isTablet, (float) 23));
		
		timerHolder.addView(timerText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						
		counterMargin.addView(timerHolder, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		LinearLayout restartHolder = new LinearLayout(this);
		KeyboardUtils.setScaledPadding(densityDpi, restartHolder, 2, 0, 2, 0);
		restartHolder.setBackgroundColor(Color.rgb(162, 162, 162));
		
		restartButton = new LinearLayout(this);
		restartButton.setOnTouchListener(new RestartTouchListener(this));
		restartButton.setOrientation(LinearLayout.HORIZONTAL);		
		restartButton.setWeightSum(1);
		restartButton.setBackgroundColor(grayColor);
		KeyboardUtils.setScaledPadding(densityDpi, restartButton, 0, 20, 0, 20);
		restartButton.setGravity(Gravity.CENTER_VERTICAL);
	    
		restartIcon = new ImageView(this);
		restartIcon.setImageBitmap(bitmapCache.get("restart.png"));
		restartIcon.setScaleType(ScaleType.CENTER_INSIDE);
		
		restartButton.addView(restartIcon, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		restartHolder.addView(restartButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		
		RelativeLayout playHolder = new RelativeLayout(this);		
		KeyboardUtils.setScaledPadding(densityDpi, playHolder, 2, 0, 0, 0);
		playHolder.setBackgroundColor(Color.rgb(162, 162, 162));
				
		playButtonLayout = new LinearLayout(this);
		playButtonLayout.setBackgroundColor(grayColor);
		KeyboardUtils.setScaledPadding(densityDpi, playButtonLayout, 0, 5, 0, 5);
		playButtonLayout.setGravity(Gravity.CENTER);
		playButtonLayout.setOnTouchListener(new ButtonTouchListener(this));
		
		playIcon = new ImageView(this);
		// Shows the current tier's icon; resetGame sets it again for each new round.
		playIcon.setImageBitmap(bitmapCache.get(currentTier.imageFileName(false)));
		playIcon.setScaleType(ScaleType.CENTER_INSIDE);		
		
		playButtonLayout.addView(playIcon, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		playHolder.addView(playButtonLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		LinearLayout playScoreHolder = new LinearLayout(this);		
		KeyboardUtils.setScaledPadding(densityDpi, playScoreHolder, 0, 20, 0, 20);
		playScoreHolder.setGravity(Gravity.CENTER);

		scoreText = new SubpixelTextView(this);
		scoreText.setGravity(Gravity.CENTER);
		// Double.toString prints the tier time as it is, so 20.53 shows as 20.53.
		scoreText.setText(Double.toString(bestScore));
		scoreText.setTextColor(Color.rgb(50,50,50));
		scoreText.setTypeface(regularFont);		    
		scoreText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,KeyboardUtils.scaleForTablet(isTablet, (float) 23));		
		
		playScoreHolder.addView(scoreText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));		
		playHolder.addView(playScoreHolder, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		
		View topLine = new View(this);
		topLine.setBackgroundColor(grayColor);
		
		timerRow.addView(colorHolder, new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,0.12f));
		timerRow.addView(topLine, new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,0.03f));
		timerRow.addView(counterMargin, new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,0.2f));
		
		timerRow.addView(restartHolder, new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,0.3f));
		timerRow.addView(playHolder, new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,0.35f));
	    
	    gameLayer.addView(timerRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	    	   
	    LinearLayout gameHolder = new LinearLayout(this);	    
	    gameHolder.setWeightSum(1);	    	 
	    
	    gameHolder.setOrientation(LinearLayout.HORIZONTAL);
		gameHolder.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		
		LinearLayout gameGame = new LinearLayout(this);
		gameGame.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		KeyboardUtils.setScaledPadding(densityDpi, gameGame, 0, (int)(40), 0, 0);
		final LinearLayout gameHolder2 = new LinearLayout(this);
		KeyboardUtils.setScaledPadding(densityDpi, gameHolder2, 2, 0, 2, 4);
		gameHolder2.setBackgroundColor(Color.argb(10, 0, 0, 0));
		gameHolder2.setGravity(Gravity.CENTER);

    	// The three labels are stacked in the same place: grey targetText holds the whole passage,
    	// blue typedText holds the text up to and including the word now expected, and dark
    	// echoText holds only the correctly typed part, so each later label covers the start of
    	// the ones before it as typing goes on.
    	resultScroll = new ScrollView(this);
	    resultScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
	    resultScroll.setScrollbarFadingEnabled(false);    
	    KeyboardUtils.setScaledPadding(densityDpi, resultScroll, 40, 40, 40, 40);	    	        
	    resultScroll.setBackgroundColor(Color.rgb(225,225,225));
	    
	    final RelativeLayout sLayout = new RelativeLayout(this);  
	    
	    targetText = new TitleLabel(this, this, sampleText, Color.rgb(120,120,120));
	    // Before any typing, only the first target word is highlighted.
	    typedText = new TitleLabel(this, this, targetWords.get(0).name, Color.rgb(52,160,194));
	    echoText = new TitleLabel(this, this, "", Color.rgb(50,50,50));
	    
	    sLayout.addView(targetText,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
	    sLayout.addView(typedText,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
	    sLayout.addView(echoText,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
	    
	    resultScroll.addView(sLayout,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));	    
	   	       
	    gameHolder2.addView(resultScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
	    
	    gameGame.addView(gameHolder2, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
	    
	    gameHolder.addView(gameGame, new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,0.9f));
	    
	    // Height 0 with weight 1 lets the passage area take the rest of gameLayer below the timer
	    // row.
	    gameLayer.addView(gameHolder, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0,1.0f));
	    
	    gameLayer.setVisibility(View.INVISIBLE);
	    contentLayout.addView(gameLayer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));	    
	    
	    rootLayout.addView(contentLayout,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1.0f));
	    
	    // bottomFrame stacks the play row, the warning text, the input field and the footer in one
	    // frame; alpha and visibility decide which of them is seen.
	    bottomFrame = new FrameLayout(this);
	    
	    playRow = new LinearLayout(this);
	    playRow.setGravity(Gravity.CENTER);	    
	    KeyboardUtils.setScaledPadding(densityDpi, playRow, 0, (int)(20), 0, (int)(20));
	    playRow.setWeightSum(1);	
	    
	    playButton = new LinearLayout(this);
	    playButton.setBackgroundColor(Color.rgb(52, 160, 194));
	    KeyboardUtils.setScaledPadding(densityDpi, playButton, 0, (int)(20), 0, (int)(20));
	    playButton.setOnTouchListener(new ColorTouchListener(this));
	    	    
	    playLabel = new SubpixelTextView(this);
	    playLabel.setText(getString(R.string.play));
	    playLabel.setGravity(Gravity.CENTER); 
	    playLabel.setSingleLine();
	    playLabel.setTypeface(regularFont);		    
	    playLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, KeyboardUtils.scaleForTablet(isTablet, (float) 19));
		playLabel.setTextColor(Color.rgb(225,225,225));	    

		
		playButton.addView(playLabel,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		playRow.addView(playButton,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,0.5f));		
		
		bottomFrame.addView(playRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		final Context ctx = activityContext;
		warnText = new SubpixelTextView(ctx);
		warnText.setText(getString(R.string.warn));
		warnText.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		warnText.setTextColor(Color.rgb(120,120,120));
		warnText.setTypeface(regularFont);			    
		warnText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,KeyboardUtils.scaleForTablet(isTablet, (float) 10));
	    
	    bottomFrame.addView(warnText);
		
	    // Both fade in with the intro in onWindowFocusChanged.
	    playRow.setAlpha(0.0f);
	    warnText.setAlpha(0.0f);
	    
	    inputContainer = new LinearLayout(this);
	    inputContainer.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
	    inputContainer.setOrientation(LinearLayout.VERTICAL);
	    KeyboardUtils.setScaledPadding(densityDpi, inputContainer, 0, (int)(40), 0, 0);
	    

	    LinearLayout underlineTxt = new LinearLayout(this);	    
	    KeyboardUtils.setScaledPadding(densityDpi, underlineTxt, 20, 0, 20, 0);
	    
	    View underline = new View(this);	    
	    underline.setBackgroundColor(Color.rgb(52, 160, 194));
	    
	    underlineTxt.addView(underline, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	    
	    // The underline is 3 pixels tall and is not scaled by density.
	    inputContainer.addView(underlineTxt, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3));
		    
	    gameInput = new EditTextField(this);
	   
	    // Plain text input with sentence capitalization; the visible-password variation is added
	    // only when debug settings are on and the debug preference for this game is turned off.
	    int typeFlags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
	    
	    boolean debugEnabled = prefs.getBoolean(getString(R.string.debugSettingsEnabled_key),false);
	    
	    if(debugEnabled) {
	    	boolean autoCorNoobVersion  = prefs.getBoolean(getString(R.string.debugSpeedGameAC_key),true);	
	    	if(!autoCorNoobVersion)
	    		typeFlags =  InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;	
	    }	    
	    
	    gameInput.setInputType(typeFlags);
	    // Passed to the active input method through the editor info, so a keyboard can tell this
	    // field apart from others.
	    gameInput.setPrivateImeOptions("FleksyTheGame");
	    gameInput.setTypeface(regularFont);
	    gameInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, KeyboardUtils.scaleForTablet(isTablet, (float) 21));
	    gameInput.setHint(getString(R.string.game_hint));
	    gameInput.setBackgroundColor(Color.TRANSPARENT);
	    gameInput.setTextColor(Color.rgb(50, 50, 50));
	    
	    gameInput.setSingleLine();
	    // Selection, long-press and the selection action mode are all turned off on the game
	    // input.
	    gameInput.setTextIsSelectable(false);
	    gameInput.setLongClickable(false);	    
	    gameInput.setCustomSelectionActionModeCallback(new NoSelectionCallback(this));	    
	    
	    gameInput.addTextChangedListener(new GameTextWatcher(this));
	    
	    inputContainer.addView(gameInput, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
	    // Hidden and transparent until slideGamePanel makes it visible and fades it in.
	    inputContainer.setVisibility(View.INVISIBLE);
	    inputContainer.setAlpha(0.0f);
	    
	    bottomFrame.addView(inputContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	    
	    footerText = new SubpixelTextView(this);
	    footerText.setText(Html.fromHtml(getString(R.string.gameFoot)));
	    footerText.setGravity(Gravity.CENTER); 
	    footerText.setTypeface(regularFont);		    
	    footerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,KeyboardUtils.scaleForTablet(isTablet, (float) 17));
	    footerText.setTextColor(Color.rgb(50,50,50));
	    
	    bottomFrame.addView(footerText,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
	    
	    // Shown only while shareScreenshot captures the screen.
	    footerText.setVisibility(View.GONE);
	    
	    rootLayout.addView(bottomFrame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
	    
	    // The decor view gets the same gray, so no other color shows around the layout, including
	    // in screenshots taken from it.
	    setContentView(rootLayout); 
	    getWindow().getDecorView().setBackgroundColor(grayColor);
	    
	    pendingDiagnostics = false;
	}
	
	/**marks the current round as over*/
	static void markRoundOver(SpeedChallengeActivity activity) {
		// resetGame clears this flag again.
		activity.roundOver = true;
	}
	
	@Override 
	protected void onStart() {	    
		super.onStart();   
		// Sends the screen view each time the activity becomes visible, not only when it is
		// created.
		EventTracker.sendScreenView("Speed Game");
	}
	
	/**set static private API link*/	
	public static void setPrivateApi(FleksyPrivateAPI api) {
		SpeedChallengeActivity.privateApi = api;
	}
	
	/**
	 * Splits the input string into words, with periods as separate tokens
	 * 
	 * @param targetText
	 * @return tokenized target text
	 * */
	private ArrayList<ChallengeEntry> tokenize(String targetText) {
		// Splits on runs of whitespace. A piece that contains a period is split on periods: each
		// non-empty part becomes a word with no space after it, and each part is followed by a
		// period token that has a space. For example, "world. In" gives world, . and In, which
		// checkTypedText joins back as "world. In ".
		String[] inputItems = targetText.split("\\s+");
		ArrayList<ChallengeEntry> out = new ArrayList<ChallengeEntry>();
		
		for(String item: inputItems) {			
			// Leading whitespace makes split return an empty first piece, which becomes an empty
			// word; an empty input gives one empty word.
			if(item.contains(".")) {				
				String[] sub = item.split("\\.");				
				for(String v: sub) {
					// An empty part, such as the one before a leading period, adds no word but
					// still adds its period token.
					if(!v.isEmpty())
						out.add(new ChallengeEntry(this, v, false));					
					out.add(new ChallengeEntry(this, ".", true));
				}				
			}
			else
				out.add(new ChallengeEntry(this, item, true));
		}
		
		return out;
	}
	
	/**
	 * Loads a bitmap from the favicons asset folder
	 * 
	 * @param favicon
	 * @return query favicon, or null if it could not be read
	 * */
	private static Bitmap loadFavicon(String favicon, AssetManager assMan) {
		final String fPath = "favicons/" + favicon;	
		Bitmap out = null;
		InputStream in = null;
		// Any failure, including a missing file, is logged and yields null; decodeStream itself
		// returns null for data it cannot decode, and the stream is closed in every case.
		try {
			in = assMan.open(fPath, AssetManager.ACCESS_BUFFER);
			out = BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			new StringBuilder("Could not open image ").append(fPath).append(": ").append(e);
			EventTracker.logException(e);
			e.printStackTrace();
		} finally {
			if (in != null) {
				try { in.close(); } catch (IOException e) { }
			}
		}  	
		return out;	
	}
	
	private void buildScoreSection() {		
		this.hallOfFameLabel = new SubpixelTextView(this);
		hallOfFameLabel.setText(getString(R.string.hallFame));		
		hallOfFameLabel.setGravity(Gravity.CENTER); 
		hallOfFameLabel.setSingleLine();
		hallOfFameLabel.setTypeface(regularFont);		    
		hallOfFameLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, KeyboardUtils.scaleForTablet(isTablet, (float) 19));
		hallOfFameLabel.setTextColor(Color.rgb(120,120,120));
		hallOfFameLabel.setAlpha(0.0f);
		KeyboardUtils.setScaledPadding(densityDpi, hallOfFameLabel, 0, 0, 0, 10);
		mainLayer.addView(hallOfFameLabel,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				
		scoresContainer = new LinearLayout(this);
		scoresContainer.setGravity(Gravity.CENTER);
		scoresContainer.setOrientation(LinearLayout.HORIZONTAL);
		scoresContainer.setWeightSum(1);
		
		scoresContainer.setAlpha(0.0f);
		
		final LinearLayout scoreHolder = new LinearLayout(this);
		scoreHolder.setGravity(Gravity.CENTER);
		scoreHolder.setBackgroundColor(Color.argb(10, 0, 0, 0));
		KeyboardUtils.setScaledPadding(densityDpi, scoreHolder, 2, 0, 2, 4);
		
		LinearLayout scoreHolder2 = new LinearLayout(this);
		scoreHolder2.setGravity(Gravity.CENTER);
		scoreHolder2.setOrientation(LinearLayout.VERTICAL);
		scoreHolder2.setBackgroundColor(Color.rgb(225, 225, 225));
		KeyboardUtils.setScaledPadding(densityDpi, scoreHolder2, 0, 20, 0, 20);
				
		recLabelsRow = new LinearLayout(this);
		recLabelsRow.setOrientation(LinearLayout.HORIZONTAL);
		recLabelsRow.setWeightSum(1);
		
		SubpixelTextView record = new SubpixelTextView(activityContext);
		SubpixelTextView seconds = new SubpixelTextView(activityContext);
		
		record.setText(getString(R.string.rec));
		record.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		record.setSingleLine();
		record.setTypeface(regularFont);		    
		record.setTextSize(TypedValue.COMPLEX_UNIT_DIP, KeyboardUtils.scaleForTablet(isTablet, (float) 15));
		record.setTextColor(Color.rgb(120,120,120));
		
		seconds.setText(getString(R.string.sec));
		seconds.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
		seconds.setSingleLine();
		seconds.setTypeface(regularFont);		    
		seconds.setTextSize(TypedValue.COMPLEX_UNIT_DIP, KeyboardUtils.scaleForTablet(isTablet, (float) 15));
		seconds.setTextColor(Color.rgb(120,120,120));
		
		recLabelsRow.addView(record, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,0.5f));
		recLabelsRow.addView(seconds, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,0.5f));
		
		recLabelsRow.setVisibility(View.GONE);
		
		scoreScroll = new ScrollView(this);
		scoreScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
		KeyboardUtils.setScaledPadding(densityDpi, scoreScroll, 20, 0, 20, 0);
		
		scoreList = new LinearLayout(this);		
		KeyboardUtils.setScaledPadding(densityDpi, scoreList, 20, 0, 20, 0);
		scoreList.setWeightSum(1);
		scoreList.setGravity(Gravity.CENTER);
		scoreList.setOrientation(LinearLayout.VERTICAL);
	    
	    // Stored scores are whitespace-separated name and score pairs, so names cannot contain
	    // spaces; fewer than ten pairs falls back to the defaults.
	    final String scores = prefs.getString(getString(R.string.scores_key), defaultScores);
	    
	    String[] scorePairs = scores.split("\\s+");	   
	    
	    if(scorePairs.length/2 < 10)
	    	scorePairs = defaultScores.split("\\s");
	    	
	    ScoreRow scoreElement;
	    
	    int fixedIndex = 0, nodesAdded = 0;	    
	    
	    // Pairs are read two tokens at a time, name then score.
	    for(int i=0;i<scorePairs.length;i+=2) {
	    	scoreElement = new ScoreRow(this, this, scorePairs[i], scorePairs[i+1]); 
    		scoreRows.add(scoreElement);
    		
    		// Before each player row, fixed records faster than that row are added, but only while
    		// fewer than three rows are in the list. With player times 22, 30 and 40, 20.53 goes
    		// before 22, 25.30 goes before 30 as the third row, and 35.22 is never added because
    		// four rows are already placed. With the default times of 101, all three records come
    		// first.
    		while(fixedIndex < fixedRecords.size() && nodesAdded < 3 && fixedRecords.get(fixedIndex).getScore() < scoreElement.getScore()) {
    			nodesAdded++;
    			scoreList.addView(fixedRecords.get(fixedIndex), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));		    			
    			fixedIndex++;
    		}	    		
    		
    		nodesAdded++;
    		scoreElement.highlight();
    		// Every player row is highlighted here; the visibility flag is true for rows that end
    		// up fourth or later in the list, records included.
    		scoreElement.updateVisibility(nodesAdded > 3);	
    		scoreList.addView(scoreElement, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
	    }	    
		
		scoreScroll.addView(scoreList,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
	
		scoreHolder2.addView(recLabelsRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		
		scoreHolder2.addView(scoreScroll);
		scoreHolder.addView(scoreHolder2, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		scoresContainer.addView(scoreHolder, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.7f));
		// Height 0 with weight 1 lets the score list take the spare height of mainLayer.
		mainLayer.addView(scoresContainer,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1.0f));
	}
	
	/**
	 * Rebuilds the score list, placing the fixed records between the player's scores
	 * */
	private void refreshScoreRows() {		
		// removeAllViews detaches the reused rows and records first, since a view can have only
		// one parent; the same three-row rule as in buildScoreSection decides where the records
		// go, while highlight and visibility stay as updateScores left them.
		scoreList.removeAllViews();
		int fixedIndex = 0, nodesAdded = 0;
		
		for(ScoreRow score: scoreRows) {
    		while(fixedIndex < fixedRecords.size() && nodesAdded < 3 && fixedRecords.get(fixedIndex).getScore() < score.getScore()) {
    			nodesAdded++;
    			scoreList.addView(fixedRecords.get(fixedIndex), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));		    			
    			fixedIndex++;
    		}	    		
    		
    		nodesAdded++;
    		scoreList.addView(score, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		}	    
	}
	
	/**
	 * Builds the badge section of the speed challenge activity
	 * */
	private void buildBadgesSection() {
		this.badgesLabel = new SubpixelTextView(this);
		badgesLabel.setText(getString(R.string.badges));		
		badgesLabel.setGravity(Gravity.CENTER); 
		badgesLabel.setSingleLine();
		badgesLabel.setTypeface(regularFont);		    
		badgesLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, KeyboardUtils.scaleForTablet(isTablet, (float) 19));
		badgesLabel.setTextColor(Color.rgb(120,120,120));
		badgesLabel.setAlpha(0.0f);
		KeyboardUtils.setScaledPadding(densityDpi, badgesLabel, 0, 10, 0, 20);
		mainLayer.addView(badgesLabel,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		
		badgesRow = new LinearLayout(this);
		badgesRow.setOrientation(LinearLayout.VERTICAL);
		badgesRow.setAlpha(0.0f);
		
		LinearLayout badgeHolder = new LinearLayout(this);
		badgeHolder.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		badgeHolder.setOrientation(LinearLayout.HORIZONTAL);
		badgeHolder.setWeightSum(1);

	    final SubpixelTextView medalLeft = new SubpixelTextView(this);
	    medalLeft.setSingleLine();
	    medalLeft.setTextSize(TypedValue.COMPLEX_UNIT_DIP,KeyboardUtils.scaleForTablet(isTablet, (float) 35));
	    
	    final SubpixelTextView medalRight = new SubpixelTextView(this );
	    medalRight.setSingleLine();
	    medalRight.setTextSize(TypedValue.COMPLEX_UNIT_DIP,KeyboardUtils.scaleForTablet(isTablet, (float) 35));

	    badgeHolder.addView(medalLeft); 
	    	    
	    // Four badges in bronze, silver, gold, record order, each at weight 0.2; the record badge
	    // is built without a time.
	    medals.add(new RotatingPageView(this, this, bronzeTime, "bronze"));
	    medals.add(new RotatingPageView(this, this, silverTime, "silver"));
	    medals.add(new RotatingPageView(this, this, goldTime, "gold"));
	    medals.add(new RotatingPageView(this, this, "record"));
	    
	    for(RotatingPageView medal: medals) {
	    	// Each badge is checked against the top stored score, so scoreRows must already be
	    	// filled.
	    	medal.checkThreshold(scoreRows.get(0).getScore());	    		    
		    badgeHolder.addView(medal, new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,0.2f));
	    }
	    
	    badgeHolder.addView(medalRight);
	   
	    LinearLayout worldRecHolder = new LinearLayout(this);
	    worldRecHolder.setOrientation(LinearLayout.HORIZONTAL);
	    worldRecHolder.setWeightSum(1);
	    worldRecHolder.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

	    worldRecLabel = new SubpixelTextView(this);
		worldRecLabel.setText(getString(R.string.worldRec));
		worldRecLabel.setSingleLine();
		worldRecLabel.setTypeface(regularFont);		    
		worldRecLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, KeyboardUtils.scaleForTablet(isTablet, (float) 17));
		worldRecLabel.setTextColor(Color.rgb(120,120,120));		
		worldRecLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		
	    // Weight 0.88 of 1 with right gravity puts the label toward the right edge, under the
	    // badges.
	    worldRecHolder.addView(worldRecLabel,new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,0.88f));

	    badgesRow.addView(badgeHolder, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
	    badgesRow.addView(worldRecHolder, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
	    
	    mainLayer.addView(badgesRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));		
	}
	
	/**starts the round timer unless a round is already running or the start is blocked*/
	static void startRound(SpeedChallengeActivity activity, boolean blocked) {
		// Ignored while a round is already running, or when blocked is true.
		if (!activity.started && !blocked) {
			// The key count restarts at 1; a passage finished with fewer than maxCount keys is not
			// counted.
			GameSession.keyCount = 1;
			// The start event carries the current time in milliseconds.
			sendGameEvent("GS {" + String.valueOf(System.currentTimeMillis()) + "}");
			EventTracker.sendEvent("Speed Game", "Game Sessions");
			activity.started = true;
			activity.timer = new Timer();
			// GameTimerTask runs every 10 ms from now on, on the timer's own thread, until the
			// timer is cancelled.
			activity.timer.scheduleAtFixedRate(new GameTimerTask(activity), 0L, 10L);
			// The passage starts at its top, and scrollOffset records the scroller's position.
			activity.resultScroll.fullScroll(ScrollView.FOCUS_UP);
			activity.scrollOffset = activity.resultScroll.getY();
		}
	}
	
	/**resets the round and slides the game panel back in*/
	static void restartRound(SpeedChallengeActivity activity) {
		// resetGame runs before the panel animation, so the passage and timer are already cleared
		// while mainLayer slides out.
		activity.resetGame();
		activity.togglePanels(false);
	}
	
	/**
	 * Compares the typed text with the target text, updates the highlighted words and scroll,
	 * and finishes the round once the whole text has been typed.
	 * */
	static void checkTypedText(SpeedChallengeActivity activity, String typed) {
		// Nothing is matched while GameSession blocks text changes, after the round has finished,
		// or before targetText has been laid out and reports its lines.
		if (!GameSession.ignoreTextChanges && !activity.finished && activity.targetText != null && activity.targetText.getLineCount() > 0) {
			ArrayList<ChallengeEntry> typedWords = activity.tokenize(typed);
			StringBuilder matched = new StringBuilder();
			float offset = activity.scrollOffset;
			// 159 / lineCount is integer division before the float multiply: with 4 lines it is
			// 39, which gives 15.6.
			float charsPerLine = 159 / activity.targetText.getLineCount() * 0.4F;
			int index = 0;
			String nextText;
			
			// collect the correctly typed prefix and the text up to the next expected word
			while (true) {
				// The loop stops at the first typed word that differs from its target word, or
				// when either list runs out. Typing "The raz" stops at the second word, so matched
				// is "The " and nextText is "The razor-toothed "; typing "The razor-toothed"
				// matches both words, so the loop ends with nextText null.
				if (index >= typedWords.size() || index >= activity.targetWords.size()) {
					nextText = null;
					break;
				}
				ChallengeEntry expected = activity.targetWords.get(index);
				if (!typedWords.get(index).name.equals(expected.name)) {
					// The text to highlight is the matched prefix plus the expected word, with the
					// word's space if it takes one.
					nextText = matched.toString() + expected.name + (expected.spaceAfter ? " " : "");
					break;
				}
				matched.append(expected.name + (expected.spaceAfter ? " " : ""));
				index++;
			}
			
			// The scroll follows the matched length: max scroll divided by the line count, times
			// the matched characters, divided by charsPerLine. With max scroll 300, 4 lines and 39
			// matched characters this is 75 × 39 / 15.6 = 187.5, so the view scrolls to 187.
			float scrollY = activity.resultScroll.getMaxScrollAmount() / (activity.targetText.getLineCount() * 1.0F)
					* matched.toString().length() / charsPerLine;
			activity.resultScroll.scrollTo(0, (int) scrollY);
			
			// When every typed word matched and the passage has more words, the next target word
			// is added, so "The razor-toothed" highlights "The razor-toothed piranhas ".
			if (nextText == null && activity.targetWords.size() > typedWords.size()) {
				ChallengeEntry expected = activity.targetWords.get(typedWords.size());
				nextText = matched.toString() + expected.name + (expected.spaceAfter ? " " : "");
			}
			
			// echoText shows only the correct prefix; typedText gets null once no target word is
			// left to show.
			activity.echoText.setText(matched.toString());
			activity.typedText.setText(nextText);
			
			// The echo keeps the space after its last word, so both sides are trimmed before the
			// full passage can compare equal.
			if (activity.echoText.getText().toString().trim().equals(activity.targetText.getText().toString().trim())) {
				new StringBuilder("Count ").append(GameSession.keyCount).append(" Max 133");
				// too few key events for the whole text: the round does not count
				if (GameSession.keyCount < activity.maxCount) {
					// resetGame clears the input, timer and progress, so the player starts the
					// passage over.
					activity.resetGame();
					return;
				}
				
				// From here the round counts: the key count is reset, matching stops, and
				// diagnostics are flagged for the next pause or destroy.
				GameSession.keyCount = 1;
				activity.finished = true;
				activity.pendingDiagnostics = true;
				// The play button now offers another round.
				activity.playLabel.setText(activity.getString(R.string.again));
				
				// The keyboard state preference, 5 if unset, picks the label saved with the score;
				// values other than 1, 4 and 5 give Unknown.
				switch (activity.prefs.getInt(activity.getString(R.string.keyState_key), 5)) {
					case 1:
						activity.keyStateName = activity.getString(R.string.demo);
						break;
					case 4:
						activity.keyStateName = activity.getString(R.string.mini);
						break;
					case 5:
						activity.keyStateName = activity.getString(R.string.full);
						break;
					default:
						activity.keyStateName = "Unknown";
						break;
				}
				
				activity.roundStat.setHighlighted();
				activity.roundStat.setValueText(formatScore(activity.elapsed));
				
				// The old spin is cancelled before a new one is made, so only one rotation drives
				// medalIcon. It turns 360 degrees from its current angle every 5 s at a constant
				// speed, because a null interpolator is linear, and repeats until it is cancelled.
				activity.spinAnimator.cancel();
				AnimatorSet spin = new AnimatorSet();
				float rotation = activity.medalIcon.getRotation();
				ObjectAnimator rotate = ObjectAnimator.ofFloat(activity.medalIcon, "rotation", new float[] {rotation, 360.0F + rotation});
				rotate.setDuration(5000L);
				rotate.setInterpolator(null);
				rotate.setRepeatCount(ValueAnimator.INFINITE);
				spin.play(rotate);
				activity.spinAnimator = spin;
				activity.spinAnimator.start();
				
				activity.statsRow.setVisibility(View.VISIBLE);
				activity.resultLabel.setVisibility(View.VISIBLE);
				
				// A null tier means no medal: the share row stays hidden, and the third cell
				// points at the slowest tier as the goal.
				if (activity.currentTier == null) {
					activity.shareRow.setVisibility(View.GONE);
					activity.resultLabel.setText(activity.getString(R.string.fail));
					activity.medalIcon.setImageBitmap(activity.bitmapCache.get("medal01.png"));
					activity.yourRecStat.setTitle(activity.tiers.get(0).imageName);
					activity.yourRecStat.setScore(activity.tiers.get(0).value);
				}
				else {
					activity.shareRow.setVisibility(View.VISIBLE);
					// The tier name picks the message, and the medal image is the tier's file name
					// with the true flag.
					String tierName = activity.currentTier.imageName;
					if (tierName.equals("record"))
						activity.resultLabel.setText(activity.getString(R.string.beatRec));
					else if (tierName.equals("gold"))
						activity.resultLabel.setText(activity.getString(R.string.beatGold));
					else if (tierName.equals("silver"))
						activity.resultLabel.setText(activity.getString(R.string.beatSilver));
					else if (tierName.equals("bronze"))
						activity.resultLabel.setText(activity.getString(R.string.beatBronze));
					activity.medalIcon.setImageBitmap(activity.bitmapCache.get(activity.currentTier.imageFileName(true)));
				}
				
				// The share message is only prepared for times under bronzeTime, and it stays
				// invisible until shareScreenshot shows it. A time slower than the record gives
				// the under message: 32.70 gives a difference of 12.17, quantity 12 and the text
				// 12.17. A time at or below the record gives the over message: 19.00 gives -1.53
				// and quantity -1.
				double difference = activity.elapsed - activity.recordTime;
				if (activity.elapsed < activity.bronzeTime) {
					if (difference > 0.0) {
						activity.shareInfoText.setText(Html.fromHtml(activity.getResources()
								.getQuantityString(R.plurals.underRec, (int) difference, formatScore(difference))));
					}
					else {
						activity.shareInfoText.setText(Html.fromHtml(activity.getResources()
								.getQuantityString(R.plurals.overRec, (int) difference, formatScore(difference))));
					}
					activity.shareInfoText.setVisibility(View.INVISIBLE);
				}
				
				// The scores are updated first, then the timer stops, and hideKeyboard also slides
				// the game panel out.
				activity.updateScores(true);
				activity.timer.cancel();
				activity.timer.purge();
				activity.hideKeyboard();
				float elapsedSeconds = (float) activity.elapsed;
				// The end event carries the current time in milliseconds and the round length as a
				// float.
				sendGameEvent("GO {" + System.currentTimeMillis() + "," + elapsedSeconds + "}");
			}
		}
	}
					
	/**generic event for sending game-related stats to FleksyPrivateAPI*/	
	private static void sendGameEvent(String eventName) {
		// Events are dropped while no private API is set; a missing native library raises
		// UnsatisfiedLinkError, which is caught so the game goes on without the event.
		if (privateApi != null) {
			try {
				// setIsGaming(true) is sent before each event is processed.
				privateApi.setIsGaming(true);
			    privateApi.processEventData(eventName);				    
			}
			catch(UnsatisfiedLinkError ex) {
				new StringBuilder("Library is not loaded!\n").append(ex.getMessage());
			}
		}
	}		
	
	/**hides the results of the last round and resets the game*/
	static void closeResults(SpeedChallengeActivity activity) {
		// With false, updateScores only clears highlights and refreshes the stats and badges; no
		// score is inserted or saved.
		activity.updateScores(false);
		activity.playLabel.setText(activity.getString(R.string.play));
		activity.medalIcon.setImageBitmap(activity.bitmapCache.get("medal01.png"));
		activity.statsRow.setVisibility(View.GONE);
		activity.shareRow.setVisibility(View.GONE);
		activity.resultLabel.setVisibility(View.GONE);
		activity.shareInfoText.setVisibility(View.GONE);
		activity.hideKeyboard();
		activity.resetGame();
	}
	
	/**discards any round-specific data and resets scroll, prepares window for new round*/
	final void resetGame() {
		// Clears the input, stops and purges the timer, and empties the echo; the first target
		// word is highlighted again.
		gameInput.setText("");
		timer.cancel(); timer.purge(); echoText.setText("");
		typedText.setText(targetWords.get(0).name);
		roundOver = false;
		// The tier, its icon and the shown time go back to the fastest tier, as in onCreate.
		currentTier = tiers.get(tiers.size()-1);
		playIcon.setImageBitmap(bitmapCache.get(currentTier.imageFileName(false)));
    	bestScore = currentTier.value;
    	scoreText.setText(Double.toString(bestScore)); 
		elapsed = 0;
		started = false; finished = false;
		timerText.setText("00.00"); 
		resultScroll.fullScroll(ScrollView.FOCUS_UP);	
	}
				
	
	/**
	 * Aux method for updating the latest scores, with top-score banner too
	 * 
	 * @param handlePlaceholder
	 * */
	private void updateScores(final boolean handlePlaceholder) {
		// injectRound becomes true at the first row that accepts the new time; rowOpen marks that
		// the top row has already set the stats cells.
		boolean injectRound = false, rowOpen = false;
		String oldAlias = "";
		double oldScore = 0.0;
		StringBuilder scanData = new StringBuilder();
		scrollTarget = scoreScroll.getY();
		
		for(int i=0;i<scoreRows.size();i++) {
			ScoreRow score = scoreRows.get(i);			
			score.unhighlight();					
			
			// With handlePlaceholder, the first row whose meetsThreshold accepts this round takes
			// the state label and the time, and every later row takes the pair the row above held.
			// The list therefore shifts down by one and the last pair drops off: if the second of
			// three rows accepts, it gets the new pair, the old second pair moves to the third
			// row, and the old third pair is gone.
			if(handlePlaceholder) {
				if(!injectRound) {
					injectRound = score.meetsThreshold(keyStateName, elapsed);
					if(injectRound) {
						score.highlight();
						oldAlias = score.swapLabel(keyStateName);
						oldScore = score.updateScore(elapsed);
						// The target moves by the row's share of the scroll range, computed in int
						// arithmetic: a range of 200 at row 3 of 10 adds 60.
						scrollTarget += ((scoreScroll.getMaxScrollAmount() * i)/scoreRows.size());
					}					
				}
				else {
					oldAlias = score.swapLabel(oldAlias);
					oldScore = score.updateScore(oldScore);	
				}					
				
				showContest = showContest || score.getScore() < goldTime;				
			}					
			
			// Only the top row sets the best cell. The cell is highlighted when that row took the
			// new time, and the third cell copies the same value under the your-record title.
			if(!rowOpen) {
				bestStat.setDimmed();
				if(injectRound)
					bestStat.setHighlighted();				
				bestStat.setValueText(formatScore(score.getScore()));								
				yourRecStat.setTitle(getString(R.string.yourRec));
				yourRecStat.setValueText(bestStat.getValueText());
				rowOpen = true;
			}
			
			// Rows at highlightFrom or later get true only when a new score is handled.
			score.updateVisibility(i >= highlightFrom && handlePlaceholder);
			
			// The descriptions joined with spaces become the saved score string, which
			// buildScoreSection reads back as name and score pairs.
			scanData.append(score.getDescription()).append(" ");
			
			// The medals are checked against each row's time in order; the first one not reached
			// becomes the goal in the third cell, replacing the your-record title.
			for(RotatingPageView medal: medals) {
				medal.checkThreshold(score.getScore());
				if(!medal.reached) {
					yourRecStat.setTitle(medal.pageName);
					yourRecStat.setScore(medal.threshold);	
					break;
				}
			}			
		}
		
		// The rows changed, so the list is rebuilt to place the fixed records around the new
		// times.
		if(injectRound) {			
			refreshScoreRows();
		}
		
		// Saved only when a new score was handled; commit writes it at once.
		if(handlePlaceholder)
			prefsEditor.putString(getString(R.string.scores_key), scanData.toString().trim()).commit();
		
		new StringBuilder("showContest ? ").append(showContest);	}

	/**suppresses onscreen keyboard and slides the game panel out*/
	final void hideKeyboard() {
		// Hides the soft keyboard shown for the game input, then slides the game panel out.
		inputMethodManager.hideSoftInputFromWindow(gameInput.getWindowToken(), 0);
		slideGamePanel(false);
	}
	
	/**slides the stats panel back in*/
	static void showStats(SpeedChallengeActivity activity) {
		activity.togglePanels(true);
	}
	
	/**
	 * Each animator set is replaced with a new one whenever it is restarted, and the previous one
	 * is cancelled first so two sets never drive the same views at once.
	 */
	AnimatorSet spinAnimator = new AnimatorSet();
	AnimatorSet panelAnimator = new AnimatorSet();
	
	/**
	 * Slide length in milliseconds; the timer fade takes 25 ms less.
	 */
	private final int panelDuration = 325;
	
	/***
	 * Toggle views on/off the view, with animation
	 * 
	 * @param statsShow 
	 * */
	private void togglePanels(boolean statsShow) {		
		// The old panel animation is cancelled so the new one starts from where the views are now;
		// each animation below starts from the current translation.
		panelAnimator.cancel();			
		panelAnimator = new AnimatorSet();		
		
		float mainFrom = mainLayer.getTranslationX();
		// Showing the stats brings mainLayer back to x 0; hiding them moves it right by its own
		// width, off the screen.
		float mainTo = (statsShow?0:mainLayer.getWidth());		
		final ObjectAnimator slideOutMain =  ObjectAnimator.ofFloat(mainLayer, "translationX", new float [] {mainFrom, mainTo});
		slideOutMain.setDuration(panelDuration);
		
		playRow.setVisibility(View.VISIBLE);
		
		float playFrom = playRow.getTranslationY();
		// playRow comes back to 0 with the stats, or drops by the bottom frame's height when they
		// are hidden.
		float playTo = (statsShow?0:bottomFrame.getHeight());		
		
		final ObjectAnimator slideInPlay =  ObjectAnimator.ofFloat(playRow, "translationY", new float [] {playFrom, playTo});
		slideInPlay.setDuration(300);
		
		AnimatorSet anims = null;
		
		// When showing, the medals slide in together with mainLayer and then the play row follows;
		// when the stats row is shown, its three cells also slide in over 500, 600 and 700 ms.
		if(statsShow) {					
			anims = buildMedalAnimations(slideOutMain);
			
			if(statsRow.isShown()) {				
				AnimatorSet finish = new AnimatorSet();
				float statsFrom = roundStat.getTranslationX();
				float statsTo = 0.f;
				ObjectAnimator statsSlideIn = ObjectAnimator.ofFloat(roundStat, "translationX", new float [] {statsFrom, statsTo});
				statsSlideIn.setDuration(500);
				
				statsFrom = bestStat.getTranslationX();
				statsTo = 0.f;
				
				ObjectAnimator statsSlideIn2 = ObjectAnimator.ofFloat(bestStat, "translationX", new float [] {statsFrom, statsTo});
				statsSlideIn2.setDuration(600);
				
				statsFrom = yourRecStat.getTranslationX();
				statsTo = 0.f;
				
				ObjectAnimator statsSlideIn3 = ObjectAnimator.ofFloat(yourRecStat, "translationX", new float [] {statsFrom, statsTo});
				statsSlideIn3.setDuration(700);
				
				finish.playTogether(statsSlideIn, statsSlideIn2, statsSlideIn3, anims);			
				panelAnimator.playSequentially(finish, slideInPlay);
			}	
			else
				panelAnimator.playSequentially(anims, slideInPlay);			
			
			panelAnimator.addListener(new KeyboardAnimatorListener(this));
		}
		else {
			// Hiding runs both moves at the same time.
			panelAnimator.playTogether(slideOutMain, slideInPlay);
			panelAnimator.addListener(new ToggleAnimatorListener(this, statsShow));
		}		
		panelAnimator.start();
	}
	
	private AnimatorSet buildMedalAnimations(ObjectAnimator slideOutMain) {
		final AnimatorSet out = new AnimatorSet();
		final List<Animator> animations = new ArrayList<Animator>();
		animations.add(slideOutMain);
		
		// Each medal's slide lasts 1.2 times the one before, so 500, 600, 720 and 864 ms; all
		// start together with mainLayer and arrive one after another.
		int interAnimDelay = 500;
		float mult = 1.2f;
		
		for(RotatingPageView view: medals) { 	
			float cFrom = view.getTranslationX();
			float cTo = 0.0f;
			
			ObjectAnimator animation = ObjectAnimator.ofFloat(view, "translationX", new float [] {cFrom, cTo});
			animation.setDuration(interAnimDelay);
			animations.add(animation);
			
			interAnimDelay = (int)(interAnimDelay * mult);
		}					
		
		out.playTogether(animations);
		
		return out;
	}
	
	AnimatorSet fadeAnimator = new AnimatorSet();
	
	/**
	 * Switches view from intro to game, with transitions
	 * */
	final void slideGamePanel(boolean show) {
		// Cancels any running fade so the new animation starts from where the views are now.
		fadeAnimator.cancel();
		fadeAnimator = new AnimatorSet();
		// inputContainer must be visible for its alpha fade to be seen.
		inputContainer.setVisibility(View.VISIBLE);
		
	    float gameFrom = gameLayer.getTranslationX();
		// Hidden means one width to the left, the same place onWindowFocusChanged parks it.
		float gameTo = (show?0:-gameLayer.getWidth());
		ObjectAnimator slideGame = ObjectAnimator.ofFloat(gameLayer, "translationX", new float [] {gameFrom, gameTo});
		slideGame.setDuration(panelDuration);
		
		// Showing slides the panel in first and then brings in the timer row and input; hiding
		// fades them out first and then slides the panel away.
		if(show) {
			fadeAnimator.playSequentially(slideGame, buildTimerFade(show));
			fadeAnimator.addListener(new HideOnStartAnimatorListener(this));
		}
		else {
			fadeAnimator.playSequentially(buildTimerFade(show), slideGame);
			fadeAnimator.addListener(new ChallengeEndAnimatorListener(this));
		}			
		
		fadeAnimator.start();
	}
	
	private AnimatorSet buildTimerFade(boolean show) {
		final AnimatorSet timerFade = new AnimatorSet();		
		// Showing makes the timer row opaque at once and slides it down to 0 from where
		// onWindowFocusChanged placed it; hiding fades it out instead of moving it.
		if(show) {
			timerRow.setAlpha(1.f);
			
			float animFrom = timerRow.getTranslationY();
			float animTo = 0.f;
			
			ObjectAnimator slideDownTimerRow  = ObjectAnimator.ofFloat(timerRow, "translationY", new float [] {animFrom, animTo});
			timerFade.playTogether(slideDownTimerRow, buildInputFade(show));	
			timerFade.addListener(new ResetAnimatorListener(this));
		}
		else {
			float animFrom = timerRow.getAlpha();
			float animTo = 0.f;					
			ObjectAnimator fadeInTimerRow  = ObjectAnimator.ofFloat(timerRow, "alpha", new float [] {animFrom, animTo});
			timerFade.playTogether(fadeInTimerRow, buildInputFade(show));			
			timerFade.addListener(new SlideInAnimatorListener(this));
		}		
		
		// AnimatorSet.setDuration applies to every child, so both parts take 300 ms.
		timerFade.setDuration(panelDuration - 25);	
		
		return timerFade;
	}

	private ObjectAnimator buildInputFade(boolean show) {
		// Starts from the current alpha, so a fade that reverses midway does not jump.
		float inputFadeFrom = inputContainer.getAlpha();				
		float inputFadeTo = (show?1.f:0.f);
		ObjectAnimator fadeInInput = ObjectAnimator.ofFloat(inputContainer, "alpha", new float [] {inputFadeFrom, inputFadeTo});
		return fadeInInput;
	}	
	
	private static String formatScore(double elapsedTime) {
		// Rounds to hundredths and pads a single decimal digit to two: 23.456 becomes 23.46, 23.5
		// becomes 23.50 and 23.0 becomes 23.00; negative values keep their sign, so -1.53 stays
		// -1.53.
		final double rest = Math.round(elapsedTime * 100) / 100d;
		final String[] elapsedTrimmed = Double.toString(rest).split("\\.");
		final StringBuilder summary = new StringBuilder();
		
		// The other branches append fixed fallback text when the split does not give a whole part
		// and a non-empty decimal part.
		if(elapsedTrimmed.length > 0) {
			summary.append(elapsedTrimmed[0]).append(".");
			
			if(elapsedTrimmed.length > 1) {
				if(elapsedTrimmed[1].length() > 0) {
					summary.append(elapsedTrimmed[1]);
					if(elapsedTrimmed[1].length() < 2) {
						summary.append("0");						
					}
				}
				else
					summary.append("404.01");						
			}
			else
				summary.append("00");				
		}
		else
			summary.append("404.00");				
		
		return summary.toString();
	}
	
	@Override
	protected void onResume() {
		// stopTimers cancels the spin and medal animations on pause, so they are started again
		// here.
		if(spinAnimator != null) {
			spinAnimator.start();
		}
		
		if(medals != null) {
			for(RotatingPageView view: medals)
				view.resumeSpin();
		}
		
		super.onResume();		
	}	
	
	@Override
	protected void onStop() {			
		stopTimers();
		super.onStop();		
	}
	
	@Override
	protected void onPause() {			
		// Diagnostics are sent after super.onPause; the flag is then cleared, so the call in
		// onDestroy sends nothing unless another round was counted in between.
		stopTimers();
		super.onPause();	
		sendDiagnostics();
	}
	
	@Override
	protected void onDestroy() {		
		stopTimers();
		// Cached bitmaps are recycled here, so they must not be drawn after this point.
		for(Bitmap b: bitmapCache.values())
			b.recycle();
		sendDiagnostics();
		super.onDestroy();
	}

	/**kills all timers and discards data for active round*/
	private void stopTimers() {	
		// An unfinished round is thrown away when the activity pauses, stops or is destroyed; a
		// finished round keeps its results on the screen.
		if(!finished )
			resetGame();
		
		if(fadeAnimator != null)
			fadeAnimator.cancel();
		
		if(panelAnimator != null)
			panelAnimator.cancel();
		
		if(spinAnimator != null)
			spinAnimator.cancel();
		
		if(timer != null)
			timer.cancel();
		
		  for(RotatingPageView animation: medals)
	            animation.stopSpin();
	}
	
	private void sendDiagnostics() {
		try {
			if(pendingDiagnostics) {
				// The service is asked to write the game file only for a counted round; any
				// failure to start it is ignored, and the flag is cleared either way.
				Intent diagnosticService = new Intent(this, DiagnosticService.class);
				diagnosticService.putExtra("writeGameFile", true);
				startService(diagnosticService);
			}
		}
		catch (Exception e) {}
		
		pendingDiagnostics = false;
	}
	
	/***
	 * onKeyDown action: if back is pressed, preferences are shown on top of a cleared task and this activity is finished. Other keys get the default behavior.
	 * 
	 * @param keyCode key code for pressed key
	 * @param event keyEvent related to key press action
	 * @return whether event has been suitably handled
	 * */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// CLEAR_TOP brings an existing settings activity to the front and removes the
			// activities above it; this one then finishes with a slide animation.
			Intent intent = new Intent(this, MainActivity.class); 
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			overridePendingTransition( R.anim.slide_in_right, R.anim.slide_out_right );
			handled = true;
			} 
		
		if(!handled)
			handled = super.onKeyDown(keyCode, event);		
		
		return handled;
	}
	
	/***
	 * onKeyUp action: consumes the back key release, other keys get the default behavior.
	 * 
	 * @param keyCode key code for released key
	 * @param event keyEvent related to key release action
	 * @return whether event has been suitably handled
	 * */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;
		// The back release is consumed as well, since the press has already left the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			handled = true;
		}
		else
			handled = super.onKeyUp(keyCode, event);
		
		return handled;
	}
	
	/***
	 * overriden onWindowFocusChanged in order to deal with fleksy being unselected while game engaged.
	 * 
	 * @param hasFocus parameter indicating whether this activity is currently focused
	 * */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    new StringBuilder("OnFocusCHange ").append(hasFocus);
	    if(hasFocus) {
	    	// Each time focus returns, the default input method is checked; if none is set or its
	    	// id lacks the expected name, the settings screen opens and this activity finishes,
	    	// though the rest of this method still runs.
	    	String currentIME = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.DEFAULT_INPUT_METHOD);					
	    	if( currentIME == null? true : !currentIME.contains("fleksy")) {
				startActivity(new Intent(this, MainActivity.class));
				finish();
			}
	    	
	    	try {
		    	// The clipboard is replaced with an empty plain-text clip each time focus returns,
		    	// so nothing copied elsewhere is left to paste; any failure is ignored.
		    	final ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		    	ClipData.Item cItem = new ClipData.Item("");	 
		    	ClipData data = new ClipData( new ClipDescription("", new String[] {ClipDescription.MIMETYPE_TEXT_PLAIN}), cItem);	 
		    	cm.setPrimaryClip(data);	      	
	    	}
	    	catch(Exception e) {} 
	    	
	    	// The intro runs only while gameLayer is not shown and no fade is running. After it,
	    	// gameLayer is VISIBLE, so later focus gains skip the intro unless gameLayer is hidden
	    	// again.
	    	if(!gameLayer.isShown() && !fadeAnimator.isRunning()) {
	    		// The timer row moves up by its height and gameLayer left by its width;
	    		// slideGamePanel(true) later moves both from these start positions.
	    		timerRow.setTranslationY(-timerRow.getHeight());
	    		gameLayer.setTranslationX(-gameLayer.getWidth());
	    		gameLayer.setVisibility(View.VISIBLE);
	    		
	    		fadeAnimator.cancel();
	    		fadeAnimator = new AnimatorSet();	    		
	    						
	    		// The title starts two heights above its place and decelerates into it while
	    		// fading in over 500 ms; then the intro, scores, badges, play row and warning fade
	    		// in together over 750 ms.
	    		titleRow.setTranslationY(-titleRow.getHeight() * 2);
	    		// alphaFrom is the title's alpha before the intro, 0 on the first run, and it is
	    		// reused as the start alpha of every content fade.
	    		final float vFrom = titleRow.getTranslationY(), alphaFrom = titleRow.getAlpha();
	    		AnimatorSet introEnter = new AnimatorSet();
	    		final ObjectAnimator slideIn = ObjectAnimator.ofFloat(titleRow, "translationY", new float [] {vFrom, 0.f}),
	    							fadeIn = ObjectAnimator.ofFloat(titleRow, "alpha", new float [] {alphaFrom, 1.f});
	    		slideIn.setInterpolator(new DecelerateInterpolator(2));	
	    		introEnter.playTogether(slideIn, fadeIn);
	    		introEnter.setDuration(500);
	    		
	    		AnimatorSet showContent = new AnimatorSet();
	    		ObjectAnimator fadeInMessage = ObjectAnimator.ofFloat(warnText, "alpha", new float [] {alphaFrom, 1.f});								
	    		showContent.playTogether(
	    				ObjectAnimator.ofFloat(introText, "alpha", new float [] {alphaFrom, 1.f}),
    					ObjectAnimator.ofFloat(hallOfFameLabel, "alpha", new float [] {alphaFrom, 1.f}),
    					ObjectAnimator.ofFloat(scoresContainer, "alpha", new float [] {alphaFrom, 1.f}),
    					ObjectAnimator.ofFloat(badgesLabel, "alpha", new float [] {alphaFrom, 1.f}),
    					ObjectAnimator.ofFloat(badgesRow, "alpha", new float [] {alphaFrom, 1.f}),
    					ObjectAnimator.ofFloat(playRow, "alpha", new float [] {alphaFrom, 1.f}),
    					fadeInMessage
	    			 );
	    		showContent.setDuration(750);
				
	    		fadeAnimator.playSequentially(introEnter, showContent);
	    				
	    		fadeAnimator.start();
	    	
	    	}	    	
	    }
	}	
	
	/**
	 * Takes a screenshot of the result screen, stores it on external storage and shares it,
	 * preferring an app whose package or activity name contains the given key.
	 * */
	static void shareScreenshot(SpeedChallengeActivity activity, String appKey, String chooserTitle, String shareText) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		
		// For the capture only, the buttons and result label are hidden and the promo line, share
		// message and footer are shown; they are swapped back right after the bitmap is cut.
		activity.shareRow.setVisibility(View.INVISIBLE);
		activity.resultLabel.setVisibility(View.INVISIBLE);
		activity.playButton.setVisibility(View.INVISIBLE);
		activity.promoText.setText(activity.getString(R.string.promoI) + activity.resultLabel.getText().toString());
		activity.promoText.setVisibility(View.VISIBLE);
		activity.shareInfoText.setVisibility(View.VISIBLE);
		activity.footerText.setVisibility(View.VISIBLE);
		
		// The decor view's drawing cache holds the whole window; the crop starts at the top of the
		// visible display frame, which drops the area above it, and uses the display size for the
		// width and the remaining height.
		View decorView = activity.getWindow().getDecorView();
		decorView.setDrawingCacheEnabled(true);
		decorView.buildDrawingCache();
		Bitmap drawingCache = decorView.getDrawingCache();
		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int top = frame.top;
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		Bitmap screenshot = Bitmap.createBitmap(drawingCache, 0, top, size.x, size.y - top);
		decorView.destroyDrawingCache();
		
		activity.promoText.setText("");
		activity.promoText.setVisibility(View.INVISIBLE);
		activity.shareInfoText.setVisibility(View.INVISIBLE);
		activity.footerText.setVisibility(View.INVISIBLE);
		activity.shareRow.setVisibility(View.VISIBLE);
		activity.resultLabel.setVisibility(View.VISIBLE);
		activity.playButton.setVisibility(View.VISIBLE);
		
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Compressed to JPEG at quality 100 and held in memory until it is written.
		screenshot.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		
		File imageDir = new File(Environment.getExternalStorageDirectory() + File.separator + "FleksyImages" + File.separator);
		imageDir.mkdirs();
		KeyboardUtils.prepareDirectory(imageDir);
		
		// only the latest screenshot is kept
		String oldFile = activity.prefs.getString("oldFile", "");
		// The previous file name comes from the oldFile preference, which is set to the new name
		// further down.
		if (!oldFile.isEmpty()) {
			new File(imageDir, oldFile + ".jpg").delete();
		}
		
		// The file name is a random number from 0 to 10000 printed by Double.toString, so a draw
		// of 1234.5678 gives 1234.5678.jpg.
		String fileName = Double.toString(Math.random() * 10000.0);
		File imageFile = new File(imageDir, fileName + ".jpg");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(imageFile);
			out.write(bytes.toByteArray());
			out.flush();
			out.close();
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, imageFile.getAbsolutePath());
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			// The saved file is registered with the media store; write or insert failures are
			// printed, and the share still goes ahead with the same file path.
			activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try { out.close(); } catch (IOException e) { }
			}
		}
		
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		// The stream URI is built from the same directory and file name as imageFile.
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + Environment.getExternalStorageDirectory().getPath()
				+ File.separator + "FleksyImages" + File.separator + fileName + ".jpg"));
		activity.prefsEditor.putString("oldFile", fileName).commit();
		
		// The first activity whose lower-cased package or activity name contains appKey sets the
		// intent's package, so the chooser offers only that app, and appKey must be lower case to
		// match. With no match, the chooser lists every handler.
		List<ResolveInfo> handlers = activity.getPackageManager().queryIntentActivities(intent, 0);
		if (!handlers.isEmpty()) {
			for (ResolveInfo info : handlers) {
				if (!info.activityInfo.packageName.toLowerCase().contains(appKey)
						&& !info.activityInfo.name.toLowerCase().contains(appKey)) {
					continue;
				}
				intent.setPackage(info.activityInfo.packageName);
				break;
			}
		}
		
		try {
			// A failure to start the chooser is logged and otherwise ignored.
			activity.startActivity(Intent.createChooser(intent, chooserTitle));
		} catch (Exception e) {
			new StringBuilder("Problem Opening ").append(appKey).append(" app");
			EventTracker.logException(e);
		}
	}
}
