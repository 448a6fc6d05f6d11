/*
 * Counts keyboard usage in a private SharedPreferences file and turns some of those counts into
 * achievement progress and analytics events. One shared instance from getInstance holds the
 * application context, the preferences and cached timestamps for last use and for weekly and
 * monthly active reporting. recordEvent is the main entry point: it calls recordUsage to update
 * the days-in-a-row streak, parses a JSON event, raises the per-mode, per-size, per-theme and
 * "numOf"+event counters, and sends matching events through the nested AchievementMap to
 * AchievementUtils.showUnlock. Each counter write is committed at once, so later reads in the same
 * call see it.
 */
package com.sylato.fleksy.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.extensionbar.ThemeManager;
import com.sylato.fleksy.utils.analytics.EventTracker;
import com.sylato.fleksy.utils.unlock.Achievement;
import com.sylato.fleksy.utils.unlock.AchievementUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps track of the basic usage statistics
 *
 */
public class UserStats {
	/**
	 * These hold epoch milliseconds. The constructor caches three of them in fields, while
	 * lastWordsTypedTimeKey is read straight from prefs inside recordEvent.
	 */
	private static final String lastWordsTypedTimeKey = "lastTimeWordsTyped";
	private static final String lastWeeklyActiveKey = "lastTimeWeeklyActiveUser";
	private static final String lastMonthlyActiveKey = "lastTimeMonthlyActiveUser";
	private static final String lastUsedKey = "lastTimeFleksyUsed";

	/**
	 * Created lazily under the class lock in getInstance. It keeps the application context, so it
	 * does not hold on to the Context that was passed in.
	 */
	private static UserStats instance;
	private Context appContext;
	private SharedPreferences prefs;

	//Used to prevent too many count increases (max 1 per day)
	private long lastUsedTime;
	/**
	 * In-memory copies of the persisted weekly and monthly timestamps. recordEvent updates each
	 * one together with its preference, so the hour-gap checks agree with what the constructor
	 * would reload after a restart.
	 */
	private long lastMonthlyActiveTime;
	private long lastWeeklyActiveTime;
	private int pendingCount;
	private String pendingValue;

	//Preference keys
	private static String totalSwipesKey = "totalNumberOfSwipes";
	/**
	 * Each key is "numOf" plus an event code, the same form recordEvent builds with "numOf" +
	 * event. For example, an "SR" event raises the counter that getCount(swipeRightKey) reads.
	 */
	private static String swipeRightKey = "numOfSR";
	private static String swipeLeftKey = "numOfSL";
	private static String swipeUpKey = "numOfSU";
	private static String swipeDownKey = "numOfSD";
	private static String acceptedWordsKey = "numOfAW";
	private static String spacebarPressKey = "numOfSB";
	private static String backspaceKey = "numOfBB";
	private static String keyboardSwitchKey = "numOfSKB";
	private static String missedAllCharsKey = "numOfMISSED_ALL_CHARS";
	private static String wordsTypedKey = "numOfWT";
	private static String wordCountKey = "numOfWC";
	private static String internalWordCountKey = "numOfWC_INTERNAL";
	private static String typoCountKey = "numOfCC";
	/**
	 * Holds the consecutive-day streak that recordUsage keeps and getUsedInARow returns.
	 */
	private static String usedInARowKey = "usedInARow";

	/**
	 * The static map is built when this nested class is first initialised, which happens on the
	 * first awardAchievements call.
	 */
	private static final class AchievementMap {
		/**
		 * Map of events, and their corresponding achievements.
		 */
		private static final HashMap<String, List<Achievement>>
				achievementsByEvent = buildAchievementMap();

