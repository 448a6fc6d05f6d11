/*
 * Collects text from a Gmail account's recent sent mail for personalization. onHandleIntent reads
 * the account address and OAuth token from the intent and opens an IMAP-over-SSL store that
 * authenticates through SASL. It fetches the newest sent messages with getRecentSentMessages,
 * takes each message's plain-text part through GmailParser, and trims it to the sender's own lines
 * with getReplyText. The resulting JSON array goes to finishCollection with a success flag.
 */
package com.sylato.fleksy.personalization.sources.gmail;

import android.content.Intent;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPSSLStore;
import com.sun.mail.imap.IMAPStore;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.personalization.sources.BasePersonalizationService;

import org.json.JSONArray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;

/**
 * Fetches the recent sent messages of an oauth2-enabled email account from GMail
 */
public class GmailIntentService extends BasePersonalizationService {

    /**
     * Upper bound on fetched messages; only the newest this many are read.
     */
    final static int MAX_SENT_MESSAGES = 150;
    final static int NOTIFICATION_ID = 10005;

    /**
     * Sets the base class's per-source settings: raw output file, preference key, title and
     * notification id.
     */
    public GmailIntentService() {
        super("GmailIntentService");
        rawFileName = "gmail_raw.json";
        prefKeyStringId = R.string.personalization_prefs_gmail_key;
        titleStringId = R.string.gmail_preference_title;
        notificationId = NOTIFICATION_ID;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        updateStatus(1);

        String addressToAuth = intent.getStringExtra("usernameKey");
        String accessToken = intent.getStringExtra("gmailTokenKey");

        JSONArray rawExtractedEntries = new JSONArray();
        try {
            Security.addProvider(new OAuthSaslProvider());

            Properties props = new Properties();
            props.put("mail.imaps.sasl.enable", "true");
            props.put("mail.imaps.sasl.mechanisms", "");
            // The token travels to the SASL provider as a session property; a null token makes
            // Properties.put throw, ending in an unsuccessful collection.
            props.put("mail.imaps.sasl.mechanisms.oauth2.oauthToken", accessToken);

            Session session = Session.getInstance(props);
            session.setDebug(false);

            IMAPSSLStore store = new IMAPSSLStore(session, null);

            // The port is parsed from a string resource, so a non-numeric value throws
            // NumberFormatException, caught below.
            store.connect(getString(R.string.imap_host), Integer.parseInt(getString(R.string.imap_port)), addressToAuth, "");

            Message[] folderEmails = getRecentSentMessages(store, MAX_SENT_MESSAGES);

            for (Message email : folderEmails) {
                // The content types of the email we want to read.
                String[] keywordCheckContentTypes = new String[] {
                        GmailParser.CONTENT_TYPE_TEXT_PLAIN
                };

                // GmailParser keeps only the first text/plain part found depth-first; messages
                // without one add no entry.
                Map<String, Part> partMap = GmailParser.findParts(email,
                        keywordCheckContentTypes);
                Part part = partMap.get(GmailParser.CONTENT_TYPE_TEXT_PLAIN);
                if (part != null) {
                    String content = part.getContent().toString();
                    String extractedEntry = getReplyText(content);
                    rawExtractedEntries.put(extractedEntry);
                }
            }

            store.close();

            finishCollection(rawExtractedEntries, true);

        } catch (MessagingException | IOException e) {
            // Entries gathered before the failure are still handed on, flagged as unsuccessful.
            finishCollection(rawExtractedEntries, false);
        } catch (Exception e) {
            // A GmailFolderException or NumberFormatException ends up here.
            finishCollection(rawExtractedEntries, false);
        }
    }

    /**
     * Picks the first listed folder that carries both the \Sent and \HasNoChildren attributes, and
     * throws GmailFolderException when none matches.
     */
    private Message[] getRecentSentMessages(IMAPStore store, int maxCount) throws GmailFolderException, MessagingException {
        IMAPFolder sentFolder = null;
        for (Folder folder : store.getDefaultFolder().list("*")) {
            // Take the first folder marked as sent that has no children
            IMAPFolder imapFolder = (IMAPFolder) folder;
            List<String> attributes = new ArrayList<String>();
            Collections.addAll(attributes, imapFolder.getAttributes());
            if (attributes.contains("\\Sent")
                    && attributes.contains("\\HasNoChildren")) {
                sentFolder = imapFolder;
                break;
            }
        }
        if (sentFolder == null) {
            throw new GmailFolderException(this,
                    "Could not find folder in gmail server, most likely localization issue");
        }

        sentFolder.open(Folder.READ_ONLY);
        int msgsCount = sentFolder.getMessageCount();
        if (msgsCount < maxCount) {
            return sentFolder.getMessages();
        }
        // IMAP message numbers are 1-based and the range is inclusive, so 400 messages with
        // maxCount 150 yields 251..400, exactly 150.
        return sentFolder.getMessages(msgsCount - maxCount + 1, msgsCount);
    }

    private static String getReplyText(String message) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new StringReader(message));

        String line;
        int line_count = 0;

        try {
            // readLine runs before the count check, so at most 30 lines are examined.
            while ((line = reader.readLine()) != null
                    && line_count < 30) {
                if (line.contentEquals("---------- Forwarded message ----------")) {
                    break;
                } else if (!line.startsWith(">") && !(line.startsWith("") && line.endsWith("wrote:"))) {
                    // Quoted lines starting with ">" and attribution lines ending in "wrote:" are
                    // dropped; each kept line gets a trailing newline.
                    sb.append(line + "\n");
                }
                // Skipped quote lines count towards the limit too
                line_count++;
            }
        } catch (Exception e) {
            // Don't really care, just finish here.
        }
        return sb.toString();
    }
}
