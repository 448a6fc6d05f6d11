package com.sylato.fleksy.utils.notifications;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylato.fleksy.extensionbar.FontManager;
import com.sylato.fleksy.extensionbar.FontManager.FontType;
import com.sylato.fleksy.extensionbar.ShareManager;
import com.sylato.fleksy.extensionbar.ThemeManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.FleksyUtils;
import com.sylato.fleksy.utils.analytics.EventTracker;
import com.sylato.fleksy.utils.unlock.Achievement;
import com.sylato.fleksy.utils.unlock.AchievementUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that shows a chooser of apps to share with
 */
public class ShareIntentChooser extends Activity
{
	/**
	 * Extras key for the Intent to be shared; onCreate reads it with getParcelable.
	 */
	private static String shareIntentKey = "com.sylato.fleksy.notifications.shareintentchooser.bundle.key";

    private static String achievementKey = "com.sylato.fleksy.utils.notifications.achievement_identifier";
    private static String themeBundleKey = "com.sylato.fleksy.utils.notifications.theme_bundle_identifier";
    private static String themeKeyKey = "com.sylato.fleksy.utils.notifications.theme_key_identifier";
    private static String themeUrlKey = "com.sylato.fleksy.utils.notifications.theme_url_identifier";
    private static String shareFleksyKey = "com.sylato.fleksy.utils.notifications.achievement_share_fleksy_identifier";

	// Packages that are always shown first
	private static final Set<String> preferredPackages = new HashSet<>(Arrays.asList("com.google.android.apps.messaging", "com.facebook.orca", "com.whatsapp", "com.google.android.talk"));
	
	/**
	 * The intent the chosen app is launched with. Each click changes this one object in place by
	 * setting its package, maybe its component, and EXTRA_TEXT.
	 */
	private Intent shareIntent;
	
	// The main layout
	private LinearLayout rootLayout;
	// The header layout holding the title
	private LinearLayout titleLayout;
	// The grid view that shows the first six share options
	private GridView gridView;
    // The adapter for our grid
    private ShareTargetAdapter adapter;
	// The more options layout
	LinearLayout moreButtonLayout;
	// The activity context
	private Context context;
	// Arraylist to hold all of the different share targets
	private ArrayList<ShareTarget> shareTargets;

    private Achievement achievement = null;
    private boolean fromNotification = false;
    private boolean shareFleksy = false;