		/**
		 * The four swipe codes share one list instance, so a swipe in any direction advances all
		 * six swipe achievements by the same amount. "SR", "SL", "SU", "SD" and "WT" are raw event
		 * codes. "MC", "WTI", "DR", "WTM" and "WA" are labels that recordUsage and recordEvent
		 * pass explicitly after their own checks.
		 */
		private static HashMap<String, List<Achievement>>
				buildAchievementMap() {
			HashMap<String, List<Achievement>> map = new
					HashMap<String, List<Achievement>>();
			List<Achievement> swipeAchievements = new ArrayList<Achievement>();
			swipeAchievements.add(Achievement.GESTURE_SENSEI);
			swipeAchievements.add(Achievement.GESTURE_GURU);
			swipeAchievements.add(Achievement.GESTURE_WIZARD);
			swipeAchievements.add(Achievement.SWIPE_DASH);
			swipeAchievements.add(Achievement.SWIPE_MARATHON);
			swipeAchievements.add(Achievement.SWIPE_SPRINT);
			map.put("SR", swipeAchievements);
			map.put("SL", swipeAchievements);
			map.put("SU", swipeAchievements);
			map.put("SD", swipeAchievements);
			List<Achievement> missedAchievements = new ArrayList<Achievement>();
			missedAchievements.add(Achievement.EYES_FREE);
			missedAchievements.add(Achievement.BLURRED_LINES);
			missedAchievements.add(Achievement.FLUENT_IN_GIBBERISH);
			map.put("MC", missedAchievements);
			List<Achievement> invisibleAchievements = new ArrayList<Achievement>();
			invisibleAchievements.add(Achievement.INVISIBLE);
			invisibleAchievements.add(Achievement.VANISH);
			invisibleAchievements.add(Achievement.GHOST);
			map.put("WTI", invisibleAchievements);
			List<Achievement> dayAchievements = new ArrayList<Achievement>();
			dayAchievements.add(Achievement.LOYALTY);
			dayAchievements.add(Achievement.POWER_USER);
			dayAchievements.add(Achievement.KING_OF_KEYBOARDS);
			map.put("DR", dayAchievements);
			List<Achievement> wordTypedMiniAchievements = new ArrayList<Achievement>();
			wordTypedMiniAchievements.add(Achievement.MINI_ME);
			map.put("WTM", wordTypedMiniAchievements);
			List<Achievement> acceptedWordAchievements = new ArrayList<Achievement>();
			acceptedWordAchievements.add(Achievement.LEXICON);
			map.put("WA", acceptedWordAchievements);
			List<Achievement> wordTypedAchievements = new ArrayList<Achievement>();
			wordTypedAchievements.add(Achievement.BRONZE_CARD);
			wordTypedAchievements.add(Achievement.SILVER_CARD);
			wordTypedAchievements.add(Achievement.GOLD_CARD);
			wordTypedAchievements.add(Achievement.PLATINUM_CARD);
			map.put("WT", wordTypedAchievements);
			return map;
		}

		/**
		 * Award achievements mapped to this event in the given context.
		 *
		 * @param event The event flag.
		 * @param value The increment.
		 * @param context The context.
		 */
		public static void awardAchievements(String event, int value,
				Context context) {
			// An unmapped event returns null, so nothing is awarded. Otherwise each mapped
			// achievement gets the same value, passed to showUnlock as the increment.
			List<Achievement> achievements = achievementsByEvent.get(event);
			if (achievements != null && achievements.size() > 0) {
				for (Achievement a : achievements) {
					AchievementUtils.showUnlock(context, a, value, true);
				}
			}
		}
	}


	/**
	 * With no stored timestamps the defaults are 0, so the first recordUsage sees a gap of far
	 * more than 36 hours and starts the streak at 1.
	 */
	private UserStats(Context context) {
		appContext = context.getApplicationContext();

		// Every counter lives in this one file: event counters, mode strings, size labels, theme
		// names and the first-word flag.
		prefs = appContext.getSharedPreferences("userStatsList", Context.MODE_PRIVATE);
		lastUsedTime = prefs.getLong(lastUsedKey, 0);
		lastWeeklyActiveTime = prefs.getLong(lastWeeklyActiveKey, 0);
		lastMonthlyActiveTime = prefs.getLong(lastMonthlyActiveKey, 0);

	}
	/**
	 * The synchronized block means only one instance is ever created, even with concurrent first
	 * calls. Contexts passed on later calls are ignored.
	 */
	public static UserStats getInstance(Context context) {
		synchronized (UserStats.class) {
			if (instance == null) {
				instance = new UserStats(context);
			}
			return instance;
		}
	}

	//================================
	// GETTERS
	//================================

