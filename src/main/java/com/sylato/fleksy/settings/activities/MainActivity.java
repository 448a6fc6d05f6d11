/*
 * Runs the settings home screen: a drawer with the user's profile and navigation menu, and a
 * three-tab pager whose pages are WebViews loading store pages that call back into this activity
 * through WebViewInterface. onCreate builds the drawer and pager, then handles a deep link and a
 * child-activity extra from the launching intent, and onNewIntent repeats those two steps.
 * Lifecycle methods forward visibility and teardown to the WebViewInterface array that the pager
 * adapter fills. Billing results and account sign-in come back through onActivityResult. Callbacks
 * from the web pages write the theme, size and spacebar preferences and restart keyboard input so
 * the change shows.
 */
package com.sylato.fleksy.settings.activities;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sylato.fleksy.extensionbar.FontManager;
import com.sylato.fleksy.extensionbar.ThemeManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.launcher.LauncherActivity;
import com.sylato.fleksy.settings.activities.base.DrawerActivity;
import com.sylato.fleksy.settings.languages.DialogUtils;
import com.sylato.fleksy.settings.languages.LanguagePackManager;
import com.sylato.fleksy.settings.languages.LanguagePackTransfer;
import com.sylato.fleksy.tutorial.activities.TutorActivity;
import com.sylato.fleksy.ui.drawables.TextDrawable;
import com.sylato.fleksy.ui.views.pagers.FLViewPager;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.FleksyUtils;
import com.sylato.fleksy.utils.PopupManager;
import com.sylato.fleksy.utils.analytics.EventTracker;
import com.sylato.fleksy.utils.billing.BillingManager;
import com.sylato.fleksy.utils.billing.InventoryManager;
import com.sylato.fleksy.utils.notifications.NotificationIntents;
import com.sylato.fleksy.utils.unlock.Achievement;
import com.sylato.fleksy.utils.unlock.AchievementUtils;
import com.sylato.fleksy.cloud.datacollection.DataCollectionUtil;
import com.sylato.fleksy.cloud.sync.CloudAccounts;
import com.sylato.fleksy.cloud.sync.SyncManager;
import com.sylato.fleksy.webstore.WebViewInterface;
import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles clicks on the drawer header, editor actions on the test text field, and the callbacks
 * the web store pages reach through WebViewInterface.
 */
public class MainActivity extends DrawerActivity implements View.OnClickListener, TextView.OnEditorActionListener, WebViewInterface.Listener {

    /**
     * Intent extra key naming a child activity class to open on arrival; launchChildFromIntent
     * removes it after reading so it is acted on once.
     */
    private static String childNameExtra = "com.sylato.fleksy.settings.activities.MainActivity.child.name";

    private TextView userNameView;
    private TextView userEmailView;
    private ImageView userPhotoView;
    private ImageView toggleButton;
    /**
     * Billing session that receives activity results other than sign-in; onPurchaseRequested
     * replaces it, and onDestroy sets it to null, after which results go to the superclass.
     */
    private BillingManager cloudSession;
    /**
     * One web interface per pager position, sized from the adapter in onCreate and filled by
     * instantiateItem; entries stay null on small screens or for pages not yet built, so every
     * loop over it checks for null.
     */
    WebViewInterface[] webViews;
    /**
     * Download started by a deep link, kept so onDestroy can dismiss its dialog.
     */
    private LanguagePackTransfer.DownloadJsonTask pendingLink;
    /**
     * Counts restore taps since buildCustomFields last reset it; only the first tap queries the
     * inventory.
     */
    private int restoreCount;
    private FLViewPager viewPager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cloudSession = new BillingManager(this);
        // Queries inventory once on creation with the flag false; the restore menu entry passes
        // true instead.
        cloudSession.queryInventory(false);

        //Ui for drawer
        findViewById(R.id.user_data).setOnClickListener(this);
        userNameView = (TextView) findViewById(R.id.user_nome);
        userEmailView = (TextView) findViewById(R.id.user_email);
        userPhotoView = (ImageView) findViewById(R.id.user_photo);
        toggleButton = (ImageView) findViewById(R.id.toggle_btn);

        // Starts with the "more" glyph to match the default menu inflated below; toggleMenuState
        // swaps it with the menu.
        toggleButton.setImageDrawable(new TextDrawable(themeResources.getColor(R.color.flwhite_true), themeResources.getStringValue(R.string.icon_settings_more), getResources().getDimensionPixelSize(R.dimen.settings_icon_size_large), iconProvider.getTypeface(FontManager.FontType.ICONS_SETTINGS)));

        Bitmap photo = FleksyUtils.getProfilePhoto(this);
        // Falls back to the app icon when no profile photo is found, so the circular crop always
        // gets a bitmap.
        if (photo == null) photo = BitmapFactory.decodeResource(getResources(), R.mipmap.fleksy_icon);
        userPhotoView.setImageBitmap(FleksyUtils.toCircleBitmap(photo));


        // Only the first name part is shown, with the tutor default name passed as the fallback.
        String[] names = DeviceUtils.getProfileNameParts(this, getString(R.string.tutor_defaultName), "");
        String name = names[0];
        setUserName(name);
        updateUserEmail();

