/*
 * Snapshots an installed application's package name, user-visible label and icon from the
 * PackageManager at construction.
 */
package com.sylato.fleksy.utils.notifications;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public final class ShareTarget {
    private String packageName;
    private String label;
    private Drawable icon;

    public ShareTarget(Context context, ApplicationInfo info) throws PackageManager.NameNotFoundException {
        final PackageManager packageManager = context.getPackageManager();
        packageName = info.packageName;
        label = packageManager.getApplicationLabel(info).toString();
        // getApplicationIcon by package name throws NameNotFoundException if the package cannot be
        // found, and the constructor passes that on to its caller.
        icon = packageManager.getApplicationIcon(info.packageName);
    }

    public final String getPackageName() {
        return packageName;
    }

    public final String getLabel() {
        return label;
    }

    public final Drawable getIcon() {
        return icon;
    }
}