	private static int SPIKE_THRESHOLD_HRS = 36;
	/**
	 * diff is in whole hours, truncated by integer division. With the last counted use at hour 0:
	 * at hour 20 nothing happens; at hour 30 the streak rises by 1 and "DR" is awarded; at hour 40
	 * the streak resets to 1. lastUsedTime moves only when at least 24 hours have passed, so the
	 * next window is measured from the last counted use. A currentTime earlier than lastUsedTime
	 * gives a negative diff and does nothing.
	 */
	public final void recordUsage(long currentTime) {
		long diff = (currentTime - lastUsedTime) / (1000*60*60);
		// only increase the count, if at least a day has passed since the last increase
		if (diff >= 24) {
			// The new timestamp is stored before any achievement work, so a restart during that
			// work does not count the same day twice.
			prefs.edit().putLong(lastUsedKey, currentTime).commit();
			if (diff < SPIKE_THRESHOLD_HRS) {
				increaseCount(usedInARowKey, 1); // in a minimum consequent 36h time window

				// Days in a row achievements
				AchievementMap.awardAchievements("DR", 1, appContext);
			} else {
				// user missed using flksy longer than 36h
				setCount(usedInARowKey, 1); // back to square 1
				// Loyalty, power user and keyboard king
				// clear progress and pause (just mark with 1)
				SharedPreferences ach_prefs = appContext.getSharedPreferences("achievement_prefs", Context.MODE_PRIVATE);
				// For each of the three streak achievements that is not yet unlocked, its stored
				// value under the identifier string is overwritten with 1. Progress on already
				// unlocked ones is left as it is.
				if (AchievementUtils.AchievementState.UNLOCKED != Achievement.LOYALTY.getAchievement().getState(appContext, Achievement.LOYALTY.getProgress(appContext))) {
					ach_prefs.edit().putInt(appContext.getString(Achievement.LOYALTY.getIdentifierId()), 1).commit();
				}
				if (AchievementUtils.AchievementState.UNLOCKED != Achievement.POWER_USER.getAchievement().getState(appContext, Achievement.POWER_USER.getProgress(appContext))) {
					ach_prefs.edit().putInt(appContext.getString(Achievement.POWER_USER.getIdentifierId()), 1).commit();
				}
				if (AchievementUtils.AchievementState.UNLOCKED != Achievement.KING_OF_KEYBOARDS.getAchievement().getState(appContext, Achievement.KING_OF_KEYBOARDS.getProgress(appContext))) {
					ach_prefs.edit().putInt(appContext.getString(Achievement.KING_OF_KEYBOARDS.getIdentifierId()), 1).commit();
				}
			}
			// Fleksy Master achievement
			if (Achievement.FLEKSY_MASTER.getAchievement().getThreshold() > Achievement.FLEKSY_MASTER.getProgress(appContext)) {
				// add the days since install that are not yet counted as progress
				int progress = InstallDate.getInstance(appContext).getDaysSinceInstall() + 1 - Achievement.FLEKSY_MASTER.getProgress(appContext);
				// The increment tops progress up to days since install plus one. Example:
				// installed 9 days ago with progress 4 gives 9 + 1 - 4 = 6, bringing progress to
				// 10. This is skipped once progress reaches the threshold.
				AchievementUtils.showUnlock(appContext, Achievement.FLEKSY_MASTER, progress, true);
			}
			// Only updated inside the at-least-24-hours branch, so the cached value always matches
			// lastUsedKey.
			lastUsedTime = currentTime;
		}
	}

	/**
	 * Returns 0 until recordUsage has counted a first day.
	 */
	public final int getUsedInARow() {
		return prefs.getInt(usedInARowKey, 0);
	}

	/**
	 * The two internal word counters are summed, multiplied by 1.3, divided by right swipes plus
	 * spacebar presses plus 10, then scaled to a percentage and capped at 300. Example: 100 words
	 * with 20 right swipes and 20 spacebar presses gives 100 × 1.3 / 50 × 100 = 260. The +10 keeps
	 * the divisor non-zero when there are no presses.
	 */
	public final double getEfficiency() {
		int swipes = getCount(swipeRightKey) + getCount(spacebarPressKey);
		double value = (float)(getCount(internalWordCountKey) + getCount("WCINTERNAL")) * 1.3/(float)(swipes + 10) *100;
		return (value > 300) ? 300 : value;
	}