        viewPager = (FLViewPager) findViewById(R.id.viewpager);
        viewPager.setSwipeEnabled(true);
        // With three pages, a limit of 2 keeps every page within reach of the current one, so all
        // three WebViews are built and kept instead of being destroyed and reloaded on swipes.
        viewPager.setOffscreenPageLimit(2);
        TabPagerAdapter adapter = new TabPagerAdapter();
        // Allocated before setAdapter because instantiateItem writes into it by position; sizing
        // it from getCount keeps it matched to the three titles.
        webViews = new WebViewInterface[adapter.getCount()];
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        navigationView.getMenu().clear();
        // The debug preference picks the menu that holds the debug entry; toggleMenuState makes
        // the same choice when it restores the default menu.
        boolean debugFrag = preferences.getBoolean(getString(R.string.showDebugFrag_key), false);
        navigationView.inflateMenu(debugFrag ? R.menu.menu_drawer_debug : R.menu.menu_drawer_default);
        // Icons are set after inflation because inflating creates new items without them.
        setupNavIcons();

        final EditText mEditText = (EditText) findViewById(R.id.input_text);
        mEditText.setOnEditorActionListener(this);

        // handleDeepLink runs first and resets the activity's stored intent, but
        // launchChildFromIntent still reads extras from the intent passed here.
        handleDeepLink(getIntent());
        launchChildFromIntent(getIntent());
    }



    /**
     * Gives each known drawer item an icon glyph drawn as gray text in the settings icon font at
     * the large icon size; items whose IDs are not listed keep whatever the menu resource gives
     * them. Must run after every inflateMenu call.
     */
    private void setupNavIcons() {
        Menu menu = navigationView.getMenu();
        MenuItem item;

        for (int i = 0; i < menu.size(); i++) {
            item = menu.getItem(i);
            switch (item.getItemId()){
                case R.id.nav_personalize:
                    item.setIcon(new TextDrawable(themeResources.getColor(R.color.flgray), themeResources.getStringValue(R.string.icon_settings_cloud), getResources().getDimensionPixelSize(R.dimen.settings_icon_size_large), iconProvider.getTypeface(FontManager.FontType.ICONS_SETTINGS)));
                    break;
                case R.id.nav_dictionary:
                    item.setIcon(new TextDrawable(themeResources.getColor(R.color.flgray), themeResources.getStringValue(R.string.icon_settings_book), getResources().getDimensionPixelSize(R.dimen.settings_icon_size_large), iconProvider.getTypeface(FontManager.FontType.ICONS_SETTINGS)));
                    break;
                case R.id.nav_badgesAndStats:
                    item.setIcon(new TextDrawable(themeResources.getColor(R.color.flgray), themeResources.getStringValue(R.string.icon_settings_badge), getResources().getDimensionPixelSize(R.dimen.settings_icon_size_large), iconProvider.getTypeface(FontManager.FontType.ICONS_SETTINGS)));
                    break;
                case R.id.nav_tutorial:
                    item.setIcon(new TextDrawable(themeResources.getColor(R.color.flgray), themeResources.getStringValue(R.string.icon_settings_play), getResources().getDimensionPixelSize(R.dimen.settings_icon_size_large), iconProvider.getTypeface(FontManager.FontType.ICONS_SETTINGS)));
                    break;
                case R.id.nav_languages:
                    item.setIcon(new TextDrawable(themeResources.getColor(R.color.flgray), themeResources.getStringValue(R.string.icon_settings_world), getResources().getDimensionPixelSize(R.dimen.settings_icon_size_large), iconProvider.getTypeface(FontManager.FontType.ICONS_SETTINGS)));
                    break;
                case R.id.nav_settings:
                    item.setIcon(new TextDrawable(themeResources.getColor(R.color.flgray), themeResources.getStringValue(R.string.icon_settings_gear), getResources().getDimensionPixelSize(R.dimen.settings_icon_size_large), iconProvider.getTypeface(FontManager.FontType.ICONS_SETTINGS)));
                    break;
                case R.id.nav_help:
                    item.setIcon(new TextDrawable(themeResources.getColor(R.color.flgray), themeResources.getStringValue(R.string.icon_settings_speech), getResources().getDimensionPixelSize(R.dimen.settings_icon_size_large), iconProvider.getTypeface(FontManager.FontType.ICONS_SETTINGS)));
                    break;
                case R.id.nav_follow:
                    item.setIcon(new TextDrawable(themeResources.getColor(R.color.flgray), themeResources.getStringValue(R.string.icon_settings_twitter), getResources().getDimensionPixelSize(R.dimen.settings_icon_size_large), iconProvider.getTypeface(FontManager.FontType.ICONS_SETTINGS)));
                    break;
                case R.id.nav_privacy:
                    item.setIcon(new TextDrawable(themeResources.getColor(R.color.flgray), themeResources.getStringValue(R.string.icon_settings_privacy), getResources().getDimensionPixelSize(R.dimen.settings_icon_size_large), iconProvider.getTypeface(FontManager.FontType.ICONS_SETTINGS)));
                    break;
                case R.id.nav_debug:
                    // The debug entry reuses the gear glyph of the settings entry.
                    item.setIcon(new TextDrawable(themeResources.getColor(R.color.flgray), themeResources.getStringValue(R.string.icon_settings_gear), getResources().getDimensionPixelSize(R.dimen.settings_icon_size_large), iconProvider.getTypeface(FontManager.FontType.ICONS_SETTINGS)));
                    break;
                case R.id.nav_sync:
                    // The sync entry reuses the cloud glyph of the personalize entry.
                    item.setIcon(new TextDrawable(themeResources.getColor(R.color.flgray), themeResources.getStringValue(R.string.icon_settings_cloud), getResources().getDimensionPixelSize(R.dimen.settings_icon_size_large), iconProvider.getTypeface(FontManager.FontType.ICONS_SETTINGS)));
                    break;
                case R.id.nav_restore:
                    item.setIcon(new TextDrawable(themeResources.getColor(R.color.flgray), themeResources.getStringValue(R.string.icon_settings_restore), getResources().getDimensionPixelSize(R.dimen.settings_icon_size_large), iconProvider.getTypeface(FontManager.FontType.ICONS_SETTINGS)));
                    break;
                case R.id.nav_signOut:
                    item.setIcon(new TextDrawable(themeResources.getColor(R.color.flgray), themeResources.getStringValue(R.string.icon_settings_delete), getResources().getDimensionPixelSize(R.dimen.settings_icon_size_large), iconProvider.getTypeface(FontManager.FontType.ICONS_SETTINGS)));
                    break;
            }
        }
    }

    @Override
    public final void buildCustomFields() {
        // Resets the restore tap counter so the next restore tap queries the inventory again.
        restoreCount = 0;
    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.activity_layout_drawer;
    }

    @Override
    public final void onDrawerOpenedAction() {
        // Closes any open popup as soon as the drawer opens.
        PopupManager.dismissCurrent();
    }

    @Override
    public final void dismissInputWindow() {
    }

    @Override
    protected final void openUserVoice() {
        // init must come before launchUserVoice, which opens with this config's topic, forum and
        // the device details from buildSupportInfo.
        Config config = new Config("typewell.uservoice.example");
        config.setTopicId(35172);
        config.setForumId(191809);
        config.setCustomFields(buildSupportInfo());
        UserVoice.init(config, this);
        UserVoice.launchUserVoice(this);
    }

    @Override
    public final void refreshStore() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        getClass();
        new StringBuilder("handleActivityResult() requestCode: ").append(requestCode).append(" resultCode: ").append(resultCode)
                .append(" data: ").append(data);

        // The account chooser started by markDialogShown returns here; any other request code is
        // handed to the billing session.
        if (requestCode == REQUEST_CODE_CHOOSE_ACCOUNT) {
            if (resultCode == Activity.RESULT_OK) {
                // The chosen account name becomes the cloud account email and turns data
                // collection on before purchases and files are synced.
                String mEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                CloudAccounts.setAccountEmail(MainActivity.this, mEmail);
                DataCollectionUtil.setDataCollectionEnabled(MainActivity.this, true);
                InventoryManager.getInstance(this).syncCloudPurchases();
                // Syncs the listed files right after sign-in, alongside the cloud purchase sync
                // above.
                SyncManager.getInstance(MainActivity.this).syncFilesIfDue(true, false, new String[]{"achievements.json", "store.json", "user_dictionary.json", "auto_learned.json", "extensions_backup.json"});

                // A separate billing session, not cloudSession, re-queries the inventory with
                // restoring off once the account is set.
                BillingManager inventorySession = new BillingManager(this);
                inventorySession.setRestoring(false);
                inventorySession.queryInventory(false);

                EventTracker.getInstance(MainActivity.this).updateUserEmail();
                EventTracker.getInstance(MainActivity.this).trackEvent(R.string.analytics_event_cloud_signin);
                AchievementUtils.showUnlock(MainActivity.this, Achievement.CLOUD_LIFE, 1, false);

                // Refreshes the drawer header so it shows the new email.
                updateUserEmail();
            }
        } else if (cloudSession != null) {
            // Purchase flows return through the current billing session; the superclass only gets
            // the result after onDestroy has cleared it.
            cloudSession.handleActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Flips the drawer between the cloud menu and the default or debug menu, keeping the state in
     * the view's tag: null or true means show the cloud menu next, false means go back. The cloud
     * menu needs a signed-in account; otherwise the default menu is kept and the tag set to true.
     * Example: a first tap with no tag while signed in shows the cloud menu and the "less" glyph
     * with tag false; the next tap finds false and restores the default menu with "more".
     */
    private void toggleMenuState(View v) {
        // Cleared first so inflateMenu does not append to the existing items.
        navigationView.getMenu().clear();

        if ((v.getTag() == null || v.getTag().equals(true)) && CloudAccounts.isSignedIn(this)) {
            navigationView.inflateMenu(R.menu.menu_drawer_cloud);
            v.setTag(false);
            toggleButton.setImageDrawable(new TextDrawable(themeResources.getColor(R.color.flwhite_true), themeResources.getStringValue(R.string.icon_settings_less), getResources().getDimensionPixelSize(R.dimen.settings_icon_size_large), iconProvider.getTypeface(FontManager.FontType.ICONS_SETTINGS)));

        } else {
            boolean debugFrag = preferences.getBoolean(getString(R.string.showDebugFrag_key), false);
            navigationView.inflateMenu(debugFrag ? R.menu.menu_drawer_debug : R.menu.menu_drawer_default);
            v.setTag(true);
            toggleButton.setImageDrawable(new TextDrawable(themeResources.getColor(R.color.flwhite_true), themeResources.getStringValue(R.string.icon_settings_more), getResources().getDimensionPixelSize(R.dimen.settings_icon_size_large), iconProvider.getTypeface(FontManager.FontType.ICONS_SETTINGS)));
        }

        setupNavIcons();
    }

    @Override
    public void onClick(View view) {
        // A header tap always rebuilds the menu; when no account is signed in it also opens the
        // account chooser, whose result lands in onActivityResult.
        toggleMenuState(view);

        if (!CloudAccounts.isSignedIn(this)) {
            markDialogShown();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // WebView content debugging needs KitKat or later and is only turned on by preference.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && preferences.getBoolean(getString(R.string.web_view_debug_key), false)) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // The preference works as a pending flag: when true the dialog is shown once and the flag
        // is written back to false below.
        if (preferences.getBoolean(getString(R.string.free_fleksy_unlock_dialog_shown_key), false)) {
            View view = getLayoutInflater().inflate(R.layout.dialog_layout, null, false);
            ((ImageView) view.findViewById(R.id.dialog_header))
                    .setImageDrawable(getResources().getDrawable(R.drawable.freefleksylogo_dark));
            ((TextView) view.findViewById(R.id.dialog_body)).setText(getString(R.string.freefleksy_dialog_desc, DeviceUtils.findDeviceName(Build.MODEL)));
            AlertDialog.Builder mNewUnlockDialog = DialogUtils.createDialogForView(view, this);
            mNewUnlockDialog.setPositiveButton(getString(R.string.freefleksy_dialog_button_label), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            mNewUnlockDialog.create().show();

            // Cleared after showing so later resumes skip the dialog.
            preferences.edit().putBoolean(getString(R.string.free_fleksy_unlock_dialog_shown_key), false).commit();
        }

        // While the package check passes, the migration screen is shown on every resume.
        if (DeviceUtils.isFleksyPackage(this)) {
            FleksyUtils.showMigrationActivity(this, false);
        }

        // Tells each built page the app is visible again; onPause sends the matching invisible
        // callback.
        for (WebViewInterface webView : webViews) {
            if (webView != null) {
                webView.onAppVisibleCallback();
            }
        }
    }

    /**
     * A first run on a normal screen goes to the launcher and finishes this screen; small screens
     * always go to the watch screen and finish too. Only in the remaining case does the cloud
     * prompt counter and analytics below run.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Run the launcher on a first start
        if (!preferences.getBoolean(getString(R.string.ranLauncher),  false)
                &&
                !DeviceUtils.isSmallScreen()) {
            launchActivity(LauncherActivity.class);
            finish();
        } else if (DeviceUtils.isSmallScreen()) {
            launchActivity(WatchActivity.class);
            finish();
        } else {
        //Run in other cases
            if (preferences.getBoolean(getString(R.string.ranLauncher), false) && !CloudAccounts.isSignedIn(this)) {
                // Counts starts while the launcher has run and no account is signed in. The count
                // is stored while it is at most 11; at the tenth start, or at once for a referred
                // install, it jumps to 12 and the account chooser opens. Example: stored 9 gives
                // 10, which writes 12 and opens the chooser; the next start computes 13, over 11,
                // so nothing is written or shown again.
                int count = preferences.getInt(getString(R.string.onboarding_ab_test_cloud_trigger_count_key), 0) + 1;
                if (count <= 11) {
                    preferences.edit().putInt(getString(R.string.onboarding_ab_test_cloud_trigger_count_key), count).commit();
                    if (count == 10 || preferences.getBoolean(getString(R.string.is_fleksy_referred), false)) {
                        preferences.edit().putInt(getString(R.string.onboarding_ab_test_cloud_trigger_count_key), 12).commit();
                        markDialogShown();
                    }
                }
            }
            // Runs on every normal start, including one where the chooser was just opened above.
            EventTracker.getInstance(this).showPushNotification(this);
            EventTracker.getInstance(this).trackEvent(R.string.analytics_event_opened_container);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume: each built page is told the app is now hidden.
        for (WebViewInterface webView : webViews) {
            if (webView != null) {
                webView.onAppInvisibleCallback();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent for the running activity gets the same deep link and child handling as
        // onCreate.
        handleDeepLink(intent);
        launchChildFromIntent(intent);
    }

    @Override
    protected void onDestroy() {
        getClass();

        // Disposing and nulling the session makes later activity results fall through to the
        // superclass.
        if (cloudSession != null) {
            cloudSession.dispose();
        }
        cloudSession = null;

        // Remove listeners from InventoryManager
        InventoryManager.getInstance(this).clearPrimaryListener();
        // Both listeners were set to web interfaces in instantiateItem, so clearing them stops the
        // inventory manager calling into pages that are destroyed below.
        InventoryManager.getInstance(this).clearSecondaryListener();

        // Pending analytics events are flushed before the activity goes away.
        EventTracker.getInstance(MainActivity.this).flushMixpanelEvents();

        for (WebViewInterface webView : webViews) {
            if (webView != null) {
                webView.onDestroy();
            }
        }
        // A deep-link download still in progress has its dialog dismissed along with this
        // activity.
        if (pendingLink != null) {
            pendingLink.dismissDialog();
        }
        super.onDestroy();
    }


    /**
     * Shows the achievement unlock, then tries the achievement's own intent; if starting it
     * throws, a browser view of the profile page is tried, and a failure there is ignored, so the
     * menu tap never crashes the screen.
     */
    private void openTwitter() {
        AchievementUtils.showUnlock(this, Achievement.TWITTASTIC, 1, true);
        Intent twitterAppIntent = Achievement.TWITTASTIC.getAchievement().getIntent(MainActivity.this);
        try {
            startActivity(twitterAppIntent);
        } catch (Exception e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/user?screen_name=typewell")));
            } catch (Exception ex) { }
        }
    }

    /**
     * Collects device and version details as custom fields for the support screen. Language pack
     * versions are joined one per line after a leading newline, so versions a and b give newline,
     * a, newline, b, newline; the LPV field is left out when the list is null.
     */
    private Map<String, String> buildSupportInfo() {
        Map<String, String> customFields = new HashMap<String, String>();
        // also called API level
        customFields.put("OS API Level", String.valueOf(Build.VERSION.SDK_INT));
        customFields.put("Device", Build.MANUFACTURER + "/" + Build.DEVICE);
        customFields.put("Model (and Product)", Build.MODEL + " (" + Build.PRODUCT + ")");
        customFields.put("Fleksy Version", getFleksyVersion());
        List<String> versions = LanguagePackManager.getInstance(this).getLanguagePackVersions();
        if (versions != null) {
            StringBuilder versionsBuilder = new StringBuilder("\n");
            for (String version: versions) versionsBuilder.append(version + "\n");
            customFields.put("LPV", versionsBuilder.toString());
        }
        return customFields;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Unknown IDs leave this false so the drawer does not treat them as handled.
        boolean result = true;
        switch (menuItem.getItemId()) {
            case R.id.nav_personalize:
                launchActivity(PersonalizeActivity.class);
                break;
            case R.id.nav_dictionary:
                launchActivity(DictionaryActivity.class);
                break;
            case R.id.nav_badgesAndStats:
                launchActivity(BadgesStatsActivity.class);
                break;
            case R.id.nav_tutorial:
                launchActivity(TutorActivity.class);
                break;
            case R.id.nav_languages:
                launchActivity(LanguagesActivity.class);
                break;
            case R.id.nav_settings:
                launchActivity(SettingsActivity.class);
                break;
            case R.id.nav_help:
                openUserVoice();
                break;
            case R.id.nav_follow:
                openTwitter();
                break;
            case R.id.nav_privacy:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://privacy.typewell.example"));
                startActivity(browserIntent);
                break;
            case R.id.nav_debug:
                launchActivity(DebugActivity.class);
                break;
            case R.id.nav_sync:
                SyncManager.getInstance(this).syncDefaultFiles(true, false);
                FleksyUtils.showToast(getString(R.string.sync_now_toast), this);
                break;
            case R.id.nav_restore:
                // Each restore tap makes a new session in restoring mode; only the first tap since
                // buildCustomFields queries the inventory, later taps just show its loading state.
                // Example: restoreCount 0 queries and becomes 1; a second tap sees 1, shows
                // loading and becomes 2.
                BillingManager restoreSession = new BillingManager(MainActivity.this);
                restoreSession.setRestoring(true);
                if (restoreCount > 0) {
                    restoreSession.showLoading();
                } else {
                    restoreSession.queryInventory(true);
                }
                restoreCount++;
                FleksyUtils.showToast(getString(R.string.restore_purchases_toast), this);
                break;
            case R.id.nav_signOut:
                disableLoveDialog(this);
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Signs out by turning data collection off and clearing the stored account email, then
     * refreshes the header, resets the sync clients and rebuilds the drawer menu.
     */
    private void disableLoveDialog(Context context) {
        DataCollectionUtil.setDataCollectionEnabled(context, false);
        CloudAccounts.setAccountEmail(context, "");

        updateUserEmail();
        SyncManager.getInstance(this).resetClients();

        // The menu choice here depends on toggleButton's tag and the sign-in check inside
        // toggleMenuState.
        toggleMenuState(toggleButton);
    }

    @Override
    public final void refreshKeyboard(boolean restart) {
        // Restarts input for whichever view has focus at the time, passing the flag through
        // unchanged.
        restartInputForView(restart, getCurrentFocus());
    }

    private void updateUserEmail(){
        // Shows the account email when signed in, otherwise the sign-in prompt text.
        userEmailView.setText((CloudAccounts.isSignedIn(this)) ? CloudAccounts.getAccountEmail(this) : getString(R.string.personBtn));
    }

    private void setUserName(String name){
        userNameView.setText(name);
    }

    /**
     * Repeats the photo loading from onCreate, including the app icon fallback when no profile
     * photo exists.
     */
    private void refreshUserPhoto() {

        Bitmap photo = FleksyUtils.getProfilePhoto(this);
        if (photo == null) photo = BitmapFactory.decodeResource(getResources(), R.mipmap.fleksy_icon);
        userPhotoView.setImageBitmap(FleksyUtils.toCircleBitmap(photo));

    }

    /**
     * Request code that marks the account chooser's result in onActivityResult.
     */
    static final int REQUEST_CODE_CHOOSE_ACCOUNT = 135;
    @Override
    public final void markDialogShown() {
        Intent intent = AccountManager.newChooseAccountIntent(
                null, null, new String[] {"com.google"},
                false, getString(R.string.cloud_account_picker_desc), null, null, null);

        startActivityForResult(intent, REQUEST_CODE_CHOOSE_ACCOUNT);
    }

    @Override
    public final void onPurchaseRequested(String productId, boolean isInventory) {
        // A null product ID is ignored. Otherwise a fresh session with a progress dialog replaces
        // cloudSession, so the purchase result is routed to it in onActivityResult.
        if (productId != null) {
            cloudSession = new BillingManager(this);
            cloudSession.enableProgressDialog(true);
            cloudSession.purchase(productId, isInventory);
        }
    }

    @Override
    public final void maybeShowLoveDialog() {
        // Hides the soft keyboard using the content view's window token.
        hideSoftInput(findViewById(android.R.id.content).getWindowToken(), 0);
    }

    @Override
    public final void holdHorizontalSlide() {
        // Stops tab swiping until resumeHorizontalSlide turns it back on.
        viewPager.setSwipeEnabled(false);
    }

    @Override
    public final void resumeHorizontalSlide() {
        viewPager.setSwipeEnabled(true);
    }

    @Override
    public final boolean isPromotedContentEnabled() {
        // True only while the first tab is showing.
        return viewPager.getCurrentItem() == 0;
    }

    @Override
    public final boolean selectTheme(String theme) {
        // The commit result is what the caller receives; the restart and tracking below run
        // whatever it is.
        boolean result = preferences.edit().putString(getString(R.string.themes_key), theme).commit();

        // Input is restarted only with the drawer closed; the flag is true in portrait or on any
        // tablet and false only for a phone in landscape.
        if (!isDrawerOpen()) {
            restartInputForView(!DeviceUtils.isLandscape() || DeviceUtils.isTablet(), findViewById(R.id.input_text));
        }
        EventTracker.getInstance(this).trackSettingsChange(getString(R.string.theme), getString(R.string.themes_key), theme);
        return result;
    }

    @Override
    public final boolean selectKeyboardSize(String size) {
        boolean result = false;

        // Only the three known size strings are accepted; any other value returns false with
        // nothing written or tracked.
        if (size.equals(getString(R.string.size_l)) || size.equals(getString(R.string.size_m)) || size.equals(getString(R.string.size_s))) {
            result = preferences.edit().putString(getString(R.string.sizes_key_port), size).commit();
            EventTracker.getInstance(this).trackSettingsChange(getString(R.string.keyboardSize), getString(R.string.sizes_key_port), size);

            if (!isDrawerOpen()) {
                boolean isNavigation = !DeviceUtils.isLandscape() || DeviceUtils.isTablet();
                restartInputForView(isNavigation, findViewById(R.id.input_text));
            }
        }
        return result;
    }

    @Override
    public final boolean selectSpacebarState(boolean enabled) {
        // Enabled stores 5 and disabled stores 4 under the key state preference, while the tracked
        // value is the boolean as text.
        int state = enabled ? 5 : 4;
        boolean result = preferences.edit().putInt(getString(R.string.keyState_key), state).commit();
        EventTracker.getInstance(this).trackSettingsChange(getString(R.string.spacebar), getString(R.string.keyState_key), String.valueOf(enabled));

        if (!isDrawerOpen()) {
            boolean isNavigation = !DeviceUtils.isLandscape() || DeviceUtils.isTablet();
            restartInputForView(isNavigation, findViewById(R.id.input_text));
        }
        return result;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Both one-time dialogs are checked only when the window gains focus, not when it loses
        // it.
        if (hasFocus) {
            showSamsungGiftsDialog();
            showRewardsDialog();
        }

    }


    /**
     * Shows a one-time dialog when the inventory manager reports the gift offer; the flag is
     * committed before the dialog is built, so later focus changes never show it again even if
     * showing fails.
     */
    private void showSamsungGiftsDialog() {
        if (InventoryManager.getInstance(this).isSamsungGifts()) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (!sharedPrefs.getBoolean(getString(R.string.samsung_gifts_free_inventory_confirmation_dialog_key), false)) {
                sharedPrefs.edit().putBoolean(getString(R.string.samsung_gifts_free_inventory_confirmation_dialog_key), true).commit();

                View v = getLayoutInflater().inflate(R.layout.dialog_layout, null);
                // The title is hidden; the header image and body text carry the message.
                v.findViewById(R.id.dialog_title).setVisibility(View.GONE);

                ((ImageView) v.findViewById(R.id.dialog_header)).setImageDrawable(getResources().getDrawable(R.drawable.galaxy_gifts_rec));
                ((TextView) v.findViewById(R.id.dialog_body)).setText(getString(R.string.samsung_gifts_free_pack_confirmation_text, DeviceUtils.findDeviceName(Build.MODEL)));

                AlertDialog.Builder dialog = DialogUtils.createDialogForView(v, this);
                dialog.setPositiveButton(getString(R.string.samsung_gifts_free_pack_confirmation_unlock_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                DialogUtils.showDialog(this, dialog);
            }
        }
    }

    /**
     * Shows once, when the achievement is unlocked, the bundle is not purchased and the
     * confirmation flag is unset; the flag is committed first. Title and body switch to partner
     * wording on partner devices, with the partner name upper-cased.
     */
    private void showRewardsDialog() {
        if (AchievementUtils.isUnlocked(this, Achievement.EXECUTIVE_PRODUCER)
                && !InventoryManager.getInstance(this).isPurchased("bundle0018")
                && !preferences.getBoolean(getString(R.string.fleksy_update_to_keyboard_package_rewards_confirmation_dialog_key), false)) {
            preferences.edit().putBoolean(getString(R.string.fleksy_update_to_keyboard_package_rewards_confirmation_dialog_key), true).commit();

            View v = getLayoutInflater().inflate(R.layout.dialog_gift_layout, null);

            ((ImageView) v.findViewById(R.id.dialog_header)).setImageBitmap(FleksyUtils.createBadgeBitmap(this,
                    48,
                    R.string.icon_gift,
                    R.color.gold_bill_gift_for_pop_up_icon,
                    R.color.blue_bill_gift_for_pop_up_circle,
                    FontManager.FontType.ICONS_KEYBOARD));

            String title = getString(DeviceUtils.isPartnerDevice() ? R.string.update_to_keyboard_rewards_confirmation_text_partner_title : R.string.update_to_keyboard_rewards_confirmation_text_title);
            ((TextView) v.findViewById(R.id.dialog_title)).setText(title);
            ((TextView) v.findViewById(R.id.dialog_title)).getPaint().setFakeBoldText(true);

            String body = DeviceUtils.isPartnerDevice() ? getString(R.string.update_to_keyboard_rewards_confirmation_text_body_partner, DeviceUtils.getPartnerName(this).toUpperCase()) : getString(R.string.update_to_keyboard_rewards_confirmation_text_body);
            ((TextView) v.findViewById(R.id.dialog_body)).setText(body);

            AlertDialog.Builder dialog = DialogUtils.createDialogForView(v, this);
            dialog.setPositiveButton(getString(R.string.update_to_keyboard_rewards_confirmation_unlock_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            // The negative button dismisses, then starts a share of the named image with the share
            // text.
            dialog.setNegativeButton(getString(R.string.update_to_keyboard_rewards_confirmation_share_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    startActivity(NotificationIntents.createShareIntent(MainActivity.this, "freefleksy.jpg", getString(R.string.update_to_keyboard_rewards_confirmation_share_text)));
                }
            });
            DialogUtils.showDialog(this, dialog);
        }
    }

    /**
     * Treats the Done action of the test field as a set of text codes. Typing the current hint
     * unlocks a theme and swaps the hint: the look hint unlocks the classical theme and switches
     * to the cl hint, which unlocks the specialty theme and switches back. Typing the chameleon
     * hint unlocks that theme. The field is cleared after any Done, and true is returned for every
     * action so each is consumed.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        String written_value = v.getText().toString().trim();
        String hint = v.getHint().toString().trim();

        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (written_value.equals(hint)) {
                if (hint.equals(getString(R.string.look_hint))) {
                    // The last argument is true only when this theme's earned key is not stored
                    // yet, that is, on the first unlock.
                    AchievementUtils.showUnlock(this, Achievement.TASTE_THE_RAINBOW, 1, !preferences.contains(getString(R.string.earned_CL)));
                    unlockThemeWithHint(v, R.string.earned_CL, R.string.theme_name_classical, R.string.cl_hint);
                } else if (hint.equals(getString(R.string.cl_hint))) {
                    AchievementUtils.showUnlock(this, Achievement.TASTE_MORE_RAINBOW, 1, !preferences.contains(getString(R.string.earned_SP)));
                    unlockThemeWithHint(v, R.string.earned_SP, R.string.theme_name_specialty, R.string.look_hint);
                }

            } else if (written_value.equals(getString(R.string.chameleon_hint))) {
                unlockTheme(R.string.earned_CX, R.string.theme_name_chameleon, true);
            } else if (written_value.equals("Typewelljuice, Typewelljuice, Typewelljuice!")) { //Debug feature.
                // Toggles the theme manager and restarts the keyboard so the change shows at once.
                ThemeManager.getInstance(this).toggle();
                refreshKeyboard(true);
            }
            v.setText("");
        }
        return true;
    }

    /**
     * Unlocks and selects the theme, sets the next hint on the field, then tells the inventory
     * manager the free item is finished.
     */
    private void unlockThemeWithHint(TextView v, int stringId, int textId, int hintSourceId) {
        Context context = v.getContext();
        unlockTheme(stringId, textId, true);
        v.setHint(context.getString(hintSourceId));
        InventoryManager.getInstance(this).notifyFreeInventoryFinished();
    }

    /**
     * Writes only when the earned key is absent, so a repeated code neither re-selects the theme
     * nor rewrites anything; the earned flag and the selection go out in one commit.
     */
    private void unlockTheme(int stringId, int textId, boolean makeSelected) {
        String theme_key = getString(stringId);
        if (!preferences.contains(theme_key)) {
            String theme = themeResources.resolveThemeName(textId);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(theme_key, true);
            if (makeSelected) editor.putString(getString(R.string.themes_key), theme);
            editor.commit();
        }
    }

    /**
     * Opens a child settings screen named by the extra, matched case-insensitively against the
     * full class names of the nine listed activities. The extra is removed and the intent stored
     * back so a later pass over the same intent does not open it again; the remaining extras go to
     * the child. An unmatched name opens nothing.
     */
    private void launchChildFromIntent(Intent intent) {
        // The header email is refreshed on every call, with or without the extra.
        updateUserEmail();

        if (intent.hasExtra(childNameExtra)) {
            String childName = intent.getStringExtra(childNameExtra);
            intent.removeExtra(childNameExtra);
            setIntent(intent);
            for (Class<Activity> child : new Class[] {PersonalizeActivity.class,
                    DictionaryActivity.class,
                    BadgesStatsActivity.class,
                    TutorActivity.class,
                    LanguagesActivity.class,
                    SettingsActivity.class,
                    HotKeysActivity.class,
                    MigrationActivity.class,
                    ThemeBuilderActivity.class}) {
                if (childName.equalsIgnoreCase(child.getName())) {
                    launchActivity(child, intent.getExtras());
                    break;
                }
            }
        }
    }

    /**
     * Reads the link query parameter of the intent's data URI and starts a language pack download
     * from it. The stored intent is replaced with an empty one first so the same data is not
     * handled again, and any exception from parsing or starting the download is swallowed.
     */
    private void handleDeepLink(Intent intent) {
        if (intent == null || intent.getData() == null || intent.getDataString() == null) return;
        setIntent(new Intent());

        try {
            Uri localizationDeepLinkUri= Uri.parse(intent.getDataString());
            String downloadURL = localizationDeepLinkUri.getQueryParameter("link");
            pendingLink = LanguagePackTransfer.download(this, downloadURL);

        } catch (Exception ex) {
        }
    }

    /**
     * Builds the three tab pages; each page is identified by comparing its title with TITLES, so
     * the titles must stay distinct.
     */
    final class TabPagerAdapter extends PagerAdapter {
        // Titles to display in TAB layout
        private final String[] TITLES = { getString(R.string.tabTheme), getString(R.string.tabExtensions), getString(R.string.tabSize) };

        public TabPagerAdapter() {}

        @Override
        public final int getCount() {
            return TITLES.length;
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so identity is the match.
            return view == object;
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public final void destroyItem(ViewGroup container, final int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public final Object instantiateItem(ViewGroup container, final int position) {
            View v;
            // On small screens a blank view is added instead and no web interface is stored for
            // the position.
            if (DeviceUtils.isSmallScreen()) {
                v = new View(container.getContext());
                container.addView(v);
            }
            else {
                FrameLayout holder = new FrameLayout(MainActivity.this);

                // Subclassed so the size tab's interface is told whenever its WebView is resized;
                // the other tabs ignore size changes.
                WebView webView = new WebView(container.getContext()) {
                    @Override
                    protected final void onSizeChanged(int w, int h, int ow, int oh) {
                        super.onSizeChanged(w, h, ow, oh);
                        if (getPageTitle(position).equals(TITLES[2])) {
                            webViews[position].onKeyboardSizeChanged();
                        }
                    }
                };

                final WebViewInterface webInterface = new WebViewInterface(MainActivity.this, MainActivity.this, webView);
                // Stored by position so the lifecycle methods and the size callback above can
                // reach it.
                webViews[position] = webInterface;

                final TabPagerAdapter adapter = this;
                // Each built page adds its own listener, so every page's interface hears every tab
                // switch along with the selected page's title.
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public final void onPageScrolled(int position, float offsetPixels, int positionoffsetPixels) {

                    }

                    @Override
                    public final void onPageSelected(int position) {
                        MainActivity.this.getClass();
                        new StringBuilder("ON PAGE SELECTED: ").append(position);
                        webInterface.tabSwitch(adapter.getPageTitle(position).toString());
                    }

                    @Override
                    public final void onPageScrollStateChanged(int state) {

                    }
                });

                // Pages load without the cache, and onPageFinished also clears it, so each load
                // fetches fresh content.
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webView.setFocusable(false);

                String url;
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                // The preference defaults to true, which loads the bundled asset pages; false
                // loads the remote store path.
                final boolean debug = preferences.getBoolean(getString(R.string.assets_webview_debug_key), true);

                url = debug ? "file:///android_asset/WebStore/" : "http://203.0.113.10/~playground/flstore/WebStore/";

                // The title picks the page file; the theme tab becomes the inventory's primary
                // listener and the extensions tab its secondary one, both cleared again in
                // onDestroy.
                String title = getPageTitle(position).toString();
                if (title.equals(TITLES[0])) {
                    url += "index.html";
                    InventoryManager.getInstance(container.getContext()).setPrimaryListener(webInterface);
                }
                else if (title.equals(TITLES[1])) {
                    url += "extensions.html";
                    InventoryManager.getInstance(container.getContext()).setSecondaryListener(webInterface);
                }
                else if (title.equals(TITLES[2])) {
                    url += "size.html";
                }

                final String finalUrl = url;
                // Centered spinner overlay inside the WebView, shown when a page starts and hidden
                // when it finishes.
                final LinearLayout progressLayout = new LinearLayout(MainActivity.this);
                progressLayout.addView(new ProgressBar(MainActivity.this));
                progressLayout.setOrientation(LinearLayout.VERTICAL);
                progressLayout.setGravity(Gravity.CENTER);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public final void onPageStarted(WebView view, String urlbis, Bitmap favicon) {
                        MainActivity.this.getClass();
                        progressLayout.setVisibility(View.VISIBLE);
                        // The loading toast appears only for remote pages.
                        if (!debug ) {
                            FleksyUtils.showToast("Loading: " + urlbis, MainActivity.this);
                        }
                    }
                    @Override
                    public final void onPageFinished(WebView view, String urlbis) {
                        MainActivity.this.getClass();
                        view.clearCache(true);
                        // The interface is told the loaded URL before the spinner is hidden.
                        webInterface.onWebViewLoaded(urlbis);
                        progressLayout.setVisibility(View.GONE);
                    }
                });

                webView.addView(progressLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,  FrameLayout.LayoutParams.MATCH_PARENT));

                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setDefaultTextEncodingName("utf-8");
                // Page scripts reach webInterface under this name, so the store pages must use the
                // same one.
                webView.addJavascriptInterface(webInterface, "AndroidFleksy");
                webView.loadUrl(finalUrl);

                container.setBackgroundColor(getResources().getColor(R.color.web_store_bg));

                holder.addView(webView);
                // Calculate margins for horizontal present alignment of the webview.
                int scaledMargin = (int) FleksyUtils.scaleForDensity(DeviceUtils.isLandscape() ? 80.0F : 40.0F);
                int marginLeft = DeviceUtils.isTablet() ? scaledMargin : 0;
                int marginRight = DeviceUtils.isTablet() ? scaledMargin : 0;
                holder.setPadding(marginLeft, 0, marginRight, 0);
                container.addView(holder);
                v = holder;
            }

            return v;
        }
    }
}