    /*
		Gets all applications that can be shared with and adds them to the list.
		Preferred packages come first, then the prioritized ones, then the rest.
	 */
	public static ArrayList<ShareTarget> getShareTargets(Context context, Intent shareIntent) throws NameNotFoundException {
		// Get a PackageManager object
		PackageManager pm = context.getPackageManager();
		// Get packages that match my shareIntent
		List<ResolveInfo> packages = pm.queryIntentActivities(shareIntent, 0);

		// Make a map of package name to activity. This is used later when we sort.
		HashMap<String, ResolveInfo> activityMap = new HashMap<>();
		// One entry per package. If an app has several matching activities, the last ResolveInfo
		// wins, so each app appears once.
		for(ResolveInfo info : packages) {
			activityMap.put(info.activityInfo.applicationInfo.packageName, info);
		}
		
		// Create our actual list of packages
		ArrayList<ShareTarget> temp = new ArrayList<>();
		
		//First sorts by preferred packages
		for (String desiredPackage : preferredPackages) {
			// Preferred packages come out in HashSet iteration order, not in the order they were
			// listed. Removing the key stops the same app appearing again further down.
			if (activityMap.containsKey(desiredPackage)) {
				ResolveInfo info = activityMap.get(desiredPackage);
				temp.add(new ShareTarget(context, info.activityInfo.applicationInfo));
				//Remove from set
				activityMap.remove(desiredPackage);
			}
		}
		// Then the prioritized packages from NotificationIntents
		int [] prioritizedIdentifiers = NotificationIntents.sharePackageNames;
		// Assumes sharePackageNames holds at least six string resource ids. Only the first six are
		// checked, in array order.
		for (int i = 0; i < 6; i++) {
			String id = context.getString(prioritizedIdentifiers[i]);
			if (activityMap.containsKey(id)) {
				ResolveInfo info = activityMap.get(id);
				temp.add(new ShareTarget(context, info.activityInfo.applicationInfo));
				activityMap.remove(id);
			}
		}
		// Add the remaining items to the list
		for (Iterator<Entry<String, ResolveInfo>> iter = activityMap.entrySet().iterator(); iter.hasNext();) {
			// Leftover apps follow in HashMap order, which is unspecified. The iterator empties
			// activityMap as it goes.
			Entry<String, ResolveInfo> entry = iter.next();
			ResolveInfo info = entry.getValue();
			temp.add(new ShareTarget(context, info.activityInfo.applicationInfo));
			iter.remove();
		}
		return temp;
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		
		// Must run before setContentView, which happens at the end of setUpLayout.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		// Touching outside the dialog-style window finishes the activity.
		setFinishOnTouchOutside(true);

		context = this;

		// Get the default sms package, if the device has one and add it to the prioritized packages
		String defaultSmsApp = DeviceUtils.getDefaultSmsPackage(context);
		if (defaultSmsApp != null) {
			// This adds to the static set, so the default SMS app stays preferred for the rest of
			// the process and also counts as preferred in shareTheme. It is added before
			// setUpLayout so the first ordering already includes it.
			preferredPackages.add(defaultSmsApp);
		}

		// Get intent
		Bundle intentVars = getIntent().getExtras();
		
		if(intentVars != null) {
			this.shareIntent = intentVars.getParcelable(shareIntentKey);

			// For if launched from notification
			if ( intentVars.containsKey( "com.sylato.fleksy.utils.notifications.notification_id" ) ) {
				// containsKey was checked just above, so -1 is only a fallback.
				int id = intentVars.getInt( "com.sylato.fleksy.utils.notifications.notification_id", -1 );
				// Clear the notification that this activity was launched from
				NotificationHelper.cancelNotification(this, id);
				// Mark this as being launched from notification (for analytics purposes)
				fromNotification = true;
			}

			// For tracking achievements going out
			if ( intentVars.containsKey( achievementKey ) ) {
				String achievementString = intentVars.getString( achievementKey );
				achievement = AchievementUtils.findAchievement( this, achievementString );
			}

			// To show sharing fleksy
			if ( intentVars.containsKey( shareFleksyKey ) ) {
				shareFleksy = intentVars.getBoolean( shareFleksyKey, false );
			}

			setUpLayout();
		
		}
		else {
			// Without extras there is nothing to share, so the activity closes at once.
			finish();
		}
	}

	private void setUpLayout() {

        // Set up the main view and the title
		rootLayout = new LinearLayout( context );
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
		rootLayout.setLayoutParams( params );
		rootLayout.setOrientation( LinearLayout.VERTICAL );
		
		titleLayout = new LinearLayout( context );
		params = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
		params.setMargins( (int)FleksyUtils.dpToPx( 30 ), (int)FleksyUtils.dpToPx( 10 ), 
			(int)FleksyUtils.dpToPx( 30 ), (int)FleksyUtils.dpToPx( 10 ) );
		titleLayout.setLayoutParams( params );
		titleLayout.setGravity( Gravity.LEFT | Gravity.CENTER_VERTICAL );
		
		TextView title = new TextView( this );
		title.setTypeface( FontManager.getInstance(context).getTypeface( FontType.ANDROID ) );
		title.setTextSize( TypedValue.COMPLEX_UNIT_DIP, FleksyUtils.scaleForDensity( 20 ) );
		
		title.setText( getString(R.string.custom_share_title) );
		titleLayout.addView( title );
		
		rootLayout.addView( titleLayout );
		
		// Initialize the gridview
		gridView = new GridView( context );
		
		// Set the spacing and columns
		gridView.setNumColumns( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 3  );
		// Two columns in portrait and three otherwise, so the six initial targets fill three or
		// two rows.
		gridView.setVerticalSpacing( (int)FleksyUtils.dpToPx( 15 ) );
		gridView.setHorizontalSpacing( (int)FleksyUtils.dpToPx( 30 ) );
		
		// Initialize the array of shareTargets
		try {
			// A NameNotFoundException from any single target aborts the whole list. The grid is
			// then left out, but the more button is still added.
			shareTargets = getShareTargets( context, shareIntent );

			// Create the adapter and set it on the grid.
			adapter = new ShareTargetAdapter(context, new ArrayList<>(shareTargets.subList(0, Math.min(6, shareTargets.size()))));
			gridView.setAdapter(adapter);
			
			// Add the view to the layout
			rootLayout.addView( gridView );
		} catch (NameNotFoundException e) {}

		moreButtonLayout = new LinearLayout(context);

		// Set up moreButton
		LinearLayout.LayoutParams moreButtonparams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
		moreButtonparams.setMargins( (int)FleksyUtils.dpToPx( 15 ), (int)FleksyUtils.dpToPx( 20 ), 
			(int)FleksyUtils.dpToPx( 15 ), (int)FleksyUtils.dpToPx( 20 ) );
		moreButtonLayout.setLayoutParams( moreButtonparams );
		moreButtonLayout.setGravity( Gravity.CENTER );
		
		// Add text
		TextView moreButtonText = new TextView(this);
		moreButtonText.setTypeface(FontManager.getInstance(context).getTypeface(FontType.ANDROID));

		moreButtonText.setTextSize( TypedValue.COMPLEX_UNIT_DIP, FleksyUtils.scaleForDensity( 20 ) );

		moreButtonText.setText(getString(R.string.custom_share_more_button));
		moreButtonLayout.addView(moreButtonText);

		// Shows all targets and hides the more options button after user clicks.
		moreButtonLayout.setOnClickListener( new ShareIntentChooser$1( this ) );

		rootLayout.addView( moreButtonLayout );
		
		setContentView( rootLayout );
	}
	
