/*
 * Records keyboard usage and purchases through the tracker field and reports exceptions to
 * Crashlytics. All state is static and shared, and initialize must run first: it stores the
 * context and preferences, sets up the tracker, and once per unset flag reports which known
 * keyboards are installed. Most logging methods pass through sendEvent, which renames "Keyboard"
 * events by the current mode and adds a days-since-install bucket. Typing sessions and app names
 * go through incrementCounter, so only every tenth call is sent.
 */
package com.sylato.fleksy.keyboard;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.ai;
import com.google.analytics.tracking.android.aj;
import com.google.analytics.tracking.android.ak;
import com.google.analytics.tracking.android.aq;
import com.google.analytics.tracking.android.ay;
import com.google.analytics.tracking.android.p;
import com.sylato.fleksy.extensionbar.TutorCandyPresenter;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.TrialManager;
import com.sylato.fleksy.utils.billing.Purchase;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public final class EventTracker {
	private static ak analytics;

	private static ay tracker;
	/**
	 * Set by initialize; the log methods that check it drop events sent before that.
	 */
	private static boolean started = false;

	private static String TAG = "FleksyEventTracker";

	/**
	 * Per-key call counts for incrementCounter; stored values stay between 0 and 9 and restart
	 * with each process.
	 */
	private static HashMap<String, Integer> counters = new HashMap<String, Integer>();

	/**
	 * Only read in sendEvent, as the last fallback for "Keyboard" events.
	 */
	private static boolean autocorrectOff = false;
	private static SharedPreferences prefs;

	private static Context appContext;

	public static void initialize(Context applicationContext, Application application)
	{
		appContext = applicationContext;

		Crashlytics.start(applicationContext);

		// Only fetched while analytics is null, so later initialize calls keep the same tracker;
		// if the fetch yields null, tracker stays null and sendEvent and sendScreenView send
		// nothing.
		if (analytics == null) {
			analytics = ak.a(application);

			if (analytics != null) {
				tracker = analytics.a("UA-XXXXXXXX-X");
				tracker.a("&sc", "start");
			}
		}

		started = true;

		prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		boolean reportedKB = prefs.getBoolean(application.getString(R.string.reportedKB_key), false);
		// The input method scan runs only while the reportedKB flag is unset, and the flag is
		// written after the loop.
		if (!reportedKB) {
			InputMethodManager imeManager = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imeManager != null) {
				List<InputMethodInfo> mInputMethodProperties = imeManager.getInputMethodList();

				// The first matching substring wins, which is why "com.zl.inputmethod.latin" is
				// tested before the broader "com.zl.inputmethod"; a package matching none leaves
				// name empty and sends no event.
				for (InputMethodInfo prop : mInputMethodProperties) {
					String packageName = prop.getPackageName();
					String trialName = "trial";

					String name = "";

					if (packageName.contains("swype")) {
						name = "Swype";
						logTrial(trialName, packageName, name);
					} else if (packageName.contains("swiftkey")) {
						name = "Swiftkey";
						logTrial(trialName, packageName, name);
					} else if (packageName.contains("com.google.android.inputmethod")) {
						name = "Google Keyboard";
					} else if (packageName.contains("com.zl.inputmethod.latin")) {
						name = "Kii";
					} else if (packageName.contains("minuum")) {
						name = "Minuum";
					} else if (packageName.contains("smartkeyboard")) {
						name = "Smart Keyboard";
					} else if (packageName.contains("perfectkeyboard")) {
						name = "Perfect Keyboard";
					} else if (packageName.contains("org.pocketworkstation.pckeyboard")) {
						name = "Hacker's Keyboard";
					} else if (packageName.contains("emojikeyboard")) {
						name = "Emoji Keyboard";
					} else if (packageName.contains("com.zl.inputmethod")) {
						name = "Kii Keyboard";
					} else if (packageName.contains("com.aitype.android")) {
						name = "A.I. type Keyboard";
					} else if (packageName.contains("com.jb.gokeyboard")) {
						name = "Go Keyboard";
					}

					if (name.length() > 0) sendEvent("Competitors", "Installed keyboard [" + name + "]");
				}
			}

			// commit blocks until the flag is saved; writing it after the loop means a crash
			// mid-scan repeats the scan next time.
			prefs.edit().putBoolean(application.getString(R.string.reportedKB_key), true).commit();
		}
	}

	public static void setAutocorrectOff(boolean auto) {
		autocorrectOff = auto;
	}

	private static void logTrial(String trialName, String packageName, String keyboardName) {
		if (packageName.contains(trialName)) {
			keyboardName = keyboardName + " trial";
		}
	}

	public static void setCustomDimension(int index, String val) {
		analytics.c().a(p.a("&cd", index), val);
	}

	public static void sendEvent(String eventCategory, String eventAction) {
		// Only "Keyboard" events are renamed, in this order of precedence: tutorial, speed game,
		// expired trial, autocorrect off; if none applies the category stays "Keyboard".
		if (eventCategory.equals("Keyboard")) {
			if (!TutorCandyPresenter.isListenerMissing()) {
				eventCategory = "Tutorial" ;
			} else if (Fleksy.speedGameActive) {
				eventCategory = "Speed Game";
			} else {
				TrialManager.getInstance(appContext);
				if (TrialManager.isTrialOver()) {
					eventCategory = "After Expiration";
				} else {
					if (autocorrectOff) {
						eventCategory = "Autocorrect Erros Off";
					}
				}
			}
		}

		StringBuilder dayStrBuilder = new StringBuilder("Day - ");

		long now = System.currentTimeMillis();
		// A missing install time defaults to 0, so the span runs from the epoch and always lands
		// in the "60+" bucket.
		long installTime = prefs.getLong(appContext.getString(R.string.installTime_key), 0L);
		// Integer division truncates: 50 hours since install gives day 2, so dayStr is "Day - 2".
		long hoursSinceInstall = (now - installTime) / (1000L * 60L * 60L);
		int days = (int) (hoursSinceInstall / 24L);
		String daysSinceInstallAsStr = String.valueOf(days);

		if (days >= 60) daysSinceInstallAsStr = "60+";

		new StringBuilder("Hours since install: ").append(hoursSinceInstall).append(" DayStr: ").append(daysSinceInstallAsStr);
		dayStrBuilder.append(daysSinceInstallAsStr);
		String dayStr = dayStrBuilder.toString();

		if (tracker != null) {
			new StringBuilder("Sending to GA [Category: ").append(dayStr).append(" Action: ").append(eventCategory)
					.append(" Label(event): ").append(eventAction).append("]");
			ai.a().a(aj.CONSTRUCT_EVENT);
			// As the text built just above shows, the day bucket goes in as category, the renamed
			// category as action and the original action as label.
			Map<String, String> map = new com.google.analytics.tracking.android.aq().a("&t", "event").a("&ec", dayStr).a("&ea", eventCategory).a("&el", eventAction).a("&ev", null).a();
			tracker.a(map);
		}

		TrialManager.getInstance(appContext);
		// Runs even when tracker is null, so the install time is passed on after every event.
		String strInstallTime = String.valueOf(TrialManager.getInstallTimeSeconds());
		analytics.c().a(p.a("&cm", 1), strInstallTime);
	}

	public static void logLanguageInterest(String lang, boolean interested) {
		// Example: lang "de" gives "Language interest1: de" when interested and "Language
		// interest: de" when not.
		StringBuilder labelBuilder = (new StringBuilder("Language interest"));
		if (interested) labelBuilder.append("1: ");
		else labelBuilder.append(": ");

		labelBuilder.append(lang);
		String label = labelBuilder.toString();
		sendEvent("Languages", label);
	}

	public static void sendPurchase(Purchase purchase, String priceStr, String currency) {
		// A null purchase is ignored; any exception, such as a price string the locale's
		// NumberFormat cannot parse, goes to Crashlytics and nothing is sent.
		if (purchase != null) {
			try
			{
				priceStr = priceStr.trim();
				// Parsed with the device locale, so "1,99" reads as 1.99 where the comma is the
				// decimal sign.
				double price = NumberFormat.getInstance(appContext.getResources().getConfiguration().locale).parse(priceStr).doubleValue();

				String purchToken = purchase.token;
				// Revenue is 70% of the price: 2.99 gives 2.093; tax and shipping are always zero.
				Double revenue = price * 0.70D;
				Double tax = 0.0D;
				Double shipping = 0.0D;

				String affiliation = "Fleksy - In-app";

				ai.a().a(aj.CONSTRUCT_TRANSACTION);
				Map<String, String> transaction = new aq().a("&t", "transaction").a("&ti", purchToken)
																				.a("&ta", affiliation)
																				.a("&tr", revenue == null ? null : Double.toString(revenue.doubleValue()))
																				.a("&tt", tax == null ? null : Double.toString(tax.doubleValue()))
																				.a("&ts", shipping == null ? null : Double.toString(shipping.doubleValue()))
																				.a("&cu", currency).a();

				String itemToken = purchase.token;
				String purchSKU = purchase.sku;
				String name = "Fleksy";
				String category = "Trial Upgrade";
				Double itemPrice = price;
				Long quantity = 1L;

				ai.a().a(aj.CONSTRUCT_ITEM);
				Map<String, String> item = new aq().a("&t", "item").a("&ti", itemToken).a("&ic", purchSKU).a("&in", name).a("&iv", category).a("&ip", itemPrice == null ? null : Double.toString(itemPrice.doubleValue()))
																																															.a("&iq", quantity == null ? null : Long.toString(quantity.longValue()))
																																															.a("&cu", currency).a();
				// Both maps are built before either is sent, so a failure while building sends
				// neither.
				tracker.a(transaction);
				tracker.a(item);
			} catch (Exception e) {
				Crashlytics.logException(e);
			}
		}
	}

	public static void logException(Exception ex) {
		Crashlytics.logException(ex);
	}

	public static void logSettingChange(String setting, String value) {
		if (started)	sendEvent("Settings Change", "Changed " + setting + " setting to [" + value + "]");

	}

	public static void logLayoutChange() {
		if (started) sendEvent("Keyboard", "Number of layout changes");
	}

	public static void logTypingSession() {
		// Sends once per ten sessions, which is what the "x10" label means.
		if (started && incrementCounter("Typing Sessions")) {
			sendEvent("Keyboard", "Typing Sessions x10");
		}
	}

	public static void logPopularApp(String appName) {
		// Each app name keeps its own count, and a null name is skipped.
		if (started && appName != null && incrementCounter(appName)) {
			sendEvent("Popular Apps", appName + " x10");
		}
	}

	// Counts calls per key; returns true on every tenth call and restarts the count
	private static boolean incrementCounter(String key) {
		// Trace: the first call stores 1 and returns false, calls two to nine store 2 to 9, and
		// the tenth computes 10, stores 0 and returns true; from 0 it again takes ten calls to
		// reach the next hit.
		boolean hitCounter = false;
		if (counters.containsKey(key)) {
			int count = counters.get(key) + 1;
			if (count >= 10) {
				count = 0;
				hitCounter = true;
			}
			counters.put(key, count);
		} else {
			counters.put(key, 1);
		}
		return hitCounter;
	}

	public static void sendScreenView(String screenName) {
		if (tracker != null) {
			new StringBuilder("sendScreenView: ").append(screenName);

			// The "&cd" key is given screenName before the appview map is passed and null right
			// after it.
			tracker.a("&cd", screenName);
			ay screenTracker = tracker;
			ai.a().a(aj.CONSTRUCT_APP_VIEW);
			Map<String, String> appView = new aq().a("&t", "appview").a();
			screenTracker.a(appView);
			tracker.a("&cd", null);
		}
	}

	public static void endSession() {
		// Passes "&sc" "end", matching the "start" value given in initialize.
		if (analytics != null) tracker.a("&sc", "end");
	}
}
