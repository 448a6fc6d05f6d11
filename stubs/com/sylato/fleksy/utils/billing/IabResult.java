package com.sylato.fleksy.utils.billing;

/**
 * Stand-in for the Google Play billing sample's IabResult (a Play billing helper class, not
 * served as a library): a response code and its message.
 */
public class IabResult {
    int response;
    String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (" + response + ")";
    }
}
