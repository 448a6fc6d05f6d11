/*
 * Turns an HTTP status and body into a CredentialsResponse. For a 200 body, it decrypts the
 * content with AES using the passphrase given at construction, then reads the access key, secret
 * key, security token and expiration date from the plaintext with KeyValueParser. Any other status
 * is passed through, with the body as the message.
 */
package com.sylato.fleksy.auth;

import java.security.AlgorithmParameters;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

public final class CredentialsDecryptor extends ResponseFactory {
    private final String passphrase;

    public CredentialsDecryptor(String passphrase) {
        this.passphrase = passphrase;
    }

    @Override
    public final Response createResponse(int statusCode, String body) {
        CredentialsResponse response;
        // Any exception in decoding, decryption or parsing becomes a 500 response carrying the
        // exception message; a body shorter than 16 bytes, for example, fails with a negative
        // array size.
        if (statusCode == 200) {
            try {
                String passphrase = this.passphrase;
                // Body is Base64: a 16-byte IV followed by the AES-CBC ciphertext; the key is the hex passphrase.
                byte[] decoded = Base64.decodeBase64(body.getBytes());
                byte[] iv = new byte[16];
                byte[] cipherText = new byte[(decoded.length - 16)];
                System.arraycopy(decoded, 0, iv, 0, 16);
                System.arraycopy(decoded, 16, cipherText, 0, decoded.length - 16);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                AlgorithmParameters instance = AlgorithmParameters.getInstance("AES");
                instance.init(new IvParameterSpec(iv));
                // Mode 2 is Cipher.DECRYPT_MODE, and the hex passphrase must decode to 16, 24 or
                // 32 bytes to form an AES key.
                cipher.init(2, new SecretKeySpec(Hex.decodeHex(passphrase.toCharArray()), "AES"), instance);
                String plaintext = new String(cipher.doFinal(cipherText));
                // A key missing from the plaintext yields null for that field rather than an
                // error.
                String accessKey = KeyValueParser.extractValue(plaintext, "accessKey");
                String secretKey = KeyValueParser.extractValue(plaintext, "secretKey");
                response = new CredentialsResponse(accessKey, secretKey, KeyValueParser.extractValue(plaintext, "securityToken"), KeyValueParser.extractValue(plaintext, "expirationDate"));
            } catch (Exception e) {
                response = new CredentialsResponse(500, e.getMessage());
            }
        } else {
            response = new CredentialsResponse(statusCode, body);
        }
        return response;
    }
}
