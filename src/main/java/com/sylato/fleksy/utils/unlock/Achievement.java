package com.sylato.fleksy.utils.unlock;

import android.content.Context;
import android.content.SharedPreferences;

import com.sylato.fleksy.kb.R;

/**
 * The badges. Progress is kept per badge in the prefs file achievement_prefs, under the text of
 * its title (identifier) string.
 */
public enum Achievement {
    ANNIVERSARY(R.string.badge_anniversary, R.string.badge_anniversary_name, R.string.badge_anniversary_link, 1, true, R.string.default_achievement_share_text),
    BILINGUAL(R.string.badge_bilingual, R.string.badge_bilingual_name, R.string.badge_bilingual_link, 1, false, R.string.default_achievement_share_text),
    BLURRED_LINES(R.string.badge_blurred_lines, R.string.badge_blurred_lines_name, R.string.badge_blurred_lines_link, 10, false, R.string.default_achievement_share_text),
    BRONZE_CARD(R.string.badge_bronze_card, R.string.badge_bronze_card_name, R.string.badge_bronze_card_link, 100, false, R.string.default_achievement_share_text),
    CLOUD_LIFE(R.string.badge_cloud_life, R.string.badge_cloud_life_name, R.string.badge_cloud_life_link, 1, false, R.string.default_achievement_share_text),
    EVANGELIST(R.string.badge_evangelist, R.string.badge_evangelist_name, R.string.badge_evangelist_link, 1, true, R.string.default_achievement_share_text),
    EVERYONEGETSATHEME(R.string.badge_everyonegetsatheme, R.string.badge_everyonegetsatheme_name, R.string.badge_everyonegetsatheme_link, 1, true, R.string.default_achievement_share_text),
    EXECUTIVE_PRODUCER(R.string.badge_executive_producer, R.string.badge_executive_producer_name, R.string.badge_executive_producer_link, 1, true, R.string.default_achievement_share_text),
    EYES_FREE(R.string.badge_eyes_free, R.string.badge_eyes_free_name, R.string.badge_eyes_free_link, 1, false, R.string.default_achievement_share_text),
    FLEKSY_BIRD(R.string.badge_fleksy_bird, R.string.badge_fleksy_bird_name, R.string.badge_fleksy_bird_link, 1, false, R.string.fleksy_bird_achivement_share_text),
    FLEKSY_EXPERT(R.string.badge_fleksy_expert, R.string.badge_fleksy_expert_name, R.string.badge_fleksy_expert_link, 1, false, R.string.fleksy_expert_achievement_share_text),
    FLEKSY_MASTER(R.string.badge_fleksy_master, R.string.badge_fleksy_master_name, R.string.badge_fleksy_master_link, 365, false, R.string.default_achievement_share_text),
    FLUENT_IN_GIBBERISH(R.string.badge_fluent_in_gibberish, R.string.badge_fluent_in_gibberish_name, R.string.badge_fluent_in_gibberish_link, 100, false, R.string.default_achievement_share_text),
    FREE_FLEKSY(R.string.badge_free_fleksy, R.string.badge_free_fleksy_name, R.string.badge_free_fleksy_link, 1, true, R.string.default_achievement_share_text),
    GESTURE_GURU(R.string.badge_gesture_guru, R.string.badge_gesture_guru_name, R.string.badge_gesture_guru_link, 1000, false, R.string.default_achievement_share_text),
    GESTURE_SENSEI(R.string.badge_gesture_sensei, R.string.badge_gesture_sensei_name, R.string.badge_gesture_sensei_link, 100, false, R.string.default_achievement_share_text),
    GESTURE_WIZARD(R.string.badge_gesture_wizard, R.string.badge_gesture_wizard_name, R.string.badge_gesture_wizard_link, 10000, false, R.string.default_achievement_share_text),
    GHOST(R.string.badge_ghost, R.string.badge_ghost_name, R.string.badge_ghost_link, 1000, false, R.string.default_achievement_share_text),
    GIFBROTHERS(R.string.badge_gifbrothers, R.string.badge_gifbrothers_name, R.string.badge_gifbrothers_link, 1, false, R.string.default_achievement_share_text),
    GOLD_CARD(R.string.badge_gold_card, R.string.badge_gold_card_name, R.string.badge_gold_card_link, 10000, false, R.string.default_achievement_share_text),
    GOTGOTNEED(R.string.badge_gotgotneed, R.string.badge_gotgotneed_name, R.string.badge_gotgotneed_link, 1, false, R.string.default_achievement_share_text),
    HIGH_ROLLER(R.string.badge_high_roller, R.string.badge_high_roller_name, R.string.badge_high_roller_link, 1, true, R.string.default_achievement_share_text),
    IGJTRT(R.string.badge_igjtrt, R.string.badge_igjtrt_name, R.string.badge_igjtrt_link, 1, true, R.string.default_achievement_share_text),
    INVISIBLE(R.string.badge_invisible, R.string.badge_invisible_name, R.string.badge_invisible_link, 10, false, R.string.default_achievement_share_text),
    KING_OF_KEYBOARDS(R.string.badge_king_of_keyboards, R.string.badge_king_of_keyboards_name, R.string.badge_king_of_keyboards_link, 100, false, R.string.default_achievement_share_text),
    LEXICON(R.string.badge_lexicon, R.string.badge_lexicon_name, R.string.badge_lexicon_link, 100, false, R.string.default_achievement_share_text),
    LOYALTY(R.string.badge_loyalty, R.string.badge_loyalty_name, R.string.badge_loyalty_link, 7, false, R.string.default_achievement_share_text),
    META(R.string.badge_meta, R.string.badge_meta_name, R.string.badge_meta_link, 10, false, R.string.default_achievement_share_text),
    MIDAS_TYPE(R.string.badge_midas_type, R.string.badge_midas_type_name, R.string.badge_midas_type_link, 1, true, R.string.default_achievement_share_text),
    MINI_ME(R.string.badge_mini_me, R.string.badge_mini_me_name, R.string.badge_mini_me_link, 100, false, R.string.default_achievement_share_text),
    MOVIEMAKER(R.string.badge_moviemaker, R.string.badge_moviemaker_name, R.string.badge_moviemaker_link, 1, false, R.string.default_achievement_share_text),
    PLATINUM_CARD(R.string.badge_platinum_card, R.string.badge_platinum_card_name, R.string.badge_platinum_card_link, 100000, false, R.string.default_achievement_share_text),
    POWER_USER(R.string.badge_power_user, R.string.badge_power_user_name, R.string.badge_power_user_link, 30, false, R.string.default_achievement_share_text),
    PRIVATE_CLUB(R.string.badge_private_club, R.string.badge_private_club_name, R.string.badge_private_club_link, 1, true, R.string.default_achievement_share_text),
    RADIO_STAR(R.string.badge_radio_star, R.string.badge_radio_star_name, R.string.badge_radio_star_link, 1, false, R.string.default_achievement_share_text),
    RANK1(R.string.badge_rank1, R.string.badge_rank1_name, R.string.badge_rank1_link, 1, true, R.string.default_achievement_share_text),
    RANK2(R.string.badge_rank2, R.string.badge_rank2_name, R.string.badge_rank2_link, 1, true, R.string.default_achievement_share_text),
    RANK3(R.string.badge_rank3, R.string.badge_rank3_name, R.string.badge_rank3_link, 1, true, R.string.default_achievement_share_text),
    SILVER_CARD(R.string.badge_silver_card, R.string.badge_silver_card_name, R.string.badge_silver_card_link, 1000, false, R.string.default_achievement_share_text),
    SNAPSHOT(R.string.badge_snapshot, R.string.badge_snapshot_name, R.string.badge_snapshot_link, 1, false, R.string.default_achievement_share_text),
    SOCIAL_BUTTERFLY(R.string.badge_social_butterfly, R.string.badge_social_butterfly_name, R.string.badge_social_butterfly_link, 1, false, R.string.default_achievement_share_text),
    SPEED_GAME_BRONZE(R.string.badge_speed_game_bronze, R.string.badge_speed_game_bronze_name, R.string.badge_speed_game_bronze_link, 1, false, R.string.default_achievement_share_text),
    SPEED_GAME_GOLD(R.string.badge_speed_game_gold, R.string.badge_speed_game_gold_name, R.string.badge_speed_game_gold_link, 1, false, R.string.default_achievement_share_text),
    SPEED_GAME_PLATINUM(R.string.badge_speed_game_platinum, R.string.badge_speed_game_platinum_name, R.string.badge_speed_game_platinum_link, 1, false, R.string.default_achievement_share_text),
    SPEED_GAME_SILVER(R.string.badge_speed_game_silver, R.string.badge_speed_game_silver_name, R.string.badge_speed_game_silver_link, 1, false, R.string.default_achievement_share_text),
    STICKERLOVE(R.string.badge_stickerlove, R.string.badge_stickerlove_name, R.string.badge_stickerlove_link, 1, false, R.string.default_achievement_share_text),
    STICKERSEVERYWHERE(R.string.badge_stickerseverywhere, R.string.badge_stickerseverywhere_name, R.string.badge_stickerseverywhere_link, 1, false, R.string.default_achievement_share_text),
    SWIPE_DASH(R.string.badge_swipe_dash, R.string.badge_swipe_dash_name, R.string.badge_swipe_dash_link, 250, false, R.string.default_achievement_share_text),
    SWIPE_MARATHON(R.string.badge_swipe_marathon, R.string.badge_swipe_marathon_name, R.string.badge_swipe_marathon_link, 25000, false, R.string.default_achievement_share_text),
    SWIPE_SPRINT(R.string.badge_swipe_sprint, R.string.badge_swipe_sprint_name, R.string.badge_swipe_sprint_link, 2500, false, R.string.default_achievement_share_text),
    SWIPE_TO_ENTER(R.string.badge_swipe_to_enter, R.string.badge_swipe_to_enter_name, R.string.badge_swipe_to_enter_link, 1, false, R.string.default_achievement_share_text),
    TASTE_MORE_RAINBOW(R.string.badge_taste_more_rainbow, R.string.badge_taste_more_rainbow_name, R.string.badge_taste_more_rainbow_link, 1, false, R.string.default_achievement_share_text),
    TASTE_THE_RAINBOW(R.string.badge_taste_the_rainbow, R.string.badge_taste_the_rainbow_name, R.string.badge_taste_the_rainbow_link, 1, false, R.string.default_achievement_share_text),
    TEXTATHEME(R.string.badge_textatheme, R.string.badge_textatheme_name, R.string.badge_textatheme_link, 1, false, R.string.default_achievement_share_text),
    THEMEBUILDER(R.string.badge_themebuilder, R.string.badge_themebuilder_name, R.string.badge_themebuilder_link, 1, false, R.string.default_achievement_share_text),
    TWENTIETHTHCENTURYGIF(R.string.badge_twentieththcenturygif, R.string.badge_twentieththcenturygif_name, R.string.badge_twentieththcenturygif_link, 1, false, R.string.default_achievement_share_text),
    TWITTASTIC(R.string.badge_twittastic, R.string.badge_twittastic_name, R.string.badge_twittastic_link, 1, false, R.string.default_achievement_share_text),
    VALENTINES(R.string.badge_valentines, R.string.badge_valentines_name, R.string.badge_valentines_link, 1, true, R.string.default_achievement_share_text),
    VANISH(R.string.badge_vanish, R.string.badge_vanish_name, R.string.badge_vanish_link, 100, false, R.string.default_achievement_share_text),
    WORLDS_FASTEST(R.string.badge_worlds_fastest, R.string.badge_worlds_fastest_name, R.string.badge_worlds_fastest_link, 1, true, R.string.default_achievement_share_text);

