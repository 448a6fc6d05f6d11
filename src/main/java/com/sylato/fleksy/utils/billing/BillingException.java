/*
 * Checked exception for billing errors, built with or without a detail message.
 */
package com.sylato.fleksy.utils.billing;

@SuppressWarnings("serial")
public final class BillingException extends Exception{
    public BillingException(){
        super();
    }

    public BillingException(String message){
        super(message);
    }
}
