/*
 * Gives keyboard presses haptic and sound feedback through one process-wide instance.
 * performFeedback reads the vibration switch and pulse length from default shared preferences,
 * with separate keys for buttons and other keys. Vibration is turned off in power save mode, and
 * performFeedback can then request the button-down sound. Sounds go through a static SoundPool
 * that playSound creates lazily: a sample's first request only starts loading and onLoadComplete
 * plays it, while later requests play the stored id at once. setSoundEnabled gates playSound
 * entirely, and release() drops the pool so the next sound starts a new one.
 */
package com.sylato.fleksy.extensionbar;

import android.content.Context;
import android.media.SoundPool;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.DeviceUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class FeedbackPlayer implements SoundPool.OnLoadCompleteListener {
    private static FeedbackPlayer instance;
    /**
     * Static, so release() affects every user of the class; playSound builds it on demand and
     * release() sets it back to null.
     */
    private static SoundPool soundPool;
    private static int SOUND_BUTTON = 1;
    private static int SOUND_SWIPE_UP_DOWN = 2;
    private static int soundIdNone;
    /**
     * Left and right gain passed to SoundPool.play; it stays 0.5 until setVolume is called.
     */
    private float volume = 0.5f;
    private Context context;
    private boolean soundEnabled;
    /**
     * Sample ids from SoundPool.load, indexed by slot 0 (swipe), 1 (button down) and 2 (swipe
     * up/down); 0 means no load has been requested in the current pool.
     */
    private int[] soundIds;
    private Vibrator vibrator;

    @Retention(RetentionPolicy.SOURCE)
    public @interface FeedbackMode {
    }

    private FeedbackPlayer(Context context) {
        // Keeps the application context rather than the caller's, because the static instance is
        // never cleared.
        this.context = context.getApplicationContext();
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * The first caller's context builds the instance, and contexts passed in later calls are
     * ignored.
     */
    public static FeedbackPlayer getInstance(Context context) {
        synchronized (FeedbackPlayer.class) {
            if (instance == null) {
                instance = new FeedbackPlayer(context);
            }
            return instance;
        }
    }

    private boolean isVibrateKeysEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean(this.context.getString(R.string.vibrateKeysBox_key), true) && !DeviceUtils.isPowerSaveMode(this.context);
    }

    private boolean isVibrateButtonsEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean(this.context.getString(R.string.vibrateBtnsBox_key), true) && !DeviceUtils.isPowerSaveMode(this.context);
    }

    private int getVibrateKeysStrength() {
        return PreferenceManager.getDefaultSharedPreferences(this.context).getInt(this.context.getString(R.string.vibrateKeysInt_key), 4);
    }

    private int getVibrateButtonsStrength() {
        return PreferenceManager.getDefaultSharedPreferences(this.context).getInt(this.context.getString(R.string.vibrateBtnsInt_key), 4);
    }

    private static boolean hasSoundPool() {
        return soundPool != null;
    }

    private void createSoundPool() {
        this.soundIds = new int[3];
        soundPool = new SoundPool(4, 1, 0);
        soundPool.setOnLoadCompleteListener(this);
    }

    /**
     * The next playSound call builds a new pool and a new empty id array, so each sample is loaded
     * again when it is next requested.
     */
    public static void release() {
        if (soundPool != null) {
            soundPool.release();
        }
        soundPool = null;
    }

    private boolean isSoundLoaded(int sound) {
        return this.soundIds[sound] != 0;
    }

    private void loadSound(int sound) {
        switch (sound) {
            case 0:
                this.soundIds[0] = soundPool.load(this.context, R.raw.swipe, 2);
                return;
            case 1:
                this.soundIds[1] = soundPool.load(this.context, R.raw.button_down, 1);
                return;
            case 2:
                this.soundIds[2] = soundPool.load(this.context, R.raw.swipe_up_down, 1);
                return;
            default:
                return;
        }
    }

    /**
     * Takes a percentage: 75 becomes 0.75f, which the next play uses for both channels.
     */
    public final void setVolume(int volume) {
        this.volume = ((float) volume) / 100.0f;
    }

    public final void setSoundEnabled(boolean enabled) {
        this.soundEnabled = enabled;
    }

    /**
     * Button presses read the vibrateBtns preferences and other keys read the vibrateKeys ones;
     * both default to on with a 4 ms pulse. When a sound is requested it is always slot 1, the
     * button-down sample.
     */
    public final void performFeedback(boolean isButton, boolean playSound) {
        boolean vibrationEnabled = false;
        if (isButton) {
            if (PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean(this.context.getString(R.string.vibrateBtnsBox_key), true) && !DeviceUtils.isPowerSaveMode(this.context)) {
                vibrationEnabled = true;
            }
            vibrate(vibrationEnabled, (long) PreferenceManager.getDefaultSharedPreferences(this.context).getInt(this.context.getString(R.string.vibrateBtnsInt_key), 4));
        } else {
            if (PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean(this.context.getString(R.string.vibrateKeysBox_key), true) && !DeviceUtils.isPowerSaveMode(this.context)) {
                vibrationEnabled = true;
            }
            vibrate(vibrationEnabled, (long) PreferenceManager.getDefaultSharedPreferences(this.context).getInt(this.context.getString(R.string.vibrateKeysInt_key), 4));
        }
        if (playSound) {
            playSound(1);
        }
    }

    private void vibrate(boolean enabled, long milliseconds) {
        // No vibration on small screens or when no vibrator service was found. Exceptions from the
        // vibrator are swallowed so that a failed pulse does not reach the caller.
        if (enabled && this.vibrator != null && !DeviceUtils.isSmallScreen()) {
            try {
                this.vibrator.vibrate(milliseconds);
            } catch (Exception e) {
            }
        }
    }

    public final void playSound(@FeedbackMode int soundId) {
        if (this.soundEnabled) {
            // Recreates the pool on first use or after release(); the fresh array also discards
            // ids that belonged to an earlier pool.
            if (!FeedbackPlayer.hasSoundPool()) {
                this.soundIds = new int[3];
                soundPool = new SoundPool(4, 1, 0);
                soundPool.setOnLoadCompleteListener(this);
            }
            // A nonzero id means a load was already requested, so the sample is played directly at
            // the current volume with priority 1, no loop and normal rate.
            boolean isSoundLoaded = this.soundIds[soundId] != 0;
            if (isSoundLoaded) {
                soundPool.play(this.soundIds[soundId], this.volume, this.volume, 1, 0, 1.0f);
                return;
            }
            // Not loaded yet: load it now, onLoadComplete plays it
            switch (soundId) {
                case 0:
                    this.soundIds[0] = soundPool.load(this.context, R.raw.swipe, 2);
                    return;
                case 1:
                    this.soundIds[1] = soundPool.load(this.context, R.raw.button_down, 1);
                    return;
                case 2:
                    this.soundIds[2] = soundPool.load(this.context, R.raw.swipe_up_down, 1);
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public final void onLoadComplete(SoundPool pool, int sampleId, int status) {
        // Plays each sample as soon as its load finishes, which is how the first request for a
        // sound is heard. The null check covers a release() that happened while the sample was
        // loading.
        if (soundPool != null) {
            soundPool.play(sampleId, this.volume, this.volume, 1, 0, 1.0f);
        }
    }
}