    private final int identifierId;
    private final int linkId;
    private final AchievementUtils.Badge badge;

    Achievement(int identifierId, int nameId, int linkId, int threshold, boolean hidden, int shareTextId) {
        this.identifierId = identifierId;
        this.linkId = linkId;
        this.badge = new AchievementUtils.Badge(identifierId, nameId, R.string.icon_badge, R.color.flwhite_true,
                R.color.flblue, threshold, hidden, shareTextId);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("achievement_prefs", Context.MODE_PRIVATE);
    }

    public AchievementUtils.Badge getAchievement() {
        return badge;
    }

    public int getIdentifierId() {
        return identifierId;
    }

    public int getLinkId() {
        return linkId;
    }

    public boolean shouldAppendDownloadMessage() {
        return true;
    }

    public boolean isActive() {
        return true;
    }

    public int getProgress(Context context) {
        return getPrefs(context).getInt(context.getString(identifierId), 0);
    }

    /**
     * Adds to the stored progress. Returns false, storing nothing, once the badge is unlocked.
     */
    public synchronized boolean addProgress(Context context, int progress) {
        int current = getProgress(context);
        if (badge.getState(context, current) == AchievementUtils.AchievementState.UNLOCKED) {
            return false;
        }
        getPrefs(context).edit().putInt(context.getString(identifierId), current + progress).commit();
        return true;
    }
}