	/**
	 * Any string works as a key, including theme names and mode strings. A key never written reads
	 * as 0.
	 */
	public final int getCount(String value) {
		return prefs.getInt(value, 0);
	}

	//================================
	// SETTERS
	//================================
	private void increaseCount(String key, int value) {
		// This is a read, add, then commit. A sum beyond Integer.MAX_VALUE wraps to a negative
		// value under Java int arithmetic.
		int count = getCount(key);
		count += value;
		setCount(key, count);
	}

	public final void setCount(String key, int value) {
		// commit writes synchronously, and its boolean result is ignored.
		prefs.edit().putInt(key, value).commit();
	}

	//=======================================
	// END OF SETTERS
	//=======================================

	private String getFavoriteMode() {
		// Ties go to the earlier branch: spacebar beats invisible and mini, and invisible beats
		// mini. One of the three comparisons always holds, so with all counts at 0 the result is
		// "spacebar".
		String returnVal = null;
		int spacebar = prefs.getInt("spacebar", 0);
		int invisible = prefs.getInt("invisible", 0);
		int mini = prefs.getInt("mini", 0);
		if ((spacebar >= invisible) && (spacebar >= mini) ) {
			returnVal = "spacebar";
		} else if ((invisible >= spacebar) && (invisible >= mini)) {
			returnVal = "invisible";
		} else if ((mini >= spacebar) && (mini >= invisible)) {
			returnVal = "mini";
		}
		return returnVal;
	}

	// layout codes: 5 spacebar, 2 invisible, 4 mini
	private int getFavoriteModeCode() {
		// Uses the same comparisons and tie order as getFavoriteMode, mapped to 5, 2 and 4. All
		// counts at 0 yields 5.
		int returnVal = 5;
		int spacebar = prefs.getInt("spacebar", 0);
		int invisible = prefs.getInt("invisible", 0);
		int mini = prefs.getInt("mini", 0);
		if ((spacebar >= invisible) && (spacebar >= mini) ) {
			returnVal = 5;
		} else if ((invisible >= spacebar) && (invisible >= mini)) {
			returnVal = 2;
		} else if ((mini >= spacebar) && (mini >= invisible)) {
			returnVal = 4;
		}
		return returnVal;
	}

	/**
	 * The comparison is strict, so the first theme name holding the highest count wins. The result
	 * is null when there are no themes or every count is 0. recordEvent raises these counters
	 * under the theme engine's name.
	 */
	private String getFavoriteTheme() {
		String returnVal = null;

		int lastFav = 0;
		if (ThemeManager.getInstance(appContext).hasThemes()) {
			for (String name : ThemeManager.getInstance(appContext).getThemeNames()) {
				int thisValue = getCount(name);
				if (thisValue > lastFav) {
					lastFav = thisValue;
					returnVal = name;
				}
			}
		}
		return returnVal;
	}

	/**
	 * Counters are read by each size's label, with ties resolved in the order normal, small, tiny.
	 * recordEvent raises the counter named by FLVars.currentSize.
	 */
	private String getFavoriteSize() {
		String returnVal = null;
		int normal = getCount(FLVars.KeyboardSize.NORMAL.getLabel());
		int small = getCount(FLVars.KeyboardSize.SMALL.getLabel());
		int tiny = getCount(FLVars.KeyboardSize.TINY.getLabel());
		if ((normal >= small) && (normal >= tiny) ) {
			returnVal = FLVars.KeyboardSize.NORMAL.getLabel();
		} else if ((small >= normal) && (small >= tiny)) {
			returnVal = FLVars.KeyboardSize.SMALL.getLabel();
		} else if ((tiny >= normal) && (tiny >= small)) {
			returnVal = FLVars.KeyboardSize.TINY.getLabel();
		}
		return returnVal;
	}

