/*
 * Shows the user's typing stats in a header and a list of badges, one row per Achievement. The
 * base list activity gets the data from getItems and inflates getItemLayoutResId for each row. It
 * then hands bindItem a holder whose itemViews and actionViews follow the id order of
 * getItemViewIds and getActionViewIds. onItemClick expands a row's extras or starts its share
 * intent. The menu toggles a boolean preference for achievement notifications or shares the app,
 * and both onPrepareOptionsMenu and toggleNotifications set the icon of menu item 0 from that
 * preference.
 */
package com.sylato.fleksy.settings.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.activities.base.BaseListActivity;
import com.sylato.fleksy.utils.FleksyUtils;
import com.sylato.fleksy.utils.MathUtils;
import com.sylato.fleksy.utils.UserStats;
import com.sylato.fleksy.utils.analytics.EventTracker;
import com.sylato.fleksy.utils.notifications.NotificationHelper;
import com.sylato.fleksy.utils.notifications.NotificationIntents;
import com.sylato.fleksy.utils.unlock.Achievement;
import com.sylato.fleksy.utils.unlock.AchievementUtils;

/**
 * Badges activity displays user stats and the badges
 *
 * @see UserStats
 */
public class BadgesStatsActivity extends BaseListActivity {

    private int selectedBadgeId;
    private int maxBadges;
    private int badgeCount;
    private int pendingBadge;
    private int lastProgress;
    private int scrollOffset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getLayoutInflater();
        // With a non-null root, inflate attaches the layout and returns the root. So header is the
        // toolbar content view, and the lookups below search inside it.
        final View header = inflater.inflate(R.layout.layout_badges_stats, (ViewGroup) findViewById(R.id.toolbar_content));

        UserStats us = UserStats.getInstance(this);
        // The efficiency is truncated to a whole number before display, so 12.7 shows as "+12%".
        int efficiency = (int) us.getEfficiency();
        int typos = us.getCount("numOfCC");
        int keystrokes = us.getCount("totalNumberOfSwipes");
        ((TextView) header.findViewById(R.id.nums_efficiency)).setText("+" + efficiency + "%");
        ((TextView) header.findViewById(R.id.nums_typos)).setText(MathUtils.formatCount(typos));
        ((TextView) header.findViewById(R.id.nums_keystrokes)).setText(MathUtils.formatCount(keystrokes));

