package com.sylato.fleksy.keyboard;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.sylato.fleksy.kb.R;

/**
 * 
 * Simple wrapper on the SoundPool class for keyboard interactions, set up
 * through loadSounds(Context).
 * 
 */
public final class SoundEffects {
	private static SoundPool soundPool;
	/** Sound ID of the button down sound. */
	private static int buttonDownSoundId;
	/** Sound ID of the swipe up/down sound. */
	private static int swipeUpDownSoundId;
	/** Sound ID of the swipe sound. */
	private static int swipeSoundId;
	/** Stored priority parameter used for playback. */
	private static int priority;
	/** Stored loop parameter used for playback. */
	private static int loop;
	/** Stored rate parameter used for playback. */
	private static float rate;
	/** Value of the volume to be played (0.0f - 1.0f). Default is 0.5f. */
	private static float volume = 0.5F;
	/** Whether sound playback is enabled. */
	private static boolean enabled;

	/**
	 * Simply creates the queue and adds the sounds typical for the keyboard.
	 * 
	 * @param context context for SoundPool loading
	 */
	public static void loadSounds(Context context) {
		// Up to four sounds play at once on the system stream. soundPool starts null, so this must
		// run before any play call while sound is enabled.
		soundPool = new SoundPool(4, AudioManager.STREAM_SYSTEM, 0);
		swipeSoundId = soundPool.load(context,R.raw.swipe,2);
		buttonDownSoundId = soundPool.load(context,R.raw.button_down, 1);
		swipeUpDownSoundId = soundPool.load(context, R.raw.swipe_up_down, 1);
		// Playback settings for every sound: priority 1, no looping, normal rate.
		priority = 1;
		loop = 0;
		rate = 1.0F;
	}

	/**
	 * Sets sound volume for all sounds.
	 * 
	 * @param volume new sound volume (0-100)
	 */
	public static void setVolume(int volume) {
		// Not clamped. Expects 0 to 100, e.g. 50 becomes 0.5, matching SoundPool's 0.0 to 1.0
		// volume range.
		float tmp = volume / 100.0F;
		SoundEffects.volume = tmp;
		new StringBuilder("Sound volume: ").append(tmp);
	}

	/**
	 * Switches the boolean for sound playback.
	 * 
	 * @param on boolean that enables sound effects
	 */
	public static void setEnabled(boolean on) {
		enabled = on;
	}

	/**
	 * Plays a previously loaded sound from the soundPool, using the SoundPool volume.
	 */
	public static void playButtonDown() {
		playSound(buttonDownSoundId);
	}

	/**
	 * Plays a previously loaded sound from the soundPool, using the SoundPool volume.
	 */
	public static void playSwipeUpDown() {
		playSound(swipeUpDownSoundId);
	}

	/**
	 * Plays a previously loaded sound from the soundPool, using the SoundPool volume.
	 */
	public static void playSwipe() {
		playSound(swipeSoundId);
	}

	/**
	 * Plays a loaded sound at the stored volume if sound playback is enabled.
	 * 
	 * @param id the sound to play specified by an id
	 */
	private static void playSound(int id) {
		// When sound is disabled, soundPool is never touched. The same volume goes to both the
		// left and right channels.
		if (enabled) soundPool.play(id, volume, volume, priority, loop, rate);
	}
}