	private void addTitle() {
		titleLayout = new LinearLayout( context );
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
		params.setMargins( (int)FleksyUtils.dpToPx( 30 ), (int)FleksyUtils.dpToPx( 10 ),
						  (int)FleksyUtils.dpToPx( 30 ), (int)FleksyUtils.dpToPx( 10 ) );
		titleLayout.setLayoutParams( params );
		titleLayout.setGravity( Gravity.LEFT | Gravity.CENTER_VERTICAL );
		
		TextView title = new TextView( this );
		title.setTypeface( FontManager.getInstance(context).getTypeface( FontType.ANDROID ) );
		title.setTextSize( TypedValue.COMPLEX_UNIT_DIP, FleksyUtils.scaleForDensity( 20 ) );

		title.setText( getString(R.string.custom_share_title) );
		titleLayout.addView( title );
		
		rootLayout.addView( titleLayout );
	}
	
	private void addShareGrid() {
		// Initialize the gridview
		gridView = new GridView( context );
		
		// Set the spacing and columns
		gridView.setNumColumns( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 3  );
		gridView.setVerticalSpacing( (int)FleksyUtils.dpToPx( 15 ) );
		gridView.setHorizontalSpacing( (int)FleksyUtils.dpToPx( 30 ) );
		
		// Initialize the array of shareTargets
		try {
			shareTargets = getShareTargets( context, shareIntent );

			// Create the adapter and set it on the grid.
			adapter = new ShareTargetAdapter(context, new ArrayList<>(shareTargets.subList(0, Math.min(6, shareTargets.size()))));
			gridView.setAdapter(adapter);
			
			// Add the view to the layout
			rootLayout.addView( gridView );
		} catch (NameNotFoundException e) {}
	}
	
	private void addMoreButton() {		
		moreButtonLayout = new LinearLayout(context);

		// Set up moreButton
		LinearLayout.LayoutParams moreButtonparams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
		moreButtonparams.setMargins( (int)FleksyUtils.dpToPx( 15 ), (int)FleksyUtils.dpToPx( 20 ), 
			(int)FleksyUtils.dpToPx( 15 ), (int)FleksyUtils.dpToPx( 20 ) );
		moreButtonLayout.setLayoutParams( moreButtonparams );
		moreButtonLayout.setGravity( Gravity.CENTER );
		
		// Add text
		TextView moreButtonText = new TextView(this);
		moreButtonText.setTypeface(FontManager.getInstance(context).getTypeface(FontType.ANDROID));

		moreButtonText.setTextSize( TypedValue.COMPLEX_UNIT_DIP, FleksyUtils.scaleForDensity( 20 ) );

		moreButtonText.setText(getString(R.string.custom_share_more_button));
		moreButtonLayout.addView(moreButtonText);

		// Shows all targets and hides the more options button after user clicks.
		moreButtonLayout.setOnClickListener( new ShareIntentChooser$1( this ) );

		rootLayout.addView( moreButtonLayout );
	}
	