        // When the screen is opened with an achievement identifier extra, recent notification
        // tickers are cleared.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("com.sylato.fleksy.utils.notifications.achievement_identifier")) {
            NotificationHelper.clearRecentTickers();
        }

    }

    @Override
    public final boolean onMenuItemSelected(int itemId) {
        boolean handled = false;
        switch (itemId) {
            case R.id.menu_notify:
                toggleNotifications();
                handled = true;
                break;
            case R.id.menu_share:
                // The share text is the achievement share message, a space, then the endpoint link
                // built from the share-link resource.
                Intent shareIntent = NotificationIntents.createShareIntent(this, "new_fleksy.jpg", getString(R.string.fleksy_bird_achivement_share_text) + " " + getString(R.string.link_fleksy_endpoint, getString(R.string.link_share_fleksy_a)));
                shareIntent.putExtra("com.sylato.fleksy.utils.notifications.achievement_share_fleksy_identifier", true);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu m) {
        // The stored value defaults to true, and true is treated as notifications on: it shows the
        // notifications icon here and is tracked as enabled in toggleNotifications, while false
        // triggers the muted toast.
        boolean muted = preferences.getBoolean(getString(R.string.mute_achievement_notifications_key), true);
        m.getItem(0).setIcon(getResources().getDrawable(muted ? R.drawable.ic_action_social_notifications : R.drawable.ic_action_social_notifications_off));
        return super.onPrepareOptionsMenu(m);
    }

    private void toggleNotifications() {
        String key = getString(R.string.mute_achievement_notifications_key);
        // Flips the stored flag. apply() updates the in-memory value at once, so the read just
        // after it sees the new state.
        if (preferences.getBoolean(key, true)) {
            preferences.edit().putBoolean(key, false).apply();
        } else {
            preferences.edit().putBoolean(key, true).apply();
        }
        boolean muted = preferences.getBoolean(key, true);
        EventTracker.getInstance(this).trackSettingsChange(getString(R.string.badges), key, muted ? getString(R.string.enabled) : getString(R.string.muted));

        // Sets the icon directly because the menu is not re-prepared here; item 0 is taken as the
        // notify item, as in onPrepareOptionsMenu.
        menu.getItem(0).setIcon(getResources().getDrawable(muted ? R.drawable.ic_action_social_notifications : R.drawable.ic_action_social_notifications_off));
        if (!muted) {
            FleksyUtils.showToast(getString(R.string.badgeMuted), this);
        }
    }

    @Override
    public final void bindItem(final BaseListActivity.ListItemHolder holder, Object item) {
        // Indices follow getItemViewIds (extras, icon, name, details) and getActionViewIds
        // (progress, share).
        final Achievement achievement = (Achievement) item;
        AchievementUtils.Badge badge = achievement.getAchievement();
        int level = achievement.getProgress(this);
        AchievementUtils.AchievementState state = badge.getState(this, level);
        holder.itemViews[0].setVisibility(View.GONE); // On first load, hide the extras

        ImageView iconView = (ImageView) holder.itemViews[1];
        // Locked badges are drawn at size 60 with the white and grey colour resources; unlocked
        // ones pass the badge's XP reward and points in those two places.
        iconView.setImageBitmap(FleksyUtils.createDefaultBadge(this, 60, badge.getIconId(),
                        state.equals(AchievementUtils.AchievementState.UNLOCKED) ? badge.getXpReward() : R.color.flwhite,
                        state.equals(AchievementUtils.AchievementState.UNLOCKED) ? badge.getPoints() : R.color.flgrey)
        );

        ((TextView) holder.itemViews[2]).setText(badge.getTitle(this));

        ((ImageView) holder.actionViews[1]).setColorFilter(getResources().getColor(R.color.flblack), PorterDuff.Mode.SRC_ATOP);
        ((ImageView) holder.actionViews[1]).setImageResource(badge.getDisplayIcon(this, level));
        // Show the share button once unlocked
        holder.actionViews[1].setVisibility(state.equals(AchievementUtils.AchievementState.UNLOCKED) || achievement.getAchievement().hasLockedIcon() ? View.VISIBLE : View.INVISIBLE);
        // Progress is multiplied by 100 and truncated for the SeekBar, so 0.356 becomes 35.
        float progress = badge.getProgress(level);
        float threshold = badge.getThreshold();
        // The progress bar is hidden once the badge is unlocked, when its threshold is 1, or when
        // progress already reaches the threshold. INVISIBLE keeps its space in the row.
        holder.actionViews[0].setVisibility(state.equals(AchievementUtils.AchievementState.UNLOCKED) || threshold == 1 || progress >= threshold ? View.INVISIBLE : View.VISIBLE);
        ((SeekBar) holder.actionViews[0]).setProgress((int) (progress * 100));
        // Consuming every touch makes the SeekBar display-only, so the user cannot drag it.
        holder.actionViews[0].setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        TextView detailsView = ((TextView) holder.itemViews[3]);
        String fullName = badge.getFullName(this);
        // The full name is parsed as HTML, so any markup in it is rendered as styled text.
        detailsView.setText(Html.fromHtml(fullName));
    }

    @Override
    public final Object[] getItems() {
        // Passes an empty state array to getAchievementsByState and lists the results in the order
        // they are returned.
        return AchievementUtils.getAchievementsByState(this, new AchievementUtils.AchievementState[0]).toArray();
    }

    @Override
    public final int getItemLayoutResId() {
        return R.layout.layout_badges_stats_listitem;
    }

    @Override
    public final int[] getItemViewIds() {
        return new int[]{R.id.badge_extras, R.id.badge_icon, R.id.badge_name, R.id.badge_details};
    }

    @Override
    public final int[] getActionViewIds() {
        return new int[]{R.id.badge_progress, R.id.badge_share};
    }

    @Override
    public final boolean hasAddInput() {
        return false;
    }

    @Override
    public final void onItemClick(final View view, Object data) {
        final Achievement achievement = (Achievement) data;
        switch (view.getId()) {
            case R.id.badge_content:
                View extras = view.findViewById(R.id.badge_extras);
                // Toggles the extras. isShown() is false when the extras or any ancestor is
                // hidden, so a hidden row of extras is shown and a shown one is hidden.
                if (extras != null) extras.setVisibility(extras.isShown() ? View.GONE : View.VISIBLE);
                break;
            case R.id.badge_share:
                final AchievementUtils.Badge shareable = achievement.getAchievement();
                Intent shareIntent = shareable.getShareIntent(view.getContext(), achievement.getProgress(this), achievement);
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // This badge is unlocked by the share action itself. It is shown as unlocked and
                // the list is refreshed so the row redraws before the share starts.
                if (achievement.equals(Achievement.TWITTASTIC)) {
                    AchievementUtils.showUnlock(this, achievement, 1, true);
                    refreshList();
                }
                // A failed start, such as no app handling the intent, is wrapped with the badge
                // title and logged instead of propagating.
                try {
                    startActivity(shareIntent);
                } catch (Exception e) {
                    Exception wrapped = new Exception("Couldn't start share intent for: " + shareable.getTitle(this), e);
                    EventTracker.getInstance(this).logException(wrapped);
                }
                break;
        }
    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.activity_list_scroll_layout;
    }

    @Override
    public final int getMenuResId() {
        return R.menu.menu_notify_share;
    }
}
