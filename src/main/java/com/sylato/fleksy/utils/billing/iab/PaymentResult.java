package com.sylato.fleksy.utils.billing.iab;

/**
 * The outcome of one billing step: a response code (0 is success) and its message.
 */
public final class PaymentResult {
    private final int code;
    private final String message;

    public PaymentResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public final int a() {
        return this.code;
    }

    public final String b() {
        return this.message;
    }

    public final boolean c() {
        return this.code == 0;
    }

    public final boolean d() {
        return !c();
    }

    @Override
    public final String toString() {
        return "PaymentResult: " + this.message + " (" + this.code + ")";
    }
}
