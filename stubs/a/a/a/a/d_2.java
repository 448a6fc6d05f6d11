package a.a.a.a;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Fabric kit registry (obfuscated name d_2); the real SDK is not served.
 * It only keeps the kits it is given, so that the app's start-up can register them, and the
 * context they were registered with, which the kits' stand-ins read their settings from.
 */
public class d_2 {

    private static d_2 instance;

    private final Context context;
    private final List<Object> kits;

    private d_2(Context context, List<Object> kits) {
        this.context = context;
        this.kits = kits;
    }

    /** The application context the kits were registered with (Fabric hands it to its kits). */
    public static synchronized Context getContext() {
        return instance.context;
    }

    public static synchronized d_2 a(Context context, Object... kits) {
        instance = new d_2(context.getApplicationContext(), Collections.unmodifiableList(new ArrayList<>(Arrays.asList(kits))));
        return instance;
    }
}
