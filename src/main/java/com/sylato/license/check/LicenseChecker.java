package com.sylato.license.check;

import android.content.Context;

import com.sylato.fleksy.utils.DeviceUtils;

/**
 * Integrity check of the running install: it is valid only when the package is signed with the
 * release certificate.
 */
public final class LicenseChecker {

    private static final int EXPECTED_HASH = -100515643;
    private static final String EXPECTED_MD5 = "2e:a2:44:66:74:08:de:44:13:91:35:e0:ed:0c:64:cf";
    private static final String EXPECTED_SHA = "ad:81:24:4a:f9:b6:07:bf:38:3f:dd:ff:d6:d9:30:0b:84:bf:0c:b7";

    /**
     * An unsigned or differently signed package, or one whose signature cannot be read, is not
     * valid.
     */
    public static boolean isValid(Context context) {
        DeviceUtils.PackageSignature signature = DeviceUtils.getPackageSignature(context, context.getPackageName());
        return signature != null &&
                signature.hash == EXPECTED_HASH &&
                EXPECTED_MD5.equalsIgnoreCase(signature.md5) &&
                EXPECTED_SHA.equalsIgnoreCase(signature.sha);
    }
}