	/**
	 * Replaces the first six with the full ordered list. clear and addAll act on the same list the
	 * adapter's targets field holds, so getView sees the new entries.
	 */
	protected final void refreshTargets() {
		adapter.clear();
        adapter.addAll(shareTargets);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void finish() {
		// The transition override follows super.finish() so that closing the chooser plays no
		// animation.
		super.finish();
		// Remove animation
		overridePendingTransition(0, 0);
	}

    /*
        Tracks achievements once they are shared
     */
    private void trackShare() {
        // Achievement sharing is tracked only when the launch carried a known achievement id.
        // Every such share unlocks SOCIAL_BUTTERFLY, and sharing FLEKSY_MASTER also unlocks
        // EVANGELIST.
        if ( achievement != null ) {

            // Track analytics
            EventTracker.getInstance((Context) this)
                    .trackEventWithArrays(context.getString(R.string.analytics_event_shared),
                            new String[]{context.getString(R.string.analytics_event_prop_badge), context.getString(R.string.analytics_event_prop_source)},
                            new String[]{achievement.name(), fromNotification ? "Notification" : "Activity"});

            // Track achievements
            AchievementUtils.showUnlock(this, Achievement.SOCIAL_BUTTERFLY);
            if (achievement.equals(Achievement.FLEKSY_MASTER)) {
                AchievementUtils.showUnlock(this, Achievement.EVANGELIST);
            }
        }
        // Independent of the achievement branch, so both can fire on one click.
        if ( shareFleksy ) {
            AchievementUtils.showUnlock(this, Achievement.FLEKSY_BIRD);
        }
    }

    /*
        Adds the theme text to the share intent
        Also tracks the theme share and unlocks achievements
     */

    private void shareTheme(ShareTarget entry, Intent shareIntent) {
        Bundle getIntentVars = getIntent().getExtras();
        Bundle shareIntentVars = shareIntent.getExtras();

        // Does nothing unless both the launching intent and the share intent carry extras and the
        // theme flag is true.
        if(getIntentVars != null && shareIntentVars != null) {
            if(getIntentVars.getBoolean(themeBundleKey, false)) {
                //Check if the extra stream is a URI and manually grant permission to it
                Object stream = shareIntentVars.get( Intent.EXTRA_STREAM );
                String appPackage = entry.getPackageName();

                if ( stream instanceof Uri ) {
                    // The target is chosen only by package, so read access to the stream URI is
                    // granted to that package explicitly.
                    context.grantUriPermission(appPackage, ((Uri) stream), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                String themeUrl = getIntentVars.getString(themeUrlKey);
                String text = context.getString( R.string.theme_share_text_generic );

                // Preferred packages get the specific text
                if ( preferredPackages.contains(appPackage) ) {
                    text = context.getString( R.string.theme_share_text_specific );
                }
                // Facebook packages get the text as a pending share
                if ( ShareManager.isFacebookPackage( appPackage ) ) {
                    // Facebook packages get the text stored as a pending share as well as in
                    // EXTRA_TEXT.
                    ShareManager.setPendingShare(appPackage, text + " " + themeUrl);
                }
                shareIntent.putExtra( Intent.EXTRA_TEXT, text + " " + themeUrl );

                String themeKey = getIntentVars.getString(themeKeyKey);

                if ( themeKey != null ){
                    JSONObject theme = ThemeManager.getInstance(context).getUserThemes();
                    // Analytics are sent only for a theme key found among the user's themes. A
                    // JSONException is logged and the event is skipped.
                    if ( theme.has(themeKey) ) {
                        try {

                            // Track analytics
                            JSONObject properties = new JSONObject();
                            properties.put(getString(R.string.analytics_event_prop_shared_with), entry.getLabel());
                            // Starts as false and becomes true only for a background with a
                            // non-empty image string.
                            properties.put(getString(R.string.analytics_event_prop_image), false);

                            JSONObject json = theme.getJSONObject(themeKey);

                            if (json.has("background")) {
                                JSONObject bgObj = json.getJSONObject("background");
                                if (bgObj.has("image") && !bgObj.getString("image").isEmpty()) {
                                    properties.put(getString(R.string.analytics_event_prop_image), true);
                                }
                            }

                            EventTracker.getInstance(context).trackEventWithProperties(
                                    getString(R.string.analytics_event_shared_theme), properties);

                        } catch (JSONException e) {
                            EventTracker.getInstance(context).logException(e);
                        }
                    }
                }

                // Track achievements
                if ( preferredPackages.contains(entry.getPackageName()) ) {
                    AchievementUtils.showUnlock(this, Achievement.TEXTATHEME);
                    AchievementUtils.showUnlock(this, Achievement.IGJTRT);
                    AchievementUtils.showUnlock(this, Achievement.EVERYONEGETSATHEME);
                }
            }
        }
    }

	// Points the intent at the Google+ sign on activity when Google+ offers several activities
	private void setGooglePlusComponent( String packageName, Intent shareIntent ) {
		//Check if Google+
		if(packageName.equals(context.getString(R.string.share_package_name_google_plus))) {
			// onClick has already set the package on shareIntent, so this query returns only
			// Google+ activities.
			PackageManager pm = context.getPackageManager();
			List<ResolveInfo> packages = pm.queryIntentActivities(shareIntent, 0);
			
			// With a single activity, package resolution alone picks it. The component is set only
			// when there is a choice.
			if(packages.size() > 1) {
                for ( ResolveInfo info : packages ) {
                    if ( info.activityInfo.name.equals( "com.google.android.apps.plus.phone.SignOnActivity" ) ) {
                        shareIntent.setComponent(new ComponentName(packageName, "com.google.android.apps.plus.phone.SignOnActivity"));
                        break;
                    }
                }
			}
		}
	}

	// Returns the drawable as a bitmap, drawing it onto a new one when it is not a BitmapDrawable
	private static Bitmap toBitmap( Drawable d ) {
		if ( d instanceof BitmapDrawable ) {
			return ((BitmapDrawable) d).getBitmap();
		}
		int w = Math.max( 1, d.getIntrinsicWidth() );
		int h = Math.max( 1, d.getIntrinsicHeight() );
		Bitmap b = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
		d.setBounds( 0, 0, w, h );
		d.draw( new Canvas( b ) );
		return b;
	}

	/**
	 * Grid adapter. targets is the same list object handed to ArrayAdapter, so changes made
	 * through clear and addAll show up here.
	 */
	public final class ShareTargetAdapter extends ArrayAdapter<ShareTarget> {
        private ArrayList<ShareTarget> targets = new ArrayList<>();

        public ShareTargetAdapter( Context context, ArrayList<ShareTarget> targets ) {
            super( context, 0, targets );
            this.targets = targets;
        }

        @Override
        public final View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled views are reused as buttons. The listener is set again each time, so a
            // reused button shares to its current target.
            final Button button = (view != null ? (Button) view : new Button(context, null, android.R.attr.borderlessButtonStyle));

			final ShareTarget target = targets.get(i);

			button.setText(target.getLabel());
			// Each app icon is turned into a bitmap and scaled to 48 dp square.
			Bitmap bitmap = Bitmap.createScaledBitmap(toBitmap(target.getIcon()), (int) FleksyUtils.dpToPx(48), (int) FleksyUtils.dpToPx(48), false);
			button.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(getResources(), bitmap), null, null);

			// Set listener
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick( View view ) {
					// Order matters here. The package narrows the Google+ lookup, and shareTheme
					// must edit the intent and grant access before startActivity.
					shareIntent.setPackage(target.getPackageName());
					// Check if it's trying to share to Google+ and has multiple activities (SignUp/Share)
					setGooglePlusComponent(target.getPackageName(), shareIntent);
                    trackShare();
                    shareTheme(target, shareIntent);
					startActivity(shareIntent);
					EventTracker.getInstance(context).trackEventWithStringProperty(R.string.analytics_event_social,
							R.string.analytics_event_prop_shared_with, target.getLabel());
					finish();
				}
			});
            return button;
        }
	}
	
	/**
	 * Snapshot of an app's label, icon and package taken when built. The constructor throws
	 * NameNotFoundException if the package is no longer installed.
	 */
	public static final class ShareTarget {
		private String label;
		private Drawable icon;
		private String packageName;

		public ShareTarget( Context context, ApplicationInfo application ) throws NameNotFoundException {
			PackageManager pm = context.getPackageManager();
			
			this.packageName = application.packageName;
			this.label = pm.getApplicationLabel( application ).toString();
			this.icon = pm.getApplicationIcon( application.packageName );
		}
		/*
			Getters
		 */
		public final String getPackageName() {
			return packageName;
		}
		public final String getLabel() {
			return label;
		}
		public final Drawable getIcon() {
			return icon;
		}

	}
}
