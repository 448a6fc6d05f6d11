package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's core kit (obfuscated name t; Twitter sign-in is not served).
 */
public class t {

    private final TwitterAuthConfig authConfig;
    private static t instance;
    private final Sessions sessions = new Sessions();

    public t(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
        instance = this;
    }

    /** getInstance */
    public static synchronized t a() {
        if (instance == null) {
            instance = new t(null);
        }
        return instance;
    }

    /** getSessionManager */
    public Sessions d() {
        return sessions;
    }

    /** The session manager: a() = getActiveSession (null when signed out), b() = clearActiveSession. */
    public static final class Sessions {
        private TwitterSession active;

        public TwitterSession a() {
            return active;
        }

        public void b() {
            active = null;
        }

        public void set(TwitterSession session) {
            active = session;
        }
    }
}
