/*
 * An exception that carries an IabResult. The public constructors build that result from a
 * response code and message, and every constructor ends in the private one, which uses the
 * result's message as the exception text.
 */
package com.sylato.fleksy.utils.billing;

@SuppressWarnings("serial")
public final class PurchaseException extends Exception{
    // Refers to the response from Google
    IabResult result;

    private PurchaseException(IabResult r){
        this(r, null);
    }

    public PurchaseException(int response, String message){
        this(new IabResult(response, message));
    }

    private PurchaseException(IabResult r, Exception cause){
        super(r.message, cause);
        result = r;
    }

    public PurchaseException(int response, String message, Exception cause){
        this(new IabResult(response, message), cause);
    }

    public final IabResult getResult(){
        return result;
    }
}
