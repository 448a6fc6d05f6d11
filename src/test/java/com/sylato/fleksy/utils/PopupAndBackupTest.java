package com.sylato.fleksy.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.FrameLayout;

import com.sylato.fleksy.ui.views.widgets.BubbleTooltip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PopupAndBackupTest {

    @Test
    public void tooltipsShowAtTheGivenPointAndFadeAway() {
        Application app = RuntimeEnvironment.getApplication();
        FrameLayout parent = new FrameLayout(app);

        PopupManager.show(200, 300, 4, 4000, "first", parent);
        BubbleTooltip first = (BubbleTooltip) parent.getChildAt(0);
        assertEquals("first200300", first.getTag());
        // Direction 4 hangs the bubble above the anchor point
        assertTrue(first.getY() < 300);

        PopupManager.show(200, 300, 4, 4000, "second", parent);
        assertEquals("second200300", parent.getChildAt(parent.getChildCount() - 1).getTag());
        PopupManager.dismissCurrent();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(0, parent.getChildCount());
    }

    @Test
    public void theWordListPreferencesHaveABackupAgent() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(FleksyPreferencesBackupAgent.class.getName(), app.getApplicationInfo().backupAgentName);
    }
}
