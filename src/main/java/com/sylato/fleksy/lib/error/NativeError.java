/*
 * An Error whose stack trace lists the frames in the static natSt array before the captured Java
 * frames, with the thread id appended to the message.
 */
package com.sylato.fleksy.lib.error;

public class NativeError extends Error {

    private static final long serialVersionUID = 1L;
    /**
     * Read by fillInStackTrace, which the Throwable constructor runs, so its contents at
     * construction time end up in each new error.
     */
    static StackTraceElement[] natSt = new StackTraceElement[0];

    public NativeError(String message, int tid) {
        super(message + " in thread " + tid);
    }

    @Override
    public Throwable fillInStackTrace() {
        super.fillInStackTrace();
        StackTraceElement[] javaStack = getStackTrace();
        // With 3 native and 5 Java frames the array holds 3 + 5 - 1 = 7, because index 0 of the
        // Java stack, the frame of this method, is skipped.
        StackTraceElement[] stack = new StackTraceElement[javaStack.length + natSt.length - 1];
        int pos = 0;

        // Copy native stack trace.
        for (int i = 0; i < natSt.length; i++) {
            stack[pos++] = natSt[i];
        }

        // Copy rest of Java stack trace (skip this function).
        for (int i = 1; i < javaStack.length; i++) {
            stack[pos++] = javaStack[i];
        }
        setStackTrace(stack);
        return this;
    }
}
