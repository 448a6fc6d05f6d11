/*
 * Lists the package names of the keyboard's distribution variants and tells whether the running
 * app uses a package other than the main kb package.
 */
package com.sylato.variants;

import android.content.Context;

public final class PackageVariants {

    private static String kbPackage = "com.sylato.fleksy.kb";

    private static String keyboardPackage = "com.sylato.fleksy.keyboard";

    private static String amazonPackage = "com.sylato.fleksy.amazon.keyboard";
    private static String samsungPackage = "com.sylato.fleksy.samsung.keyboard";
    private static String samsungGiftsPackage = "com.sylato.fleksy.samsung.gifts.keyboard";
    private static String omatePackage = "com.sylato.fleksy.kb.omate";
    private static String tclPackage = "com.sylato.fleksy.kb.tcl";
    private static String mobirooPackage = "com.mobiroo.n.fleksy.fleksykeyboard";

    /**
     * Compares the application's package name with kbPackage exactly: com.sylato.fleksy.kb gives
     * false, while the samsung or amazon package, or any other name, gives true.
     */
    public static boolean isNotMainPackage(final Context context) {
        final String main_package = kbPackage;
        final String current_package = context.getApplicationContext().getPackageName();
        return !current_package.equals(main_package);
    }

}
