// Stand-in for AppMetrica's analytics client (io.appmetrica.analytics), which no served version
// matches here and which is not rebuilt: it keeps the calls of MyApplication working and sends nothing.
package io.appmetrica.analytics;

import android.app.Application;
import android.content.Context;

public final class AppMetrica {
    private static AppMetricaConfig activeConfig;
    private static boolean autoTracking;

    private AppMetrica() {
    }

    public static void activate(Context context, AppMetricaConfig config) {
        activeConfig = config;
    }

    public static void enableActivityAutoTracking(Application application) {
        autoTracking = activeConfig != null;
    }
}
