/*
 * Collects keyboard usage analytics in a single process-wide instance and sends them to Mixpanel,
 * logging progress and exceptions to Crashlytics. Construction loads a set of super properties
 * kept in preferences and registers device, settings, purchase and language properties with
 * Mixpanel. It then sets up the people profile and, on the first launch only, queues a scan of
 * other keyboards and a language download. Every event passes through trackEventWithProperties,
 * which buffers events by name until flushDelayedEvents runs (posted 30 seconds after
 * construction) and afterwards sends each one at once with the stored super properties attached.
 * The Mixpanel instance doubles as the lock for the shared buffer, flag, view map and counters,
 * and each rich content view is opened by one call and closed by a later one that reports slots
 * and duration.
 */
package com.sylato.fleksy.utils.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.sylato.fleksy.api.FleksyAPI;
import com.sylato.fleksy.extensionbar.ActionTypes;
import com.sylato.fleksy.extensionbar.ActionTypes.ActionType;
import com.sylato.fleksy.extensionbar.SearchPanelSpacer;
import com.sylato.fleksy.extensionbar.ThemeManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.languages.LanguagePack;
import com.sylato.fleksy.settings.languages.LanguagePackManager;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.EventHub;
import com.sylato.fleksy.utils.FleksyUtils;
import com.sylato.fleksy.utils.InstallDate;
import com.sylato.fleksy.utils.Logger;
import com.sylato.fleksy.utils.MediaContent;
import com.sylato.fleksy.utils.UserStats;
import com.sylato.fleksy.utils.billing.InventoryManager;
import com.sylato.fleksy.utils.billing.ProductDetails;
import com.sylato.fleksy.utils.settings.ExtensionManager;
import com.sylato.fleksy.utils.unlock.Achievement;
import com.sylato.fleksy.utils.unlock.AchievementUtils;
import com.sylato.fleksy.cloud.sync.CloudAccounts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles all analytics events.
 */
public class EventTracker
{
  /**
   * Preferences key for the locally kept super properties, stored as one JSON string; the
   * constructor reads it back and persistSuperProperties rewrites it whole.
   */
  private static final String superPropertiesKey = "fl_super_properties";

  /**
   * Values written for yes/no properties such as the finished-tutorial flag and the session
   * spacebar and invisible flags.
   */
  private static String yesValue = "yes";
  private static String noValue = "no";

  /**
   * Set inside the constructor before set-up finishes, and otherwise only by getInstance under the
   * class lock.
   */
  private static EventTracker instance         = null;

  private static final String mixpanelToken    = "YOUR_MIXPANEL_TOKEN";
  private static final String pushSenderId     = "YOUR_GCM_SENDER_ID";

  /**
   * Besides sending events, its monitor is the lock taken around the delayed-event buffer, the
   * delay flag, the rich content views and each read-modify-write of the Mixpanel super
   * properties; monitors are reentrant, so nested track calls that take it again do not block.
   */
  private final MixpanelAPI    mixpanel;
  private FleksyAPI            fleksyApi;
  /**
   * Locally kept super properties attached to every sent event; separate from those registered
   * with Mixpanel and changed only through persistSuperProperties. Stays null if the stored JSON
   * fails to parse.
   */
  private JSONObject           superProperties;

  /**
   * Running totals per counted event name for incrementCounterAndCheck; held in memory only, so
   * they start from nothing in each process.
   */
  private Map<String, Integer> eventCounts;
  /**
   * Events held back while eventsDelayed is true, keyed by event name with one properties entry
   * (possibly null) per call; the names keep their first-insertion order for the replay.
   */
  private LinkedHashMap<String, List<JSONObject>> delayedEvents;

  /**
   * Starts true, so events tracked during construction, the first-run event included, are
   * buffered; flushDelayedEvents turns it off for the rest of the process.
   */
  private boolean eventsDelayed       = true;
  /**
   * Runs the timed flush on the main thread; flushDelayedEvents clears whatever it still has
   * pending.
   */
  private Handler delayHandler;

  private SharedPreferences prefs;

  private Map<Integer, String> buttonTypeNames;

  private boolean autoCorrectDisabled = false;

  /**
   * Open rich content views by view key; one per key, and a later open with another type replaces
   * the entry.
   */
  private HashMap<String, RichContentView> richContentViews = new HashMap<>();
  /**
   * Queries in the current search session, reset by startSearch and sent with each trackSearch
   * call.
   */
  private int searchQueryCount = 0;

  Context        context;

