package com.sylato.fleksy.personalization.sources.gmail;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.FolderClosedException;
import javax.mail.MessageRemovedException;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

/**
 * Helper class to parse various parts in an email message.
 */
public class GmailParser {

    public static final String CONTENT_TYPE_TEXT_PLAIN = "text/plain";
    public static final String CONTENT_TYPE_MULTIPART_WILDCARD = "multipart/*";

    static {
        MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();

        mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
        mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
        mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
        mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
        mc.addMailcap("image/gif;;  x-java-content-handler=com.sun.mail.handlers.image_gif");
        mc.addMailcap("image/jpeg;; x-java-content-handler=com.sun.mail.handlers.image_jpeg");
        mc.addMailcap("image/png;;  x-java-content-handler=com.sun.mail.handlers.image_png");

        CommandMap.setDefaultCommandMap(mc);
    }

    /**
     * Find the parts in the email matching the list of content types.
     *
     * @param part
     *            The part. Could be a multipart or any part object.
     * @param contentTypes
     *            The list of content-types that the caller is interested in.
     * @return A map from content type to the part matching it.
     */
    public static Map<String, Part> findParts(Part part, String... contentTypes) {
        Map<String, Part> parts = new HashMap<String, Part>();
        collectParts(part, parts, contentTypes);
        return parts;
    }

    /** Collect the parts matching the content types. */
    private static void collectParts(Part part, Map<String, Part> parts, String... contentTypes) {
        try {
            if (part.isMimeType(CONTENT_TYPE_MULTIPART_WILDCARD)) {
                Multipart mp = (Multipart) part.getContent();
                int partCount = mp.getCount();
                for (int i = 0; i < partCount; i++) {
                    collectPartsRecursive(mp.getBodyPart(i), parts, contentTypes);
                }
            } else {
                for (String contentType : contentTypes) {
                    if (part.isMimeType(contentType)) {
                        if (!parts.containsKey(contentType)) {
                            parts.put(contentType, part);
                        }
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Unreadable part, skip it
        } catch (MessagingException e) {
            // Unreadable part, skip it
        } catch (IOException e) {
            // Unreadable part, skip it
        }
    }

    /** Helper method that collects matching parts, descending into nested multiparts */
    private static void collectPartsRecursive(Part part, Map<String, Part> parts,
            String... contentTypes) throws IOException, FolderClosedException,
            MessageRemovedException, MessagingException {
        try {
            if (part.isMimeType(CONTENT_TYPE_MULTIPART_WILDCARD)) {
                Multipart mp = (Multipart) part.getContent();
                if (mp == null) {
                    return;
                }
                int partCount = mp.getCount();
                for (int i = 0; i < partCount; i++) {
                    collectPartsRecursive(mp.getBodyPart(i), parts, contentTypes);
                }
            } else {
                for (String contentType : contentTypes) {
                    if (part.isMimeType(contentType)) {
                        if (!parts.containsKey(contentType)) {
                            parts.put(contentType, part);
                        }
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Unreadable part, skip it
        }
    }
}