	/**
	 * Parses the given JSON String, which contains an event name and its value,
	 * and records with the specified flags.
	 *
	 * @param jsonString
	 * @param currentLayout
	 * @param currentMode
	 * @param context
	 */
	public final synchronized void recordEvent(String jsonString, int currentLayout, int currentMode, Context context) {
		final EventTracker tracker = EventTracker.getInstance(context);
		// Usage is recorded before parsing, so even a malformed payload still advances the day
		// streak.
		recordUsage(System.currentTimeMillis());

		JSONObject json;
		try {
			// The payload needs "event", "message" and an integer "value". If any is missing or
			// has the wrong type, a JSONException jumps to the catch before any counter is
			// written.
			json = new JSONObject(jsonString);
			String event = json.getString("event");
			String fullEvent = json.getString("message");
			int value = json.getInt("value");

			//===============================
			// Stats recording
			//===============================
			boolean isSpacebar = (currentLayout == 5);
			boolean isInvisible = (currentMode == 3);
			boolean isMini = (currentLayout == 4);

			// The flags are concatenated into one key. Layout 5 with mode 3 gives
			// "spacebarinvisible", and layout 4 with mode 3 gives "invisiblemini"; getFavoriteMode
			// does not read these keys. If no flag is set, the mode counter is not touched.
			String modeString = "";
			modeString = (isSpacebar ? "spacebar" : "");
			modeString += (isInvisible ? "invisible" : "");
			modeString += (isMini ? "mini" : "");
			if (!modeString.isEmpty()) {
				increaseCount(modeString, 1);
			}

			// These add 1 per event of any type, so size and theme counts measure events, not
			// words.
			increaseCount(FLVars.currentSize, 1);
			increaseCount(ThemeManager.getInstance(context).getThemeEngine().getName(), 1);

			// first word typed and word count milestones
			if (event.equals("WT") || event.equals("CE")) {
				// first word typed
				boolean firstTime = !prefs.getBoolean(context.getString(R.string.analytics_sent_first_word_typed_key), false);
				// The flag sits in the same preferences file, so the first-word analytics event is
				// sent once per install data.
				if (firstTime) {
					tracker.trackEvent(R.string.analytics_event_first_word_typed);
					prefs.edit().putBoolean(context.getString(R.string.analytics_sent_first_word_typed_key), true).commit();
				}
				int wordCount = getCount(wordsTypedKey);
				// wordCount is read before the counter is raised further down, so it is the
				// previous total. Because this is an else-if chain, an event crossing two
				// thresholds reports only the lower one. For example, going from 5 to 205 sends
				// only the x10 milestone.
				int wordCountAfter = wordCount + value;

				// send milestones
				if (wordCount < 10 && wordCountAfter >= 10) {
					tracker.trackNamedEvent("First x10 Words Typed");
				} else if (wordCount < 100 && wordCountAfter >= 100) {
					tracker.trackNamedEvent("First x100 Words Typed");
				} else if (wordCount < 1000 && wordCountAfter >= 1000) {
					tracker.trackNamedEvent("First x1000 Words Typed");
				} else if (wordCount < 10000 && wordCountAfter >= 10000) {
					tracker.trackNamedEvent("First x10000 Words Typed");
				} else if (wordCount < 100000 && wordCountAfter >= 100000) {
					tracker.trackNamedEvent("First x100000 Words Typed");
				}
			}

			// Applies to every event, including unknown codes, which get their own "numOf"
			// counter.
			increaseCount("numOf" + event, value);

			//===============================
			// if it is a swipe
			//==============================
			if (event.equals("SR") ||
					event.equals("SL") ||
					event.equals("SU") ||
					event.equals("SD")) {
				// The total is raised first, so every property sent below is an absolute count
				// that includes this event.
				increaseCount(totalSwipesKey, value);
				int totalSwipes = getCount(totalSwipesKey);
				int swipeUps = getCount(swipeUpKey);
				int swipeDowns = getCount(swipeDownKey);
				int swipeRights = getCount(swipeRightKey);
				int swipeLefts = getCount(swipeLeftKey);

				JSONObject superProperties = new JSONObject();
				try {
					superProperties.put(appContext.getString(R.string.analytics_super_prop_total_swipes), totalSwipes);
					superProperties.put(appContext.getString(R.string.analytics_super_prop_total_swipe_up), swipeUps);
					superProperties.put(appContext.getString(R.string.analytics_super_prop_total_swipe_down), swipeDowns);
					superProperties.put(appContext.getString(R.string.analytics_super_prop_total_swipe_right), swipeRights);
					superProperties.put(appContext.getString(R.string.analytics_super_prop_total_swipe_left), swipeLefts);

					EventTracker.getInstance(appContext).registerSuperProperties(superProperties, false);
				} catch (JSONException e) {
					EventTracker.getInstance(appContext).logException(e);
				}
				// Swipe achievements
				AchievementMap.awardAchievements(event, value, context);
			}
			// if it is a general event
			boolean isGeneralEvent = isGeneralEvent(event);

			// isGeneralEvent is true for any code outside its list. Feedback codes among those go
			// to trackCountedEvent with the value and 100, and the rest go to trackNamedEvent with
			// the full message.
			if (isGeneralEvent) {
				// if it belongs in the feedback category
				boolean isFeedbackEvent = isFeedbackEvent(event);

				if (isFeedbackEvent) {
					tracker.trackCountedEvent(fullEvent, value, 100);
				} else {
					tracker.trackNamedEvent(fullEvent);
				}
			}
			//===============================
			// Achievement check parts
			//===============================
			String check = "numOf" + event;
			// If the user missed all characters
			if (check.equals(missedAllCharsKey)) {
				// check equals missedAllCharsKey only for the "MISSED_ALL_CHARS" event, which maps
				// to the "MC" achievement list.
				AchievementMap.awardAchievements("MC", value, context);
			}
			// If the user used INVISIBLE mode
			if (modeString.contains("invisible") && event.equals("WT")) {
				// A substring test is used, so combined keys such as "invisiblemini" also count
				// toward these achievements.
				AchievementMap.awardAchievements("WTI", value, context);
			}
			// If the user accepted a lot of words during Fleksy use
			if (check.equals(acceptedWordsKey)) {
				// Matches the "AW" event, which is awarded under the "WA" label.
				AchievementMap.awardAchievements("WA", value, context);
			}
			// If the user typed a lot of words in MINI mode
			if (modeString.contains("mini") && event.equals("WT")) {
				AchievementMap.awardAchievements("WTM", value, context);
			}
			// If the user has typed several words during Fleksy use
			if (event.equals("WT")) {
				AchievementMap.awardAchievements("WT", value, context);

				// active user tracking
				String key = context.getString(R.string.analytics_active_user_state_key);
				// Words build up until adding this event would reach 10. Then the active-user
				// checks run and the counter is set to 0, discarding any excess. Example: 7 + 5 =
				// 12 triggers the checks and resets the counter to 0; 3 + 5 just stores 8.
				int activeUserState = getCount(key);
				if (activeUserState < 10 && activeUserState + value >= 10) {
					long currentTime = System.currentTimeMillis();
					// The daily active-user event needs 24 hours both since this class last stored
					// its time and by the tracker's own hour count.
					long timeSinceWordsTyped = (currentTime - prefs.getLong(lastWordsTypedTimeKey, 0)) / (1000 * 60 * 60);
					// send only at most every 24 hours
					int active_user_hours = 24;
					if (timeSinceWordsTyped >= active_user_hours && tracker.getHoursSinceActiveUser() >= active_user_hours) {
						prefs.edit().putLong(lastWordsTypedTimeKey, currentTime).commit();

						tracker.trackActiveUser();
					}

					// weekly active user calculation
					long timeSinceWeeklyActiveUser = (currentTime - lastWeeklyActiveTime) / (1000 * 60 * 60);
					// The weekly gap is 144 hours (6 days) and the monthly gap below is 696 hours
					// (29 days). Each cached field is updated together with its preference.
					long weeklyActiveOffset = 24 * 6;
					if (timeSinceWeeklyActiveUser >= weeklyActiveOffset) {
						prefs.edit().putLong(lastWeeklyActiveKey, currentTime).commit();
						lastWeeklyActiveTime = currentTime;

						EventTracker.getInstance(context).trackEvent(R.string.analytics_event_active_user_weekly);
					}

					// monthly active user calculation
					long timeSinceMonthlyActiveUser = (currentTime - lastMonthlyActiveTime) / (1000 * 60 * 60);
					long monthlyActiveOffset = 24 * 29;
					if (timeSinceMonthlyActiveUser >= monthlyActiveOffset) {
						prefs.edit().putLong(lastMonthlyActiveKey, currentTime).commit();
						lastMonthlyActiveTime = currentTime;

						EventTracker.getInstance(context).trackEvent(R.string.analytics_event_active_user_monthly);
					}
					setCount(key, 0);
				} else {
					increaseCount(key, value);
				}
			}


		} catch (JSONException e) {
			// Only parse or JSON access errors reach this catch. Counters already committed before
			// the failure stay in place.
			EventTracker.getInstance(context).logException(e);
		}
	}