  /**
   * Loads the stored super properties, runs setUp2, then arms the 30 000 ms flush and migrates the
   * tutorial progress preference.
   */
  private EventTracker(Context context)
  {
    Crashlytics.log("FleksyEventTracker/(instantiation)");

    // The singleton keeps the application context, which lives as long as the process, rather than
    // the caller's context.
    this.context  = context.getApplicationContext();
    this.prefs    = PreferenceManager.getDefaultSharedPreferences(this.context);

    Crashlytics.log("FleksyEventTracker/(instantiation) - about to MixpanelAPI.getInstance...");
    this.mixpanel = MixpanelAPI.getInstance(this.context, mixpanelToken);
    Crashlytics.log("FleksyEventTracker/(instantiation) - ... got MixpanelAPI instance.");

    try
    {
      Crashlytics.log("FleksyEventTracker/(instantiation) - ... about to create fleksy super property JSON.");
      // The stored string defaults to an empty object, so a first launch starts with no local
      // super properties.
      this.superProperties = new JSONObject(this.prefs.getString(superPropertiesKey, "{}"));
      Crashlytics.log("FleksyEventTracker/(instantiation) - ... created fleksy super property JSON.");
    }
    catch (JSONException e) { logException(e); }

    Crashlytics.log("FleksyEventTracker/(instantiation) - ... built KeenClient, now creating fleksyAPI ...");
    this.fleksyApi   = new FleksyAPI();
    Crashlytics.log("FleksyEventTracker/(instantiation) - ... initialized Keen Client, creating eventsMap ...");
    this.eventCounts = new HashMap<>();
    Crashlytics.log("FleksyEventTracker/(instantiation) - ... created eventsMap, creating delayedEvents ...");
    this.delayedEvents  = new LinkedHashMap<>();

    Crashlytics.log("FleksyEventTracker/(instantiation) - ... created delayedEvents, entering set-up ...");
    // Published before the set-up, whose badge unlocks ask for the tracker again.
    instance = this;
    setUp2();

    Crashlytics.log("FleksyEventTracker/(instantiation) - ... setUp() done, creating eventDelayHandler ...");

    this.delayHandler = new Handler(this.context.getMainLooper());

    Crashlytics.log("FleksyEventTracker/(instantiation) - ... created eventDelayHandler ...");

    // Flushes the buffer 30 000 ms after construction on the main looper unless flushDelayedEvents
    // ran earlier and cancelled this callback.
    this.delayHandler.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        Crashlytics.log("FleksyEventTracker/(instantiation) - about to sendDelayedEvents ...");
        flushDelayedEvents();
        Crashlytics.log("FleksyEventTracker/(instantiation) - ... finished sendDelayedEvents.");
      }
    }, 30*1000);

    Crashlytics.log("FleksyEventTracker/(instantiation) - ... creating buttonTypeMap ...");

    Map<Integer, String> buttonTypeMap = new HashMap<>();
    buttonTypeMap.put(1, "letter");
    buttonTypeMap.put(26, "letter-button");
    buttonTypeMap.put(2, "shift");
    buttonTypeMap.put(3, "enter");
    buttonTypeMap.put(4, "spacer");
    buttonTypeMap.put(5, "spacebar");
    buttonTypeMap.put(6, "backspace");
    buttonTypeMap.put(7, "emoji");
    buttonTypeMap.put(8, "symbols");
    buttonTypeMap.put(9, "henkan_left");
    buttonTypeMap.put(10, "henkan_right");
    buttonTypeMap.put(11, "language");
    buttonTypeMap.put(13, "magic");
    buttonTypeMap.put(12, "letters");
    buttonTypeMap.put(14, "punctuation");
    buttonTypeMap.put(15, "numbers");
    buttonTypeMap.put(16, "next");
    buttonTypeMap.put(17, "previous");
    buttonTypeMap.put(20, "mic");
    buttonTypeMap.put(15, "numbers");
    buttonTypeMap.put(21, "numpad-symbols");
    buttonTypeMap.put(24, "language-left");
    buttonTypeMap.put(25, "language-right");

    Crashlytics.log("FleksyEventTracker/(instantiation) - ... createdbuttonTypeMap, doing tutor hack...");

    // Migrate the old integer tutorial progress to the float based key
    if (!this.prefs.contains(getString(R.string.tutor_progressV2_key)))
    {
      // The old integer is copied as a float when it is at most the final step, so 6 becomes 6.0;
      // an absent old value reads as -1 and is written as -1.0, the not-started step.
      int oldVal = this.prefs.getInt(getString(R.string.tutor_progress_key), -1);
      if (oldVal <= TutorialStep.finalStep) { this.prefs.edit().putFloat(getString(R.string.tutor_progressV2_key), (float) oldVal).commit(); }
    }

    Crashlytics.log("FleksyEventTracker/(instantiation) - ... leaving FleksyEventTracker ctor...");
  }

  /**
   * Creates the tracker on the first call with whatever context is given and returns the same
   * object afterwards; a call made during the constructor's set-up receives the partly built
   * tracker.
   */
  public static EventTracker getInstance(Context context)
  {
    synchronized(EventTracker.class)
    {
      if (instance == null) { instance = new EventTracker(context); }
      return instance;
    }
  }

  /**
   * Whole hours since the last stored active-user event, truncated by integer division (47.9 hours
   * gives 47); with nothing stored the start time is 0, which yields hundreds of thousands of
   * hours.
   */
  public int getHoursSinceActiveUser()
  {
    long milliseconds = (System.currentTimeMillis() - this.prefs.getLong(getString(R.string.analytics_last_active_user_event_key), 0));
    return (int) (milliseconds / (60 * 60 * 1000));
  }

  /**
   * Fires at most once per 24 hours: the timestamp is written first, the first-active date is
   * registered only if not yet set, and the pcs_since_last_au counter is set back to 0 after the
   * event.
   */
  public void trackActiveUser()
  {
    if (getHoursSinceActiveUser() >= 24)
    {
      this.prefs.edit().putLong(getString(R.string.analytics_last_active_user_event_key), System.currentTimeMillis()).commit();

      setSuperPropertyOnce(R.string.analytics_super_prop_first_active_user_date, FleksyUtils.formatDate("yyyy-MM-dd", System.currentTimeMillis()));

      trackEvent(R.string.analytics_event_active_user);

      try
      {
        resetPcsSinceLastActiveUser(R.string.analytics_super_prop_pcs_since_last_au);
      }
      catch (JSONException e) { logException(e); }
    }
  }

  /**
   * Push registration calls on the people API are made under the same lock as all other Mixpanel
   * access here.
   */
  public void setPushRegistrationId2(String registrationId)
  {
    synchronized(this.mixpanel)
    {
      this.mixpanel.getPeople().setPushRegistrationId(registrationId);
    }
  }

  public void clearPushRegistrationId2()
  {
    synchronized(this.mixpanel)
    {
      this.mixpanel.getPeople().clearPushRegistrationId();
    }
  }

  public void showPushNotification(Activity activity)
  {
    synchronized(this.mixpanel)
    {
      this.mixpanel.getPeople().showNotificationIfAvailable(activity);
    }
  }

  /**
   * Runs once from the constructor: builds the settings, theme, purchase, language and locale
   * super properties, handles the first-run branch and registers the properties. It then
   * identifies the people profile, copies all registered super properties onto it whatever the
   * sign-in state, and finishes with the account email.
   */
  private void setUp2()
  {
    Crashlytics.log("FleksyEventTracker/(setUp()) - ... ");
    long startTime = System.nanoTime();
    Crashlytics.log("FleksyEventTracker/(setUp()) - ... got Time, getting FLDate");
    InstallDate flInstallDate = InstallDate.getInstance(this.context);

    Crashlytics.log("FleksyEventTracker/(setUp()) - ... setMixpanelUserInfo, creating super properties ...");

    try
    {
      // Reads "no" until markTutorialFinished stores the yes value.
      String hasFinishedTutorial = this.prefs.getString(this.context.getString(R.string.finishedTutorial_key), "no");
      Crashlytics.log("FleksyEventTracker/(setUp()) - ... 1 ...");
      JSONObject superProps      = new JSONObject();
      Crashlytics.log("FleksyEventTracker/(setUp()) - ... 2 ...");
      superProps.put(getString(R.string.analytics_super_prop_finished_tutor), hasFinishedTutorial);
      Crashlytics.log("FleksyEventTracker/(setUp()) - ... 3 ...");
      superProps.put(getString(R.string.analytics_super_prop_keyboard_theme), ThemeManager.getInstance(this.context).getThemeEngine().getName());
      Crashlytics.log("FleksyEventTracker/(setUp()) - ... 4 ...");
      superProps.put(getString(R.string.analytics_super_prop_partner), DeviceUtils.getPartnerName(this.context));
      Crashlytics.log("FleksyEventTracker/(setUp()) - ... 5 ...");
      superProps.put(getString(R.string.analytics_super_prop_package), DeviceUtils.getPackageName2(this.context));
      Crashlytics.log("FleksyEventTracker/(setUp()) - ... 8 ...");
      superProps.put(getString(R.string.analytics_super_prop_tutor_progress), getTutorialProgressName());
      Crashlytics.log("FleksyEventTracker/(setUp()) - ... 9 ...");
      superProps.put(getString(R.string.analytics_super_prop_extensions), getExtensionsJson());
      Crashlytics.log("FleksyEventTracker/(setUp()) - ... 10 ...");
      superProps.put(getString(R.string.analytics_super_prop_purchases), getPurchasesJson());
      Crashlytics.log("FleksyEventTracker/(setUp()) - ... 11 ...");
      // Counts and booleans are stored as strings, e.g. three installed packs become "3".
      superProps.put(getString(R.string.analytics_people_prop_num_languages), String.valueOf(LanguagePackManager.getInstance(this.context).getInstalledCount()));
      Crashlytics.log("FleksyEventTracker/(setUp()) - ... 12 ...");
      superProps.put(getString(R.string.analytics_people_prop_legacy_btn_layout), String.valueOf(prefs.getBoolean(context.getString(R.string.legacy_layout_key), true)));
      Crashlytics.log("FleksyEventTracker/(setUp()) - ... 13 ...");
      superProps.put(getString(R.string.analytics_super_prop_purchases_total), String.valueOf(InventoryManager.getInstance(this.context).countPurchasedItems()));
      Crashlytics.log("FleksyEventTracker/(setUp()) - ... 14 ...");
      superProps.put(getString(R.string.analytics_super_prop_device_locale), java.util.Locale.getDefault().toString());
      Crashlytics.log("FleksyEventTracker/(setUp()) - ... 15 ...");
      superProps.put(getString(R.string.analytics_people_prop_languages), getLanguagesJson());
      Crashlytics.log("FleksyEventTracker/(setUp()) - ... 16 ...");
      // Set-once, so the install date recorded at the first launch is kept on later launches.
      setSuperPropertyOnce(R.string.analytics_people_prop_first_run_date, flInstallDate.getFormattedInstallDate());
      Crashlytics.log("FleksyEventTracker/(setUp()) - ... 17 ...");
      EventHub eventHub = EventHub.getInstance(this.context);
      Crashlytics.log("FleksyEventTracker/(setUp()) - ... 18 ...");
      eventHub.removeListener(this);
      Crashlytics.log("FleksyEventTracker/(setUp()) - ... 19 ...");

      Crashlytics.log("FleksyEventTracker/(setUp()) - ... 20 ...");
      // The flag is committed before the branch does its work, so if a later step throws, the
      // branch still does not run again on the next launch.
      if (!this.prefs.getBoolean(this.context.getString(R.string.firstRun_flag_key), false))
      {
        Crashlytics.log("FleksyEventTracker/(setUp()) - ... 21 ...");
        this.prefs.edit().putBoolean(this.context.getString(R.string.firstRun_flag_key), true).commit();
        Crashlytics.log("FleksyEventTracker/(setUp()) - ... 22 ...");
        // trackOtherKeyboards is posted instead of called, so it runs later as a separate message
        // on the main looper.
        new Handler(this.context.getMainLooper()).post(new SetupRunnable(this));
        eventHub.addListener(this);

        Crashlytics.log("FleksyEventTracker/(setUp()) - ... 25 ...");
        // Buffered, since eventsDelayed is still true; it goes out at the first flush with the
        // local super properties stored at that time.
        trackEvent(R.string.analytics_event_first_run);
        Crashlytics.log("FleksyEventTracker/(setUp()) - ... 26 ...");
        superProps.put(getString(R.string.analytics_event_first_run_date), FleksyUtils.formatDate("yyyy-MM-dd", System.currentTimeMillis()));
        Crashlytics.log("FleksyEventTracker/(setUp()) - ... 27 ...");

        // Java locale strings use underscores, so en_US becomes en-US before the download request.
        String deviceLocale = java.util.Locale.getDefault().toString().replace("_", "-");
        Crashlytics.log("FleksyEventTracker/(setUp()) - ... 28 ...");
        LanguagePackManager.getInstance(this.context).downloadForLocale(deviceLocale);
        Crashlytics.log("FleksyEventTracker/(setUp()) - ... 30 ...");
      }

      Crashlytics.log("FleksyEventTracker/(setUp()) - ... about to register super props ...");
      // Registered non-once, so these values overwrite those of earlier launches; they reach the
      // people profile here only when signed in, and through the copy further down.
      this.registerSuperProperties(superProps, false);
      Crashlytics.log("FleksyEventTracker/(setUp()) - ... registered super props ...");
    }
    catch (JSONException e) { logException(e); }

    Crashlytics.log("FleksyEventTracker/(setUp()) - ... setUp super props.... createPeopleProfile ...");
    // The people profile is keyed by Mixpanel's distinct id.
    this.mixpanel.getPeople().identify(this.mixpanel.getDistinctId());
    Crashlytics.log("FleksyEventTracker/(createPeopleProfile()) - ... initPushHandling ...");
    this.mixpanel.getPeople().initPushHandling(pushSenderId);
    Crashlytics.log("FleksyEventTracker/(createPeopleProfile()) - ... finished initPushHandling ...");

    Crashlytics.log("FleksyEventTracker/(createPeopleProfile()) - ... setting people property ...");
    String[] names = DeviceUtils.getProfileNameParts(this.context, "", "");
    Crashlytics.log("FleksyEventTracker/(createPeopleProfile()) - ... getUserName ...");
    String firstName  = names[0];
    Crashlytics.log("FleksyEventTracker/(createPeopleProfile()) - ... got first name ...");
    String lastName   = names[1];
    Crashlytics.log("FleksyEventTracker/(createPeopleProfile()) - ... checking first name ...");
    // Empty name parts are not sent; the crash report user name is set when at least one part
    // exists, so a first name alone is followed by a trailing space.
    if (!firstName.isEmpty())
    {
      Crashlytics.log("FleksyEventTracker/(createPeopleProfile()) - ... setting $first_name ...");
      this.mixpanel.getPeople().set("$first_name", firstName);
      Crashlytics.log("FleksyEventTracker/(createPeopleProfile()) - ... set $first_name");
    }
    Crashlytics.log("FleksyEventTracker/(createPeopleProfile()) - ... checking last name ...");
    if (!lastName.isEmpty())
    {
      Crashlytics.log("FleksyEventTracker/(createPeopleProfile()) - ... setting $last_name ...");
      this.mixpanel.getPeople().set("$last_name", lastName);
      Crashlytics.log("FleksyEventTracker/(createPeopleProfile()) - ... set $last_name");
    }
    if (!(firstName.isEmpty() && lastName.isEmpty()))
    {
      Crashlytics.log("FleksyEventTracker/(createPeopleProfile()) - ... core.setUserEmail(email)2 ...");
      Crashlytics.getInstance().core.setUserName(firstName + " " + lastName);
      Crashlytics.log("FleksyEventTracker/(createPeopleProfile()) - ... core.setUserEmail(email)3 ...");
    }

    Crashlytics.log("FleksyEventTracker/(createPeopleProfile()) - ... setting super props as people property");
    // Copies every registered super property onto the people profile, overwriting values already
    // there.
    this.setPeopleProperties(this.mixpanel.getSuperProperties(), false);
    Crashlytics.log("FleksyEventTracker/(createPeopleProfile()) - ... set people property");

    Crashlytics.log("FleksyEventTracker/(setUp()) - ... created people profile.... setMixpanelUserInfo ...");
    updateUserEmail();

    Crashlytics.log("FleksyEventTracker/(setUp()) - ... creating async task to get ipAddress ...");
    Logger.logElapsedSince(getClass(), startTime, "SetupTotal");
    Crashlytics.log("FleksyEventTracker/(setUp()) - ... leaving setUp() ...");
  }

  public void trackPurchases()
  {
    // Re-registers the full list of purchased item titles, replacing the previous array.
    registerSuperPropertyArray(getString(R.string.analytics_super_prop_purchases), getPurchasesJson());
  }

  /**
   * One entry per purchased item title in the order the inventory returns them; an empty array
   * when nothing is bought.
   */
  private JSONArray getPurchasesJson()
  {
    JSONArray array = new JSONArray();
    for (ProductDetails pd : InventoryManager.getInstance(this.context).getPurchasedItems())
    {
      array.put(pd.getTitle());
    }
    return array;
  }

  /**
   * One language code per installed pack; an empty array when none is installed.
   */
  private JSONArray getLanguagesJson()
  {
    JSONArray array = new JSONArray();
    for (LanguagePack lp : LanguagePackManager.getInstance(this.context).getInstalled())
    {
      array.put(lp.getLanguageCode());
    }
    return array;
  }

  /**
   * Registers the installed language codes under the languages property, copied to the people
   * profile while signed in.
   */
  public void trackLanguages()
  {
    JSONObject prop = new JSONObject();
    try
    {
      prop.put(getString(R.string.analytics_people_prop_languages), getLanguagesJson());
      registerSuperProperties(prop, false);
    }
    catch (JSONException e) { logException(e); }
  }

  /**
   * Sends the popup event on every 1000th call: the stored counter climbs from 1 to 999 over the
   * first 999 calls, then the 1000th call sees 999, tracks the event and resets it to 0.
   */
  public void trackKeyboardPopup()
  {
    final String key = this.context.getString(R.string.analytics_keyboard_pop_100_event_key);
    int counter      = this.prefs.getInt(key, 0);
    if (counter >= 999)
    {
      trackEvent(R.string.analytics_event_keyboard_popup);
      this.prefs.edit().putInt(key, 0).commit();
    }
    else
    {
      this.prefs.edit().putInt(key, ++counter).commit();
    }
  }

  /**
   * Flattens a JSON object into a map of strings, turning numbers and booleans into text through
   * getString and dropping the brand_id key.
   */
  private static Map<String, Object> jsonToMap(JSONObject json) throws JSONException
  {
    Map<String, Object> flat = new HashMap<>();
    for (Iterator<String> iter = json.keys(); iter.hasNext();)
    {
      String key = iter.next();

      if (!key.equals("brand_id")) flat.put(key, json.getString(key));
    }

    return flat;
  }

  /**
   * Resource id 0 maps to null; callers use 0 to mean no label, and the track helpers then leave
   * out that property, or the whole event when it is the name.
   */
  public final String getString(int resId)
  {
    return resId == 0 ? null : this.context.getString(resId);
  }

  /**
   * With no extensions the literal string "null" is put three times, so the property never goes
   * out as an empty array.
   */
  private JSONArray getExtensionsJson()
  {
    ExtensionManager em = ExtensionManager.getInstance(this.context);
    JSONArray extensions = new JSONArray(em.getExtensions(true, false, true));

    if (extensions.length() == 0)
    {
      extensions.put("null");
      extensions.put("null");
      extensions.put("null");
    }

    return extensions;
  }

  private JSONArray getLauncherShortcutsJson()
  {
    return new JSONArray(ExtensionManager.getInstance(this.context).getLauncherNames(this.context));
  }

  private static Map<Integer, String> createButtonTypeMap()
  {
    Map<Integer, String> buttonTypeMap = new HashMap<>();
    buttonTypeMap.put(1, "letter");
    buttonTypeMap.put(26, "letter-button");
    buttonTypeMap.put(2, "shift");
    buttonTypeMap.put(3, "enter");
    buttonTypeMap.put(4, "spacer");
    buttonTypeMap.put(5, "spacebar");
    buttonTypeMap.put(6, "backspace");
    buttonTypeMap.put(7, "emoji");
    buttonTypeMap.put(8, "symbols");
    buttonTypeMap.put(9, "henkan_left");
    buttonTypeMap.put(10, "henkan_right");
    buttonTypeMap.put(11, "language");
    buttonTypeMap.put(13, "magic");
    buttonTypeMap.put(12, "letters");
    buttonTypeMap.put(14, "punctuation");
    buttonTypeMap.put(15, "numbers");
    buttonTypeMap.put(16, "next");
    buttonTypeMap.put(17, "previous");
    buttonTypeMap.put(20, "mic");
    buttonTypeMap.put(15, "numbers");
    buttonTypeMap.put(21, "numpad-symbols");
    buttonTypeMap.put(24, "language-left");
    buttonTypeMap.put(25, "language-right");
    return buttonTypeMap;
  }

  /**
   * Registers a view under its key, replacing any view already there without closing it.
   */
  private void addRichContentView(ActionType viewType, String viewLabel, String key)
  {
    synchronized(this.mixpanel)
    {
      this.richContentViews.put(key, new RichContentView(viewType, viewLabel));
    }
  }

  /**
   * Adds clicked slots to the open view; an unknown key is reported to Crashlytics and otherwise
   * ignored.
   */
  public void incrementRichContentViewSlots(String key, int slotCount)
  {
    synchronized(this.mixpanel)
    {
      if (this.richContentViews.containsKey(key))
      {
        this.richContentViews.get(key).addSlots(slotCount);
      }
      else { logException(new Exception("incrementRichContentViewSlotCount RCV not found : " + key)); }
    }
  }

  /**
   * Removes the view first and then closes it, which tracks the leave event; an unknown key does
   * nothing.
   */
  public void closeRichContentView(String key)
  {
    synchronized(this.mixpanel)
    {
      if (this.richContentViews.containsKey(key))
      {
        this.richContentViews.remove(key).closeView();
      }
    }
  }

  /**
   * Starts a search session; trackSearch numbers the queries made in it.
   */
  public void startSearch()
  {
    this.searchQueryCount = 0;
  }

  /**
   * Each call counts as the next query of the session, so the third call after startSearch sends
   * "3"; the event is named by the same searched label that also serves as the count's property
   * name.
   */
  public void trackSearch(String searchTerm, String language, boolean typedAsHighlightSearch)
  {
    this.searchQueryCount++;
    String[] props  = { getString(R.string.analytics_event_prop_search_term), getString(R.string.analytics_super_prop_language), getString(R.string.analytics_event_prop_label_highlight), getString(R.string.analytics_event_prop_label_searched) };
    String[] values = { searchTerm, language, String.valueOf(typedAsHighlightSearch), String.valueOf(this.searchQueryCount) };
    trackEventWithArrays(getString(R.string.analytics_event_prop_label_searched), props, values);
  }

  /**
   * Sends two parallel arrays: readable names with the extension_key_ prefix dropped and
   * underscores turned into spaces (extension_key_foo_bar becomes "foo bar"), and the raw keys; a
   * null key becomes "null" only in the readable list.
   */
  public void trackActivatedExtensions(String[] extensionKeys)
  {
    String[] props            = {getString(R.string.analytics_event_prop_extensions), getString(R.string.analytics_event_prop_key)};

    List<String> extensions = new ArrayList<>();
    for (String key : extensionKeys)
    {
      if (key == null) key = "null";
      extensions.add(key.replace("extension_key_", "").replace("_", " "));
    }

    String[][] values         = {EventTracker.toArray(extensions), extensionKeys};

    trackEventWithNestedArrays(context.getString(R.string.analytics_event_activated_extension), props, values);
  }

  public static String[] toArray(List<String> list)
  {
    String[] ret = new String[list.size()];
    return list.toArray(ret);
  }

  /**
   * Registers the labels of other installed input methods as an array super property; the HashSet
   * merges equal labels, such as several input methods from one package, and leaves the array
   * order unspecified.
   */
  void trackOtherKeyboards()
  {
    // Collect the labels of all other installed input methods
    InputMethodManager imMan = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imMan != null)
    {
      Set<String> installedKeyboards = new HashSet<>();
      PackageManager packageManager  = this.context.getPackageManager();
      String        ourPackage       = DeviceUtils.getPackageName2(this.context);

      for (InputMethodInfo inputMethodInfo : imMan.getInputMethodList())
      {
        String packageName = inputMethodInfo.getPackageName();
        ApplicationInfo applicationInfo = null;
        // The app's own package is skipped so only other keyboards are listed; a package the
        // manager cannot resolve is dropped.
        if (packageName != null && !packageName.equals(ourPackage))
        {
          try {
            applicationInfo = packageManager.getApplicationInfo(packageName,0);
            CharSequence name = packageManager.getApplicationLabel(applicationInfo);
            String keyboard = name == null ? null : name.toString();
            if (!keyboard.isEmpty())
            {
              installedKeyboards.add(keyboard);
            }
          } catch (final PackageManager.NameNotFoundException e) { /* Discard if not found */ }
        }
      }

      JSONArray kbArray = new JSONArray();
      for (String keyboard : installedKeyboards) kbArray.put(keyboard);
      registerSuperPropertyArray(getString(R.string.analytics_super_prop_other_keyboards), kbArray);
    }
  }

  /**
   * Records the finish in three places: the event, the super property, and the preference that
   * setUp2 reads on later launches.
   */
  public void markTutorialFinished()
  {
    trackEvent(R.string.analytics_event_prop_finished_tutor);
    setSuperPropertyByResource(R.string.analytics_super_prop_finished_tutor, yesValue);
    this.prefs.edit().putString(this.context.getString(R.string.finishedTutorial_key), yesValue).commit();
  }

  /**
   * The properties are built on an AsyncTask background thread; the first-keyboard-pop check then
   * runs on the main thread, even when building failed, since JSON errors are caught inside.
   */
  public void trackSessionStart(final String currentProcessName, final String keyboardMode, final boolean staticSpacebar, final boolean isMini, final String phoneLanguage)
  {
    new AsyncTask<Void, Void, Void>()
    {
      @Override
      protected Void doInBackground(Void... params) { return sendSessionProperties(); }

      @Override
      protected void onPostExecute(Void aVoid) { checkFirstKeyboardPop(); }

      private Void sendSessionProperties()
      {
        try
        {
          long startTime = System.nanoTime();
          JSONObject properties = new JSONObject();
          // Reported inverted from the flag set by setAutoCorrectDisabled: disabled gives "no".
          properties.put(getString(R.string.analytics_super_prop_ac), autoCorrectDisabled ? "no" : "yes");
          properties.put(getString(R.string.analytics_super_prop_application), currentProcessName);
          properties.put(getString(R.string.analytics_super_prop_kb_size), keyboardMode);
          properties.put(getString(R.string.analytics_super_prop_spacebar), (staticSpacebar ? yesValue : noValue));
          properties.put(getString(R.string.analytics_super_prop_invisible), (isMini ? yesValue : noValue));
          properties.put(getString(R.string.analytics_super_prop_language), phoneLanguage);
          properties.put(getString(R.string.analytics_super_prop_days_since_install), String.valueOf(InstallDate.getInstance(context).getDaysSinceInstall()));
          properties.put(getString(R.string.analytics_super_prop_tutor_progress), getTutorialProgressName());
          properties.put(getString(R.string.analytics_super_prop_keyboard_theme), ThemeManager.getInstance(context).getThemeEngine().getName());
          properties.put(getString(R.string.analytics_super_prop_total_words_typed),     String.valueOf(UserStats.getInstance(context).getCount("numOfWT")));
          properties.put(getString(R.string.analytics_super_prop_total_swipe_up),        String.valueOf(UserStats.getInstance(context).getCount("numOfSU")));
          properties.put(getString(R.string.analytics_super_prop_total_swipe_down),      String.valueOf(UserStats.getInstance(context).getCount("numOfSD")));
          properties.put(getString(R.string.analytics_super_prop_total_swipe_left),      String.valueOf(UserStats.getInstance(context).getCount("numOfSL")));
          properties.put(getString(R.string.analytics_super_prop_total_swipe_right),     String.valueOf(UserStats.getInstance(context).getCount("numOfSR")));
          properties.put(getString(R.string.analytics_super_prop_extensions),            getExtensionsJson());
          properties.put(getString(R.string.analytics_super_prop_launcher_shorcuts),     getLauncherShortcutsJson());

          // Registered non-once, so each session overwrites the values of the previous one.
          registerSuperProperties(properties, false);

          Logger.logElapsedSince(getClass(), startTime, "Setting session super prop");
        }
        catch (JSONException e) { logException(e); }
        return null;
      }

      private void checkFirstKeyboardPop()
      {
        //indicate first keyboard pop
        if (!prefs.getBoolean(getString(R.string.analytics_first_keyboard_pop_key), false))
        {
          // The flag is set before tracking so the first-pop event is sent once per install.
          prefs.edit().putBoolean(getString(R.string.analytics_first_keyboard_pop_key), true).commit();
          trackEvent(R.string.analytics_event_first_run_keyboard);
        }
      }
    }.execute();
  }

  /**
   * Reported only while the total typed-word count is below 10; from the tenth word on nothing is
   * sent.
   */
  public void trackTappedSuggestion(int place)
  {
    if (UserStats.getInstance(context).getCount("numOfWT") < 10) trackEventWithIntProperty(R.string.analytics_event_tapped_suggestion, R.string.analytics_event_prop_tapped_suggestion, place);
  }

  /**
   * Reads the stored float step (default -1, not started) and returns its label; a user holding
   * the expert achievement who is below step 7 is first moved up to 7, which also tracks the
   * progress event. A stored value that is not one of the listed steps gives null.
   */
  public String getTutorialProgressName()
  {
    float tutorialProgress = this.prefs.getFloat(this.context.getString(R.string.tutor_progressV2_key), TutorialStep.notStarted);

    if (AchievementUtils.isUnlocked(this.context, Achievement.FLEKSY_EXPERT) && tutorialProgress < TutorialStep.beforeSwipeDownTwoFingers)
    {
      updateTutorialProgress(TutorialStep.beforeSwipeDownTwoFingers);
      tutorialProgress = TutorialStep.beforeSwipeDownTwoFingers;
    }

    return tutorialStepNames.get(tutorialProgress);
  }

  public void setAutoCorrectDisabled(boolean disabled) { this.autoCorrectDisabled = disabled; }

  /**
   * Sends the first-container event once per install, guarded by a preference flag written before
   * tracking.
   */
  private void trackFirstContainerOpen()
  {
    if (!this.prefs.getBoolean(getString(R.string.analytics_first_container_open_key), false))
    {
      this.prefs.edit().putBoolean(getString(R.string.analytics_first_container_open_key), true).commit();
      trackEvent(R.string.analytics_event_first_run_container);
    }
  }

  /**
   * Repeats the people-profile part of setUp2: identify, push set-up, name parts, and the copy of
   * all registered super properties.
   */
  private void updatePeopleProfile()
  {
    this.mixpanel.getPeople().identify(mixpanel.getDistinctId());
    Crashlytics.log("FleksyEventTracker/(createPeopleProfile()) - ... initPushHandling ...");
    this.mixpanel.getPeople().initPushHandling(pushSenderId);
    Crashlytics.log("FleksyEventTracker/(createPeopleProfile()) - ... finished initPushHandling ...");

    Crashlytics.log("FleksyEventTracker/(createPeopleProfile()) - ... setting people property ...");
    String[] names = DeviceUtils.getProfileNameParts(this.context, "", "");
    Crashlytics.log("FleksyEventTracker/(createPeopleProfile()) - ... getUserName ...");
    String firstName  = names[0];
    Crashlytics.log("FleksyEventTracker/(createPeopleProfile()) - ... got first name ...");
    String lastName   = names[1];
    Crashlytics.log("FleksyEventTracker/(createPeopleProfile()) - ... checking first name ...");
    if (!firstName.isEmpty())
    {
      Crashlytics.log("FleksyEventTracker/(createPeopleProfile()) - ... setting $first_name ...");
      this.mixpanel.getPeople().set("$first_name", firstName);
      Crashlytics.log("FleksyEventTracker/(createPeopleProfile()) - ... set $first_name");
    }
    Crashlytics.log("FleksyEventTracker/(createPeopleProfile()) - ... checking last name ...");
    if (!lastName.isEmpty())
    {
      Crashlytics.log("FleksyEventTracker/(createPeopleProfile()) - ... setting $last_name ...");
      this.mixpanel.getPeople().set("$last_name", lastName);
      Crashlytics.log("FleksyEventTracker/(createPeopleProfile()) - ... set $last_name");
    }
    if (!(firstName.isEmpty() && lastName.isEmpty()))
    {
      Crashlytics.log("FleksyEventTracker/(createPeopleProfile()) - ... core.setUserEmail(email)2 ...");
      Crashlytics.getInstance().core.setUserName(firstName + " " + lastName);
      Crashlytics.log("FleksyEventTracker/(createPeopleProfile()) - ... core.setUserEmail(email)3 ...");
    }

    Crashlytics.log("FleksyEventTracker/(createPeopleProfile()) - ... setting super props as people property");
    this.setPeopleProperties(this.mixpanel.getSuperProperties(), false);
    Crashlytics.log("FleksyEventTracker/(createPeopleProfile()) - ... set people property");
  }

  /**
   * Sets the account email on the people profile and in crash reports when one exists; an empty
   * email is skipped, and any exception, including one from a null email, is only logged.
   */
  public void updateUserEmail()
  {
    synchronized(this.mixpanel)
    {
      try
      {
        Crashlytics.log("FleksyEventTracker/(setMixpanelUserInfo()) - ... getting email ...");
        String email = CloudAccounts.getAccountEmail(this.context);
        Crashlytics.log("FleksyEventTracker/(setMixpanelUserInfo()) - ... got email ...");
        if (!email.isEmpty())
        {
          Crashlytics.log("FleksyEventTracker/(setMixpanelUserInfo()) - ... identified ...");
          this.mixpanel.getPeople().set("$email", email);
          Crashlytics.log("FleksyEventTracker/(setMixpanelUserInfo()) - ... set $email ...");
          Crashlytics.getInstance().core.setUserEmail(email);
          Crashlytics.log("FleksyEventTracker/(setMixpanelUserInfo()) - ... core.setUserEmail(email) ...");
        }
      }
      catch (Exception e) { logException(e); }
    }

    Crashlytics.log("FleksyEventTracker/(setMixpanelUserInfo()) - ... leaving setMixpanelUserInfo ...");
  }

  /**
   * Registers one string property; select picks set-once, which keeps any value already
   * registered.
   */
  public void setSuperProperty(final String property, final String value, boolean select)
  {
    synchronized(this.mixpanel)
    {
      JSONObject jObj = new JSONObject();
      try
      {
        jObj.put(property, value);
        registerSuperProperties(jObj, select);
      }
      catch (JSONException e) { logException(e); }
    }
  }

  /**
   * Merges the given keys into the local store, overwriting equal keys, then writes the whole
   * store back to preferences; these values travel with every event but are not registered with
   * Mixpanel.
   */
  public void persistSuperProperties(JSONObject properties)
  {
    synchronized(this.mixpanel)
    {
      try
      {
        for (Iterator<String> i = properties.keys(); i.hasNext();)
        {
          String key = i.next();
          this.superProperties.put(key, properties.get(key));
        }
        this.prefs.edit().putString(superPropertiesKey, this.superProperties.toString()).commit();
      }
      catch (JSONException e) { logException(e); }
    }
  }

  private void persistSuperProperty(String property, String value)
  {
    synchronized(this.mixpanel)
    {
      try
      {
        JSONObject props = new JSONObject();
        props.put(property, value);
        persistSuperProperties(props);
      }
      catch (JSONException e) { logException(e); }
    }
  }

  /**
   * With once set, Mixpanel keeps values it already has; the same properties reach the people
   * profile only while a cloud account is signed in.
   */
  public void registerSuperProperties(JSONObject properties, boolean once)
  {
    synchronized(this.mixpanel)
    {
      if (once) this.mixpanel.registerSuperPropertiesOnce(properties);
      else      this.mixpanel.registerSuperProperties(properties);
      if (CloudAccounts.isSignedIn(this.context)) this.setPeopleProperties(properties, once);
    }
  }

  /**
   * Wraps the array in a one-key object and registers it non-once, replacing the previous array.
   */
  public void registerSuperPropertyArray(String name, JSONArray array)
  {
    synchronized(this.mixpanel)
    {
      final JSONObject purchases = new JSONObject();
      try
      {
        purchases.put(name, array);
        registerSuperProperties(purchases, false);
      }
      catch (JSONException e) { logException(e); }
    }
  }

  public void setSuperPropertyByResource(int prop, String value)
  {
    setSuperProperty(getString(prop), value, false);
  }

  private void setSuperPropertyOnce(int prop, String value)
  {
    setSuperProperty(getString(prop), value, true);
  }

  private void setPeopleProperties(JSONObject properties, boolean once)
  {
    synchronized(this.mixpanel)
    {
      MixpanelAPI.People people = this.mixpanel.getPeople();
      if (once) people.setOnce(properties);
      else      people.set(properties);
    }
  }

  /**
   * Sets the pcs_since_last_au super property, named by that resource, back to 0; throws when an
   * existing value is not an Integer, and re-registers the whole super property object.
   */
  public void resetPcsSinceLastActiveUser(int prop) throws JSONException
  {
    String propName = getString(R.string.analytics_super_prop_pcs_since_last_au);
    synchronized(this.mixpanel)
    {
      JSONObject superProps = this.mixpanel.getSuperProperties();
      if (superProps.has(propName))
      {
        Object o = superProps.get(propName);
        if (!(o instanceof Integer))
          throw new JSONException("Value for: " + propName + " is not an Integer");
      }

      superProps.put(propName, 0);
      registerSuperProperties(superProps, false);
    }
  }

  /**
   * The same reset and Integer check for any property name.
   */
  private void resetSuperPropertyCounter(String property) throws JSONException
  {
    synchronized(this.mixpanel)
    {
      JSONObject superProps = this.mixpanel.getSuperProperties();
      if (superProps.has(property))
      {
        Object o = superProps.get(property);
        if (!(o instanceof Integer))
          throw new JSONException("Value for: " + property + " is not an Integer");
      }

      superProps.put(property, 0);
      registerSuperProperties(superProps, false);
    }
  }

  /**
   * Adds amount to the counter named by the resource and returns the new total; see
   * addToSuperPropertyCounter for zero and negative amounts.
   */
  public int incrementSuperPropertyCounter(int property, int amount) throws JSONException
  {
    return addToSuperPropertyCounter(getString(property), amount);
  }

  /**
   * A negative value throws; 0 returns 0 and leaves the counter alone. For a positive value an
   * absent property counts as 0, and a stored 2 plus 1 stores and returns 3. Registers straight
   * with Mixpanel, so nothing is copied to the people profile.
   */
  private int addToSuperPropertyCounter(String propertyName, int value) throws JSONException
  {
    synchronized(this.mixpanel)
    {
      if (value < 0)
        throw new JSONException("Value must be > 0. Got: " + value);
      if (value > 0)
      {
        JSONObject superProps = this.mixpanel.getSuperProperties();
        int current = 0;
        if (superProps.has(propertyName)) current = superProps.getInt(propertyName);
        superProps.put(propertyName, current + value);
        this.mixpanel.registerSuperProperties(superProps);
        return current + value;
      }
      else return 0;
    }
  }

  private void addToSuperPropertyDouble(String propName, double value) throws JSONException
  {
    synchronized(this.mixpanel)
    {
      JSONObject superProps = this.mixpanel.getSuperProperties();
      double current = 0;
      if (superProps.has(propName)) current = superProps.getInt(propName);
      superProps.put(propName, current + value);
      this.mixpanel.registerSuperProperties(superProps);
    }
  }

  /**
   * Sends a named event with no properties of its own; resource id 0 gives a null name, and then
   * nothing is sent.
   */
  public void trackEvent(int eventName)
  {
    trackEventWithArrays(getString(eventName), (String[])null, (String[])null);
  }

  /**
   * Null or empty names are ignored. While buffering, the call is queued; afterwards the event
   * goes out at once with the local super properties. Without event properties the stored object
   * itself is passed; with them a copy is made so the dotted keys never enter the store: stored
   * {a:1} and event {b:2} send {a:1, .b:2}.
   */
  public void trackEventWithProperties(String eventName, JSONObject eventProperties)
  {
    synchronized(this.mixpanel)
    {
      if (eventName != null && !eventName.isEmpty())
      {
        if (this.eventsDelayed)
        {
          if (!this.delayedEvents.containsKey(eventName))
          {
            this.delayedEvents.put(eventName, new ArrayList<JSONObject>());
          }
          // Equal names share one list, so the replay is grouped by name: A, B, A buffered replays
          // as A, A, B.
          this.delayedEvents.get(eventName).add(eventProperties);
        }
        else
        {
          JSONObject superProps = null;

          try
          {
            if (eventProperties == null)
            {
              superProps = this.superProperties;
            }
            else
            {
              // Copy the stored super properties and add the event's own ones, prefixed with "."
              superProps = new JSONObject(this.superProperties.toString());

              for (Iterator<String> i = eventProperties.keys(); i.hasNext();)
              {
                String key = i.next();
                superProps.put("." + key, eventProperties.get(key));
              }
            }
          }
          catch (JSONException e) { logException(e); }

          mixpanel.track(eventName, superProps);

          // When the show-events preference is on, each sent event name appears as a short toast.
          if (this.prefs.getBoolean(getString(R.string.show_mixpanel_events_key), false))
          {
            FleksyUtils.showToastWithDuration(eventName, this.context, Toast.LENGTH_SHORT);
          }
        }
      }
    }
  }

  /**
   * Sends everything buffered on the first call only; later calls find the flag off and do
   * nothing.
   */
  public void flushDelayedEvents()
  {
    synchronized(this.mixpanel)
    {
      if (this.eventsDelayed)
      {
        // Cleared before the replay so each replayed call goes straight to Mixpanel instead of
        // back into the buffer being iterated.
        this.eventsDelayed = false;

        for (Map.Entry<String, List<JSONObject>> entry : this.delayedEvents.entrySet())
        {
          String       key        = entry.getKey();
          List<JSONObject> value  = entry.getValue();

          for (JSONObject obj : value)
          {
            trackEventWithProperties(key, obj);
          }
        }

        this.delayedEvents.clear();

        // Cancels the timed flush when this ran early; the timer would find the flag off in any
        // case.
        this.delayHandler.removeCallbacksAndMessages(null);
      }
    }
  }

  /**
   * Like trackEvent, but takes the event name as a plain string.
   */
  public void trackNamedEvent(String eventName)
  {
    trackEventWithArrays(eventName, (String[])null, (String[])null);
  }

  /**
   * Groups repeated reports into milestone events: for "Emoji x5" the text from the first "x" on
   * is cut, counting runs under "Emoji", and a reached milestone of 10 sends "Emoji x10".
   */
  public void trackCountedEvent(String eventName, int eventCount, int milestoneAmount)
  {
    // Cut the name off at its first "x" (the milestone suffix)
    int index = eventName.indexOf("x");
    if (index != -1)
    {
      eventName = eventName.substring(0, index);
    }

    eventName = eventName.trim();

    boolean acceptedMilestone = this.incrementCounterAndCheck(eventName, eventCount, milestoneAmount);

    if (acceptedMilestone)
    {
      trackEventWithArrays(eventName + " x" +milestoneAmount, (String[])null, (String[])null);
    }
  }

  /**
   * The int value is resolved through getString as a string resource id, so it has to be one; 0
   * resolves to null and the event is sent without the property.
   */
  public void trackEventWithIntProperty(int eventName, int eventPropName, int eventPropValue)
  {
    trackEventWithStringProperty(eventName, eventPropName, getString(eventPropValue));
  }

  /**
   * Falls back to the bare event when the property-name resource is 0 or the value is null.
   */
  public void trackEventWithStringProperty(int eventName, int eventPropName, String eventPropValue)
  {
    String eventNameString  = getString(eventName);
    String propName         = getString(eventPropName);

    if (propName == null || eventPropValue == null) trackEventWithArrays(eventNameString, (String[])null, (String[])null);
    else trackEventWithArrays(eventNameString, new String[]{propName}, new String[]{eventPropValue});
  }

  /**
   * The same fallback as trackEventWithStringProperty, for a name and property already resolved.
   */
  private void trackEventWithValues(String eventNameString, String propName, String eventPropValue)
  {
    if (propName == null || eventPropValue == null) trackEventWithArrays(eventNameString, (String[])null, (String[])null);
    else trackEventWithArrays(eventNameString, new String[] { propName }, new String[] { eventPropValue });
  }

  /**
   * The first array holds property names and the second their values. Properties are built only
   * when both arrays are non-null and equally long, and pairs with a null name or value are
   * skipped, so names {"a", null} with values {"1", "2"} give {a:"1"}; otherwise the event carries
   * no properties of its own.
   */
  public void trackEventWithArrays(String eventName, String[] intValues, String[] stringValues)
  {
    synchronized(this.mixpanel)
    {
      JSONObject eventProperties = null;
      try
      {
        if ((intValues != null) && (stringValues != null) && (intValues.length == stringValues.length))
        {
          eventProperties = new JSONObject();
          for (int i = 0; i < intValues.length; i++)
          {
            if ((intValues[i] != null) && (stringValues[i] != null))
            {
              eventProperties.put(intValues[i], stringValues[i]);
            }
          }
        }
      }
      catch (JSONException e) { logException(e); }
      trackEventWithProperties(eventName, eventProperties);
    }
  }

  /**
   * Reads exactly two names and two value arrays, each value array becoming a JSON array under its
   * name; fewer than two of either throws an index error that the JSON catch does not handle.
   */
  @Deprecated
  private void trackEventWithNestedArrays(String eventName, String[] firstArray, String[][] nestedArray)
  {
    synchronized(this.mixpanel)
    {
      JSONObject eventProperties = null;
      try
      {
        eventProperties = new JSONObject();

        for (int i = 0; i < 2; i++)
        {
          String[] array = nestedArray[i];

          String  key       = firstArray[i];
          JSONArray jArray  = new JSONArray();

          for (String val : array)
          {
            jArray.put(val);
          }

          eventProperties.put(key, jArray);
        }

      }
      catch (JSONException e) { logException(e); }

      trackEventWithProperties(eventName, eventProperties);
    }
  }

  /**
   * The selected state is sent as "true" or "false".
   */
  public void trackAutoCorrectToggle(boolean selected)
  {
    trackEventWithStringProperty(R.string.analytics_event_ac_toggle, R.string.analytics_event_prop_selected, String.valueOf(selected));
  }

  /**
   * The category argument itself becomes the second property name: action "on", category "sound"
   * and label "off" give {setting:"on", sound:"off"}; a null category drops that pair.
   */
  public void trackSettingsChange(String action, String category, String label)
  {
    String[] props       = {getString(R.string.analytics_event_prop_setting), category};
    String[] values      = {action, label};
    String eventName     = getString(R.string.analytics_event_settings_change);
    trackEventWithArrays(eventName, props, values);
  }

  /**
   * A second open with the same key and type is reported and ignored; another type under the same
   * key replaces the entry.
   */
  public void openRichContentView(String viewKey, ActionType viewType, String searchTerm, boolean typedAsHighlightSearch)
  {
    if (this.richContentViews.containsKey(viewKey) &&
        this.richContentViews.get(viewKey).viewType.equals(viewType))
    {
      logException(new Exception("Already opened RCV " + viewKey + " " + viewType.toString()));
    }
    else
    {
      // Three slots for view label, searched term and highlight term; unset slots stay null and
      // trackEventWithArrays skips them, so a search term fills exactly one of the last two.
      String[] props  = new String[3];
      String[] values = new String[3];
      props[0]  = getString(R.string.analytics_event_prop_label_view);

      int viewLabel;
      // The key is matched against class simple names; a view type with no case, or any other key,
      // gives label 0, which getString turns into null so the view property is dropped.
      if (viewKey.equals(ActionTypes.class.getSimpleName()))
      {
        switch (viewType)
        {
          case HIGHLIGHTS:
            viewLabel = R.string.analytics_event_prop_label_highlight;
            break;
          case STICKERS:
            viewLabel = R.string.analytics_event_prop_label_imoji;
            break;
          case GIF:
            viewLabel = R.string.analytics_event_prop_label_gif;
            break;
          default:
            viewLabel = 0;
            break;
        }
      }
      else if (viewKey.equals(SearchPanelSpacer.class.getSimpleName()))
      {
        viewLabel = R.string.analytics_event_prop_label_search_preview;
      }
      else
      {
        viewLabel = 0;
      }
      values[0] = getString(viewLabel);

      if (searchTerm != null && !searchTerm.isEmpty())
      {
        if (typedAsHighlightSearch)
        {
          props[2]  = getString(R.string.analytics_event_prop_label_highlight);
          // A highlight search for cats is sent as "#cats".
          values[2] = "#" + searchTerm;
        }
        else
        {
          props[1]  = getString(R.string.analytics_event_prop_label_searched);
          values[1] = searchTerm;
        }
      }

      // The stored view keeps this resolved label, possibly null, for its leave event on close.
      String eventName = getString(viewLabel);
      synchronized (this.mixpanel)
      {
        this.richContentViews.put(viewKey, new RichContentView(viewType, eventName));
      }

      eventName = getString(R.string.analytics_event_rich_content_view);
      trackEventWithArrays(eventName, props, values);
    }
  }

  /**
   * Sends the view, the tapped word with a "#" prefix and the urx flag; the first tap is detected
   * by the highlight-taps counter reaching exactly 1 after the increment.
   */
  public void trackHighlightTap(int rcvIndex, String tappedWord, boolean highlightAsUrx)
  {
    String[] props  = new String[3];
    String[] values = new String[3];

    props[0]  = getString(R.string.analytics_event_prop_label_view);
    values[0] = getString(R.string.analytics_event_prop_label_highlight);

    props[1] = getString(R.string.analytics_event_prop_label_highlight);
    values[1] = "#" + tappedWord;

    props[2] = getString(R.string.analytics_event_prop_urx);
    values[2] = String.valueOf(highlightAsUrx);

    String eventName = getString(R.string.analytics_event_highlight_tap);
    trackEventWithArrays(eventName, props, values);

    int counter = 0;
    try
    {
      counter = incrementSuperPropertyCounter(R.string.analytics_super_prop_highlight_taps, 1);
    }
    catch (JSONException e) { logException(e); }

    if (counter == 1)
    {
      trackEvent(R.string.analytics_event_first_highlight_tap);
    }
  }

  /**
   * The same first-tap check as the end of trackHighlightTap, without the tap event itself.
   */
  private void trackFirstHighlightTap()
  {
    int counter = 0;
    try
    {
      counter = incrementSuperPropertyCounter(R.string.analytics_super_prop_highlight_taps, 1);
    }
    catch (JSONException e) { logException(e); }

    if (counter == 1) trackEvent(R.string.analytics_event_first_highlight_tap);
  }

  /**
   * keyword is required and a missing one throws to the caller; a missing category is sent as "not
   * set".
   */
  public void trackUrxHighlight(JSONObject grap) throws JSONException
  {
    String keyword  = grap.getString("keyword");
    String category = (grap.has("category") ? grap.getString("category") : "not set");

    String[] props  = { getString(R.string.analytics_event_prop_urx_category), getString(R.string.analytics_event_prop_urx_highlight) };
    String[] values = { category, keyword };

    EventTracker.getInstance(this.context).trackEventWithArrays(getString(R.string.analytics_event_urx_highlight), props, values);
  }

  /**
   * Copies the list so later changes by the caller do not reach the background loop, then tracks
   * each item on an AsyncTask thread; the method's lock covers only the copy and the task start.
   */
  public synchronized void trackPromotedContentList(List<MediaContent> items)
  {
    final List<MediaContent> copy = new ArrayList<>(items);

    new AsyncTask<Void, Void, Void>()
    {
      @Override
      protected Void doInBackground(Void... params)
      {
        for (MediaContent item : copy)
        {
          trackPromotedContent(item);
        }
        return null;
      }
    }.execute();
  }

  /**
   * Each tag bumps its per-campaign counter while the properties are built; if a bump throws, the
   * remaining properties are skipped but the event is still sent with those already set.
   */
  public synchronized void trackPromotedContent(MediaContent item)
  {
    JSONObject props = new JSONObject();
    try
    {
      if (item.tags != null)
      {
        props.put(this.context.getString(R.string.analytics_event_prop_campaign), new JSONArray(Arrays.asList(item.tags)));
        for (String tag : item.tags)
        {
          trackPromotedContentView(tag);
        }
      }
      props.put(getString(R.string.analytics_event_prop_type), item.getFormatLabel(this.context));
      props.put(getString(R.string.analytics_event_prop_asset), item.caption);
      props.put(getString(R.string.analytics_event_prop_label_view), item.title);
    }
    catch (JSONException e) { EventTracker.logException(e); }
    this.trackEventWithProperties(getString(R.string.analytics_event_viewed_promoted_content), props);
  }

  public void trackPromotedContentView(String campaign) throws JSONException
  {
    // The counter name is the resource formatted with the campaign as its argument, giving each
    // campaign a counter of its own.
    String property = this.context.getString(R.string.analytics_super_prop_promoted_content_views, campaign);
    this.addToSuperPropertyCounter(property, 1);
  }

  /**
   * Passes a small JSON description of a highlight selection to fleksyApi.processEventData; a JSON
   * error, or an UnsatisfiedLinkError thrown when a native method cannot be linked, is logged
   * instead of propagating.
   */
  public void sendNativeHighlightEvent(String highlight, String typedWord, boolean isURX)
  {
    try
    {
      JSONObject event = new JSONObject();
      event.put("action", "HS");
      event.put("extensionText", highlight);
      event.put("textFieldText", typedWord);
      event.put("isHighlight", isURX);

      fleksyApi.processEventData(event.toString());
    }
    catch (JSONException e) { logException(e); }
    catch (UnsatisfiedLinkError e) { logException(e); }
  }

  /**
   * Drops the exception silently when no Crashlytics instance exists yet.
   */
  public static void logException(Throwable e)
  {
    Crashlytics crashlytics = Crashlytics.getInstance();
    if (crashlytics != null) crashlytics.core.logException(e);
  }

  /**
   * Moves progress only forward and never on compact screens; the event name is the progress
   * prefix plus the step label, so 3.0 appends "3 - Before Swipe Right for Period". The event is
   * tracked before the new value is stored.
   */
  public void updateTutorialProgress(float progress)
  {
    if (!DeviceUtils.isCompactScreen() && progress > this.prefs.getFloat(this.context.getString(R.string.tutor_progressV2_key), TutorialStep.notStarted))
    {
      trackNamedEvent(this.context.getString(R.string.analytics_event_tutor_progress) + tutorialStepNames.get(progress));
      this.prefs.edit().putFloat(this.context.getString(R.string.tutor_progressV2_key), progress).commit();

      String progressLabel = tutorialStepNames.get(progress);
    }
  }

  public float getTutorialProgress()
  {
    return this.prefs.getFloat(getString(R.string.tutor_progressV2_key), TutorialStep.notStarted);
  }

  /**
   * The first call for a name only stores its amount, even when that already reaches the
   * milestone. Later calls add to the total: with milestone 10, amounts 4, 4, 4 store 4, then 8,
   * then reach 12, which accepts the milestone and stores 4.
   */
  private boolean incrementCounterAndCheck(String eventPropertyName, int counterAmount, int milestoneIncrement)
  {
    boolean acceptedMilestone = false;

    if (eventCounts.containsKey(eventPropertyName))
    {
      int total = counterAmount + eventCounts.get(eventPropertyName);
      if (total >= milestoneIncrement)
      {
        // The counter starts again from this call's amount
        acceptedMilestone = true;
      }
      else
      {
        counterAmount = total;
      }

      eventCounts.put(eventPropertyName, counterAmount);
    }
    else
    {
      eventCounts.put(eventPropertyName, counterAmount);
    }

    return acceptedMilestone;
  }

  /**
   * Asks Mixpanel to send its own queued events now; this is separate from the local delay buffer.
   */
  public void flushMixpanelEvents()
  {
    synchronized(this.mixpanel)
    {
      Crashlytics.log("FleksyEventTracker/flushMixpanelEvents - about to flush events");
      this.mixpanel.flush();
      Crashlytics.log("FleksyEventTracker/flushMixpanelEvents - ... flushed events");
    }
  }

  /**
   * Labels of the tutorial steps keyed by their float values; a lookup matches only the exact
   * float, so 6.1f finds only the beforeShowExtension entry.
   */
  public static final Map<Float, String> tutorialStepNames;
  static
  {
    Map<Float, String> tmpMap = new HashMap<>();
    tmpMap.put(TutorialStep.notStarted,              "-1 - Not Started");
    tmpMap.put(TutorialStep.openedTutorial,          "0 - Opened Tutorial");
    tmpMap.put(TutorialStep.beforeSwipeRight,        "1 - Before Swipe Right");
    tmpMap.put(TutorialStep.beforeSwipeDown,         "2 - Before Swipe Down");
    tmpMap.put(TutorialStep.beforePeriod,            "3 - Before Swipe Right for Period");
    tmpMap.put(TutorialStep.beforeClearText,         "4 - Before Swipe Left to Clear Text");
    tmpMap.put(TutorialStep.beforeCancelAc,          "5 - Before Swipe Up to Cancel AC");
    tmpMap.put(TutorialStep.beforeSaveWord,          "6 - Before Swipe Up to Save Word");
    tmpMap.put(TutorialStep.beforeShowExtension,     "6.1 - Before Swipe Up to Show Extension");
    tmpMap.put(TutorialStep.beforeSwipeDownTwoFingers, "7 - Before Swipe Down with 2 fingers");
    tmpMap.put(TutorialStep.beforeSwipeUpTwoFingers,   "8 - Before Swipe Up with 2 fingers");
    tmpMap.put(TutorialStep.finalStep,               "9 - Final Step: Complete Tutorial");
    tutorialStepNames = Collections.unmodifiableMap(tmpMap);
  }

  /**
   * Tutorial progress values in order; 6.1 lies between 6 and 7, so forward-only updates treat it
   * as the step after beforeSaveWord.
   */
  public final class TutorialStep
  {
    private static final float notStarted        = -1.0f;
    private static final float openedTutorial    = 0.0f;
    private static final float beforeSwipeRight  = 1.0f;
    private static final float beforeSwipeDown   = 2.0f;
    private static final float beforePeriod      = 3.0f;
    private static final float beforeClearText   = 4.0f;
    private static final float beforeCancelAc    = 5.0f;
    private static final float beforeSaveWord    = 6.0f;
    private static final float beforeShowExtension = 6.1f;
    private static final float beforeSwipeDownTwoFingers = 7.0f;
    private static final float beforeSwipeUpTwoFingers = 8.0f;
    private static final float finalStep         = 9.0f;

    private TutorialStep() {}
  }

  public static final class KeyboardStyles
  {
    private static String miniType      = "mini";
    private static String invisibleType = "invisible";
    private static String tutorialType  = "tutorial";
    private static String spacebarType  = "spacebar";
  }

  /**
   * One open rich content view: it counts clicked slots from open to close and reports them with
   * the time it was open when closed.
   */
  private final class RichContentView
  {
    private EventTracker owner  = EventTracker.this;
    private long startTime      = 0;
    private String viewLabel;
    private ActionType viewType;
    private boolean opened      = false;
    private int slotCount       = 0;

    public RichContentView(ActionType type, String label)
    {
      this.viewLabel  = label;
      this.viewType   = type;
      this.startTime  = System.currentTimeMillis();
      this.slotCount  = 0;
      this.opened     = true;
    }

    /**
     * Ignored after close, when startTime is 0, and for counts of zero or less.
     */
    public synchronized void addSlots(int slotsClicked)
    {
      if (this.startTime != 0 && slotsClicked > 0)
        this.slotCount += slotsClicked;
    }

    /**
     * A close without a prior open is reported, yet the leave event is still sent; the fields are
     * reset afterwards even when tracking failed.
     */
    public synchronized void closeView()
    {
      if (!this.opened)
        EventTracker.logException(new Exception("Was able to close rich content view without opening it"));

      JSONObject props  = new JSONObject();

      try
      {
        // The slot total is added to the promoted-content slots counter; zero slots leave that
        // counter unchanged.
        this.owner.incrementSuperPropertyCounter(R.string.analytics_super_prop_promoted_content_slots, this.slotCount);

        // Seconds, rounded to two decimals
        double duration = Math.round((System.currentTimeMillis() - this.startTime) / 1000f * 100.0) / 100.00d;

        // For a view open 12 345 ms, 12.345 s times 100 rounds to 1235, giving a duration of
        // 12.35.
        props.put(this.owner.getString(R.string.analytics_event_prop_label_view), this.viewLabel);
        props.put(this.owner.getString(R.string.analytics_event_prop_label_slots), this.slotCount);
        props.put(this.owner.getString(R.string.analytics_event_prop_label_duration), duration);

        this.owner.trackEventWithProperties(this.owner.getString(R.string.analytics_event_left_rich_content_view), props);
      }
      catch (JSONException e) { EventTracker.logException(e); }

      // Reset so further addSlots calls are ignored and a repeated close is reported.
      this.startTime    = 0;
      this.viewLabel    = null;
      this.slotCount    = 0;
      this.opened       = false;
    }
  }

  public interface Labeled
  {
    String getLabel();
  }
}
