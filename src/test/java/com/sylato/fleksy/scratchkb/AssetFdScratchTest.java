package com.sylato.fleksy.scratchkb;

import android.content.res.AssetFileDescriptor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class AssetFdScratchTest {
    @Test
    public void openFd() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("encrypted/resourceArchive-en-US.jet");
        System.out.println("FDSCRATCH " + fd.getStartOffset() + " " + fd.getLength() + " " + fd.getFileDescriptor().valid());
        java.io.FileInputStream in = new java.io.FileInputStream(fd.getFileDescriptor());
        in.getChannel().position(fd.getStartOffset());
        byte[] b = new byte[20]; in.read(b);
        System.out.println("FDSCRATCH " + new String(b));
    }
}
