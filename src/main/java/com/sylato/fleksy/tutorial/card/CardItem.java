/*
 * Describes one tutorial card: its text lines, a key code, action codes and flags that switch
 * typing, swiping, candies and text clearing on or off. Every constructor funnels into the
 * four-argument one, and the others then override the flags that differ. When built with extra
 * data and hints, those arrays become queues that nextExtraData and nextExtraHint drain from the
 * front, with each data value moving into key. getTutorialLevel matches the card's text against
 * localized title strings to give a numeric tutorial stage.
 */
package com.sylato.fleksy.tutorial.card;

import android.content.Context;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.analytics.EventTracker;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class CardItem {
    public boolean  enableTyping        = false;
    public boolean  delaySwiping        = false;
    public boolean  onWordLearn         = false;
    public boolean  userClearText       = false;
    public boolean  showCandies         = false;
    public boolean  enableCandies       = false;
    public boolean  enableSwipe         = true;
    public String   appendText          = null;
    /**
     * Boxed so nextExtraData can set it to null once the extra data queue runs out; the -1 start
     * value is always replaced by a constructor.
     */
    public Integer  key                 = -1;
    public String[] textData;
    public List<Integer> actionData;
    public String[]            alternateText;
    public LinkedList<Integer> extraData;
    public LinkedList<String>  extraHints;
    public String[] simulateText;
    public String[] correctText;

    public CardItem(String[] textData, Integer key, Integer[] actionData, boolean enableTyping) {
        this.textData = textData;
        this.key = key;
        this.enableTyping = enableTyping;
        // Arrays.asList gives a fixed-size list backed by the caller's array, so adding to or
        // removing from actionData throws, and later writes to that array show through.
        this.actionData = Arrays.asList(actionData);
    }

    /**
     * Text-only card with key 0, no action codes and typing enabled.
     */
    public CardItem(String[] textData) {
        this(textData, 0, new Integer[0], true);
    }

    public CardItem(String[] textData, Integer[] extraData, String[] extraHints) {
        this(textData, 0, new Integer[0], true);
        // Copied into LinkedLists because the next* methods remove from the front; the fixed-size
        // Arrays.asList view would not allow that.
        this.extraData = new LinkedList<>(Arrays.asList(extraData));
        this.extraHints = new LinkedList<>(Arrays.asList(extraHints));
    }

    public CardItem(String[] textData, boolean userClearText, Integer key, Integer[] actionData,
                    boolean enableTyping) {
        this(textData, key, actionData, enableTyping);
        this.userClearText = userClearText;
    }

    public CardItem(String[] textData, String[] simulateText, String[] correctText, Integer key,
                    Integer[] actionData, boolean delaySwiping, boolean userClearText,
                    boolean enableSwipe, boolean onWordLearn) {
        // Typing is always off for this simulate-and-correct variant.
        this(textData, key, actionData, false);
        this.simulateText = simulateText;
        this.correctText = correctText;
        this.delaySwiping = delaySwiping;
        this.enableSwipe = enableSwipe;
        this.onWordLearn = onWordLearn;
        this.userClearText = userClearText;
    }

    public CardItem(String[] textData, Integer key, Integer[] actionData, boolean onWordLearn,
                    boolean userClearText, boolean enableSwipe, String appendText) {
        // Goes through the candy constructor, so this card has typing off, candies hidden and
        // enableCandies set to true.
        this(textData, key, actionData, false, false, true);
        this.appendText = appendText;
        this.onWordLearn = onWordLearn;
        this.userClearText = userClearText;
        this.enableSwipe = enableSwipe;
    }

    public CardItem(String[] textData, Integer key, Integer[] actionData, boolean enableTyping,
                    boolean showCandies, boolean enableCandies) {
        this(textData, key, actionData, enableTyping);
        this.enableCandies = enableCandies;
        this.showCandies = showCandies;
    }

    public CardItem(String[] textData, Integer key, Integer[] actionData, String[] alternateText,
                    boolean enableTyping, boolean showCandies, boolean enableCandies) {
        this(textData, key, actionData, enableTyping);
        this.alternateText = alternateText;
        this.enableCandies = enableCandies;
        this.showCandies = showCandies;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("\n");
        builder.append("CARDITEM:\n");
        builder.append("Flags: ");
        builder.append("Enable Typing: " + this.enableTyping);
        builder.append("\n");
        builder.append("Delay Swiping: " + this.delaySwiping);
        builder.append("\n");
        builder.append("On Word Learn: " + this.onWordLearn);
        builder.append("\n");
        builder.append("User Clear Text: " + this.userClearText);
        builder.append("\n");
        builder.append("Show candies: " + this.showCandies);
        builder.append("\n");
        builder.append("Enable candies: " + this.enableCandies);
        builder.append("\n");
        builder.append("Text Data:");
        builder.append("\n");
        String[] textData = this.textData;
        if(textData != null) {
            textData = this.textData;
            int i = 0;
            for(; i < textData.length; ++i) {
                builder.append(textData[i]);
                builder.append("\n");
            }
        }

        builder.append((appendText == null ? "Append Text: null" : "Append Text: " + appendText));
        builder.append("\n");
        builder.append((key == null ? "key: null" : "key: " + key));
        builder.append("\n");
        builder.append("Action Data:");
        builder.append("\n");
        if(actionData != null) {
            Iterator iterator = actionData.iterator();
            while(iterator.hasNext()) {
                builder.append(((Integer)iterator.next()));
                builder.append("\n");
            }
        }

        builder.append("Extra Data:");
        builder.append("\n");
        if(extraData != null) {
            Iterator iterator = extraData.iterator();
            while(iterator.hasNext()) {
                builder.append(((Integer)iterator.next()));
                builder.append("\n");
            }
        }

        builder.append("Extra Hints:");
        builder.append("\n");
        if(extraHints != null) {
            Iterator iterator = extraHints.iterator();
            while(iterator.hasNext()) {
                builder.append(((String)iterator.next()));
                builder.append("\n");
            }
        }

        builder.append("Simulate Text:");
        builder.append("\n");
        textData = this.simulateText;
        if(textData != null) {
            textData = this.simulateText;
            int i = 0;
            for(; i < textData.length; ++i) {
                builder.append(textData[i]);
                builder.append("\n");
            }
        }

        builder.append("Correct Text:");
        builder.append("\n");
        textData = this.correctText;
        if(textData != null) {
            textData = this.correctText;
            int i = 0;
            for(; i < textData.length; ++i) {
                builder.append(textData[i]);
                builder.append("\n");
            }
        }

        return builder.toString();
    }

    /**
     * Moves the head of the extra data queue into key, or sets key to null when the queue is
     * empty. extraData is set only by the extra-data constructor, so on any other card this call
     * throws a NullPointerException.
     */
    public final void nextExtraData() {
        if(extraData.isEmpty()) {
            key = null;
            return;
        }

        key = extraData.remove(0);
    }

    public final String nextExtraHint() {
        // LinkedList.remove(0) throws when the queue is empty, so check hasExtraHints first.
        return extraHints.remove(0);
    }

    public final boolean hasExtraHints() {
        return extraHints != null && !extraHints.isEmpty();
    }

    /**
     * Checks only that the queue exists, so it stays true after the queue is drained; at that
     * point nextExtraData sets key to null.
     */
    public final boolean hasExtraData() {
        return extraData != null;
    }

    public final boolean hasSimulateAndCorrect() {
        return simulateText != null && correctText != null ? true : false;
    }

    public final boolean hasAppendText() {
        return appendText != null;
    }

    // True if the given text contains any of this card's text entries
    private boolean matchesTextData(String text) {
        boolean matches;
        int index;
        for(index = 0; true; ++index) {
            if(index >= textData.length) {
                matches = false;
                break;
            }

            if(text.contains(this.textData[index])) {
                matches = true;
                break;
            }
        }

        return matches;
    }

    /**
     * The checks run in order and the first match wins, so the dictionary title gives 5 when input
     * is empty and 6 when input contains "awesome". A dictionary card whose input has other text
     * falls through, and may end at 0. For the finish title, the 9 check has to come before the 7
     * check because it adds one more condition: with the default hint in buffer, a tracked
     * progress of 8 gives 9 and any other progress gives 7. Cards with null or empty textData, or
     * that match nothing, give 0.
     */
    public final float getTutorialLevel(Context context, String buffer, String input) {
        float level = 8f;

        if(textData != null && textData.length > 0) {
            if(this.matchesTextData(context.getString(R.string.tutor_space_title))) {
                return 1f;
            }

            if(this.matchesTextData(context.getString(R.string.tutor_change_title))) {
                return 2f;
            }

            if(this.matchesTextData(context.getString(R.string.tutor_punct_title))) {
                return 3f;
            }

            if(this.matchesTextData(context.getString(R.string.tutor_delete_title))) {
                return 4f;
            }

            if(this.matchesTextData(context.getString(R.string.tutor_dict_title)) && input.isEmpty
                    ()) {
                return 5f;
            }

            if(this.matchesTextData(context.getString(R.string.tutor_dict_title)) && input.contains(
                    "awesome")) {
                return 6f;
            }

            if(this.matchesTextData(context.getString(R.string.tutor_ext_title))) {
                return 6.1f;
            }

            // Reads the progress that EventTracker has stored, so the result depends on progress
            // recorded earlier.
            if(this.matchesTextData(context.getString(R.string.tutor_finish_title)) && buffer
                    .contains(context.getString(R.string.tutor_defaultHint)) && EventTracker
                    .getInstance(context).getTutorialProgress() == 8f) {
                return 9f;
            }

            if(this.matchesTextData(context.getString(R.string.tutor_finish_title)) && buffer
                    .contains(context.getString(R.string.tutor_defaultHint))) {
                return 7f;
            }

            if(this.matchesTextData(context.getString(R.string.tutor_finish_title)) && buffer
                    .contains(context.getString(R.string.tutor_changeUpHint))) {
                // level still holds 8 here, so a finish card whose buffer shows the change-up hint
                // gives stage 8.
                return level;
            }
        }

        return 0f;
    }
}
