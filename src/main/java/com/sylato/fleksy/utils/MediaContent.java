/*
 * MediaContent holds one media item: its source, format, url or thumbnail, identifier, caption and
 * status flags. A source given as a string is matched to a ContentSource by its label, and
 * constructors that take a source but no format derive the format from that source. getFormatLabel
 * turns the format into a label string from resources, and toString summarizes source, format and
 * url.
 */
package com.sylato.fleksy.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.sylato.fleksy.kb.R;

public final class MediaContent {
    public enum ContentFormat {
        GIF("gif"),
        PNG("png"),
        JPEG("jpeg"),
        MP4("mp4"),
        /**
         * BANNER and LINK carry an empty extension, so toString prints nothing after "Content
         * Format: " for them.
         */
        BANNER(""),
        LINK("");

        private final String extension;

        ContentFormat(final String extension) {
            this.extension = extension;
        }

        public final String getExtension() {
            return this.extension;
        }
    }

    public enum ContentSource {
        GIF("GIF"),
        IMOJI("Imoji"),
        URX("URX"),
        FLEKSY("Fleksy"),
        UNKNOWN("unknown");
        /**
         * The label is the exact text fromSourceName compares against, and the match is
         * case-sensitive.
         */
        private final String label;

        ContentSource(final String label) {
            this.label = label;
        }

        public final String getLabel() {
            return this.label;
        }
    }

    public ContentFormat format;
    public Bitmap thumbnail;
    public String url;
    public String identifier;
    public String[] tags;
    public boolean pending = false;
    public ContentSource source;
    public String title;
    public String caption;
    public boolean loaded;

    /**
     * Only source and format are set here; url, identifier, caption and thumbnail stay null.
     */
    public MediaContent(ContentSource source, ContentFormat format) {
        this.source = source;
        this.format = format;
    }

    // sets source, identifier and caption, and derives the format from the source
    private MediaContent(ContentSource source, String identifier, String caption) {
        this.source = source;
        this.identifier = identifier;
        this.caption = caption;

        // guess the format based on the source
        switch (source) {
            case GIF:
                this.format = ContentFormat.GIF;
                break;

            case IMOJI:
                this.format = ContentFormat.PNG;
                break;

            case URX:
                this.format = ContentFormat.LINK;
                break;

            case FLEKSY:
                this.format = ContentFormat.PNG;
                break;

            default:
                this.format = ContentFormat.LINK;
                break;
        }
    }

    public MediaContent(ContentSource source, String url, String identifier, String caption) {
        this(source, identifier, caption);
        this.url = url;
    }

    /**
     * The string is resolved first, so "GIF" gives source GIF and format GIF, but "gif" gives
     * UNKNOWN and format LINK.
     */
    public MediaContent(String source, String url, String identifier, String caption) {
        this(fromSourceName(source), identifier, caption);
        this.url = url;
    }

    /**
     * A thumbnail is stored instead of a url, so url stays null and toString shows "URL: null".
     */
    public MediaContent(String source, Bitmap thumbnail, String identifier, String caption) {
        this(fromSourceName(source), identifier, caption);
        this.thumbnail = thumbnail;
    }

    /**
     * Each label is tried in turn and anything unmatched stays UNKNOWN; a null source throws
     * NullPointerException at the first equals call.
     */
    public static ContentSource fromSourceName(final String source) {
        ContentSource contentSourceName = ContentSource.UNKNOWN;

        if (source.equals(ContentSource.GIF.getLabel())) {
            contentSourceName = ContentSource.GIF;
        } else if (source.equals(ContentSource.IMOJI.getLabel())) {
            contentSourceName = ContentSource.IMOJI;
        } else if (source.equals(ContentSource.URX.getLabel())) {
            contentSourceName = ContentSource.URX;
        } else if (source.equals(ContentSource.FLEKSY.getLabel())) {
            contentSourceName = ContentSource.FLEKSY;
        }

        return contentSourceName;
    }

    public final String getFormatLabel(final Context context){
        String formatLabel;
        // JPEG has no case and falls to the default, returning the literal "unknown" rather than a
        // resource string.
        switch (this.format){
            case PNG:
                formatLabel = context.getString(R.string.analytics_event_prop_label_sticker);
                break;

            case GIF:
                formatLabel = context.getString(R.string.analytics_event_prop_label_gif);
                break;

            case MP4:
                formatLabel = context.getString(R.string.analytics_event_prop_label_video);
                break;

            case LINK:
                formatLabel = context.getString(R.string.analytics_event_prop_label_link);
                break;

            case BANNER:
                formatLabel = context.getString(R.string.analytics_event_prop_label_banner);
                break;

            default:
                formatLabel = "unknown";
                break;
        }

        return formatLabel;
    }

    @Override
    public final String toString(){
        // Both source and format must be non-null here, since their getters are called directly; a
        // null url is printed as "null".
        final String sb = "Content Source: " + source.getLabel() + "\n" +
                "Content Format: " + format.getExtension() + "\n" +
                "URL: " + url + "\n";

        return sb;
    }
}
