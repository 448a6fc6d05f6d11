package com.sylato.fleksy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FleksyApplicationTest {

    @Test
    public void startsTheApplicationAndResolvesTheLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof FleksyApplication);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(1, found.size());
        assertEquals("com.sylato.fleksy.settings.activities.MainActivity", found.get(0).activityInfo.name);
    }
}
