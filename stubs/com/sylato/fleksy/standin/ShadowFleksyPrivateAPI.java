package com.sylato.fleksy.standin;

import com.sylato.fleksy.internal.api.FleksyPrivateAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Stand-in for the natives of FleksyPrivateAPI (speed-game side of library "Fleksy", not served):
 * while gaming it keeps the events it is given and writes them, one a line, to the data file.
 */
@Implements(FleksyPrivateAPI.class)
public class ShadowFleksyPrivateAPI {
    private static boolean gaming;
    private static String dataFilePath;
    private static final StringBuilder events = new StringBuilder();

    @Implementation
    protected void setIsGaming(boolean isGaming) {
        synchronized (events) {
            gaming = isGaming;
        }
    }

    @Implementation
    protected void processEventData(String eventData) {
        synchronized (events) {
            if (gaming) {
                events.append(eventData).append('\n');
            }
        }
    }

    @Implementation
    protected void setDataCollectionFilePath(String path) {
        synchronized (events) {
            dataFilePath = path;
        }
    }

    @Implementation
    protected String writeGameDataToFile() {
        synchronized (events) {
            if (dataFilePath == null) {
                return null;
            }
            try (FileWriter writer = new FileWriter(new File(dataFilePath), true)) {
                writer.write(events.toString());
                events.setLength(0);
                return dataFilePath;
            } catch (IOException e) {
                return null;
            }
        }
    }
}
