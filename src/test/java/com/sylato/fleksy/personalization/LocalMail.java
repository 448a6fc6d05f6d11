package com.sylato.fleksy.personalization;

import android.content.Context;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.DummySSLServerSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sylato.fleksy.kb.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.mail.Flags;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A local IMAPS mail server on the imap_host/imap_port setting: GreenMail holds the mailboxes, and
 * a TLS front (with GreenMail's test key) passes the session on to it, giving its "Sent" folder the \Sent special-use
 * attribute (RFC 6154) that GreenMail's LIST leaves out. The client trusts the front's test
 * certificate while the server runs.
 */
final class LocalMail {

    private final GreenMail greenMail;
    private final ServerSocket front;
    private final SSLContext previousDefault;

    private LocalMail(GreenMail greenMail, ServerSocket front, SSLContext previousDefault) {
        this.greenMail = greenMail;
        this.front = front;
        this.previousDefault = previousDefault;
    }

    static LocalMail start(Context context) throws Exception {
        GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort());
        greenMail.start();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(new DummySSLServerSocketFactory().getKeyStore(), "changeit".toCharArray());
        SSLContext serving = SSLContext.getInstance("TLS");
        serving.init(keys.getKeyManagers(), null, null);
        ServerSocket front = serving.getServerSocketFactory().createServerSocket(
                Integer.parseInt(context.getString(R.string.imap_port)), 50,
                InetAddress.getByName(context.getString(R.string.imap_host)));
        SSLContext previous = SSLContext.getDefault();
        SSLContext trusting = SSLContext.getInstance("TLS");
        trusting.init(null, new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        SSLContext.setDefault(trusting);
        LocalMail mail = new LocalMail(greenMail, front, previous);
        Thread acceptor = new Thread(mail::accept);
        acceptor.setDaemon(true);
        acceptor.start();
        return mail;
    }

    /** Adds a plain text message, with any text attachments, to a folder of the user's mailbox, creating both as needed. */
    void put(String email, String folder, String body, String... attachments) throws Exception {
        GreenMailUser user = greenMail.getUserManager().getUser(email);
        if (user == null) {
            user = greenMail.setUser(email, email, "");
        }
        com.icegreen.greenmail.imap.ImapHostManager host = greenMail.getManagers().getImapHostManager();
        com.icegreen.greenmail.store.MailFolder box = host.getFolder(user, folder);
        if (box == null) {
            box = host.createMailbox(user, folder);
        }
        MimeMessage message = new MimeMessage(Session.getInstance(new java.util.Properties()));
        message.setFrom(email);
        message.setSubject("re");
        if (attachments.length == 0) {
            message.setText(body);
        } else {
            javax.mail.internet.MimeMultipart parts = new javax.mail.internet.MimeMultipart();
            for (int i = -1; i < attachments.length; i++) {
                javax.mail.internet.MimeBodyPart part = new javax.mail.internet.MimeBodyPart();
                part.setText(i < 0 ? body : attachments[i]);
                parts.addBodyPart(part);
            }
            message.setContent(parts);
        }
        message.saveChanges();
        box.appendMessage(message, new Flags(), new Date());
    }

    void stop() throws IOException {
        SSLContext.setDefault(previousDefault);
        front.close();
        greenMail.stop();
    }

    private void accept() {
        try {
            while (true) {
                Socket client = front.accept();
                Socket server = new Socket("127.0.0.1", greenMail.getImap().getPort());
                pump(client.getInputStream(), server.getOutputStream(), false);
                pump(server.getInputStream(), client.getOutputStream(), true);
            }
        } catch (IOException closed) {
            // The front was stopped.
        }
    }

    private static void pump(InputStream from, OutputStream to, boolean markSent) {
        Thread thread = new Thread(() -> {
            try {
                InputStream in = new BufferedInputStream(from);
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) >= 0) {
                    line.write(b);
                    if (b == '\n' || (!markSent && in.available() == 0)) {
                        String text = line.toString("ISO-8859-1");
                        if (markSent && text.startsWith("* LIST (") && text.trim().endsWith(" \"Sent\"")) {
                            text = "* LIST (\\HasNoChildren \\Sent" + (text.charAt(8) == ')' ? "" : " ") + text.substring(8);
                        }
                        to.write(text.getBytes(StandardCharsets.ISO_8859_1));
                        to.flush();
                        line.reset();
                    }
                }
            } catch (IOException closed) {
                // Either side closed the connection.
            } finally {
                try {
                    to.close();
                } catch (IOException ignored) {
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
