package com.sylato.variants;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageVariantsTest {

    @Test
    public void onlyTheKeyboardPackageIsTheMainPackage() {
        Context app = RuntimeEnvironment.getApplication();
        assertFalse(PackageVariants.isNotMainPackage(app));

        Context variant = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public String getPackageName() {
                return "com.sylato.fleksy.samsung.keyboard";
            }
        };
        assertTrue(PackageVariants.isNotMainPackage(variant));
    }
}
