// Stand-in for AppMetrica's internal helper io.appmetrica.analytics.impl.oc, which ToggleRunnable
// passes a flag to: it keeps the flag and sends nothing.
package io.appmetrica.analytics.impl;

public final class oc {
    private boolean enabled;

    public static void a(oc target, boolean flag) {
        target.enabled = flag;
    }
}
