package com.sec.android.iap.lib.vo;

/**
 * Stand-in for the Samsung IAP SDK v3 (not served by any registry): a result code, 0 = OK.
 */
public class ErrorVo {
    private final int errorCode;

    public ErrorVo(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
