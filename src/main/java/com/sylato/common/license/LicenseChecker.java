package com.sylato.common.license;

import android.content.Context;

import com.sylato.variants.PackageVariants;

/**
 * Tells the paid app from the free one.
 */
public final class LicenseChecker {

    /**
     * The paid app is any variant package other than the free main package, and it counts only
     * when the install passes the integrity check.
     */
    public static boolean isPaidApp(Context context) {
        return PackageVariants.isNotMainPackage(context)
                && com.sylato.license.check.LicenseChecker.isValid(context);
    }
}