	/**
	 * Builds the same five swipe super properties as the swipe branch of recordEvent, from the
	 * stored totals.
	 */
	private void sendSwipeStats() {
		int totalSwipes = getCount(totalSwipesKey);
		int swipeUps = getCount(swipeUpKey);
		int swipeDowns = getCount(swipeDownKey);
		int swipeRights = getCount(swipeRightKey);
		int swipeLefts = getCount(swipeLeftKey);

		JSONObject superProperties = new JSONObject();
		try {
			superProperties.put(appContext.getString(R.string.analytics_super_prop_total_swipes), totalSwipes);
			superProperties.put(appContext.getString(R.string.analytics_super_prop_total_swipe_up), swipeUps);
			superProperties.put(appContext.getString(R.string.analytics_super_prop_total_swipe_down), swipeDowns);
			superProperties.put(appContext.getString(R.string.analytics_super_prop_total_swipe_right), swipeRights);
			superProperties.put(appContext.getString(R.string.analytics_super_prop_total_swipe_left), swipeLefts);

			EventTracker.getInstance(appContext).registerSuperProperties(superProperties, false);
		} catch (JSONException e) {
			EventTracker.getInstance(appContext).logException(e);
		}
	}

	/**
	 * Returns true for every code not listed, including "SU", "SD", "MC" and unknown codes.
	 */
	private static boolean isGeneralEvent(String event) {
		return !(event.equals("CC") ||
				event.equals("MISSED_ALL_CHARS") ||
				event.equals("WC_INTERNAL") ||
				event.equals("WC") ||
				event.equals("AW") ||
				event.equals("SKB") ||
				event.equals("SR") ||
				event.equals("SL") ||
				event.equals("SB") ||
				event.equals("BB") ||
				event.equals("WT"));
	}

