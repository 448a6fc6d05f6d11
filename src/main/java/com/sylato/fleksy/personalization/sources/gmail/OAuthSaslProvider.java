package com.sylato.fleksy.personalization.sources.gmail;

import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslClientFactory;

/**
 * Registers the XOAUTH2 SASL mechanism: the client sends "user=<name>^Aauth=Bearer <token>^A^A",
 * with the token from the session property mail.imaps.sasl.mechanisms.oauth2.oauthToken.
 */
public final class OAuthSaslProvider extends Provider {

    public OAuthSaslProvider() {
        super("Google OAuth2 SASL Provider", 1.0, "XOAUTH2 SASL mechanism");
        put("SaslClientFactory.XOAUTH2", OAuthSaslClientFactory.class.getName());
    }

    public static final class OAuthSaslClientFactory implements SaslClientFactory {
        @Override
        public SaslClient createSaslClient(String[] mechanisms, String authorizationId, String protocol,
                String serverName, Map<String, ?> props, CallbackHandler cbh) {
            for (String mechanism : mechanisms) {
                if ("XOAUTH2".equals(mechanism)) {
                    return new OAuthSaslClient(authorizationId, (String) props.get("mail.imaps.sasl.mechanisms.oauth2.oauthToken"));
                }
            }
            return null;
        }

        @Override
        public String[] getMechanismNames(Map<String, ?> props) {
            return new String[]{"XOAUTH2"};
        }
    }

    private static final class OAuthSaslClient implements SaslClient {
        private final String user;
        private final String token;
        private boolean complete;

        OAuthSaslClient(String user, String token) {
            this.user = user;
            this.token = token;
        }

        @Override
        public String getMechanismName() {
            return "XOAUTH2";
        }

        @Override
        public boolean hasInitialResponse() {
            return true;
        }

        @Override
        public byte[] evaluateChallenge(byte[] challenge) {
            if (complete) {
                return new byte[0];
            }
            complete = true;
            return ("user=" + user + "\u0001auth=Bearer " + token + "\u0001\u0001").getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public boolean isComplete() {
            return complete;
        }

        @Override
        public byte[] unwrap(byte[] incoming, int offset, int len) {
            throw new IllegalStateException();
        }

        @Override
        public byte[] wrap(byte[] outgoing, int offset, int len) {
            throw new IllegalStateException();
        }

        @Override
        public Object getNegotiatedProperty(String propName) {
            return null;
        }

        @Override
        public void dispose() {
        }
    }
}
