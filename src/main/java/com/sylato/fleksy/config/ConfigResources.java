package com.sylato.fleksy.config;

import com.sylato.fleksy.kb.R;

public final class ConfigResources {
    /**
     * Preference key resources of the AB test switches, read by the debug screen through reflection.
     */
    public static final class ExperimentKeys {
        public static int onboarding_ab_increase_rcv_height = R.string.onboarding_ab_increase_rcv_height;
        public static int onboarding_ab_prepopulate_highlights = R.string.onboarding_ab_prepopulate_highlights;
        public static int onboarding_ab_search_slots = R.string.onboarding_ab_search_slots;
        public static int onboarding_ab_suggested_emoji_trigger = R.string.onboarding_ab_suggested_emoji_trigger;
        public static int onboarding_ab_theme_highlights_shortcut = R.string.onboarding_ab_theme_highlights_shortcut;
        public static int onboarding_ab_urx_image_highlights = R.string.onboarding_ab_urx_image_highlights;
    }
}