	/**
	 * Only codes that also pass isGeneralEvent reach the counted-event branch of recordEvent.
	 */
	private static boolean isFeedbackEvent(String event) {
		return event.equals("SR") ||
				event.equals("SL") ||
				event.equals("SU") ||
				event.equals("SD") ||
				event.equals("BB") ||
				event.equals("SB") ||
				event.equals("MC") ||
				event.equals("WC");
	}

	/**
	 * Builds a readable summary of the recorded stats.
	 */
	private void buildStatsReport() {
		// Reads every stored counter, the rounded efficiency and the three favourites. A null
		// favourite theme is appended as the text "null" by StringBuilder.
		StringBuilder report = new StringBuilder("Total number of swipes: ").append(getCount(totalSwipesKey))
				.append(", Number of SR: ").append(getCount(swipeRightKey))
				.append("\nNumber of SL: ").append(getCount(swipeLeftKey))
				.append(", Number of SU: ").append(getCount(swipeUpKey))
				.append(", Number of SD: ").append(getCount(swipeDownKey))
				.append("\nNumber of AW: ").append(getCount(acceptedWordsKey))
				.append(", Number of Spacebar presses: ").append(getCount(spacebarPressKey))
				.append("\nNumber of Backspaces: ").append(getCount(backspaceKey))
				.append(", Number of Keyboard Switches: ").append(getCount(keyboardSwitchKey))
				.append("\nNumber of WT: ").append(getCount(wordsTypedKey))
				.append(", Number of typos: ").append(getCount(typoCountKey))
				.append("\nNumber of days used in a row: ").append(getCount(usedInARowKey))
				.append(", Efficiency: ").append(Math.round(getEfficiency()))
				.append("%\nFavorite theme: ").append(getFavoriteTheme())
				.append(", Favorite size: ").append(getFavoriteSize())
				.append(", Favorite Layout: ").append(getFavoriteMode())
				.append("\nMissed all characters: ").append(getCount(missedAllCharsKey));
	}
}
