package ru.melsatix.melsatix24;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Back handler: it goes back in WebView history first, and otherwise needs two presses to exit.
 */
public final class BackPressHandler implements Function0 {
    public final MutableState webViewState;
    public final Context context;
    public final MutableState lastBackPressState;

    public BackPressHandler(Context context, MutableState webViewState, MutableState lastBackPressState) {
        this.webViewState = webViewState;
        this.context = context;
        this.lastBackPressState = lastBackPressState;
    }

    @Override
    public final Object invoke() {
        WebView webView = (WebView) this.webViewState.getValue();
        if (webView == null || !webView.canGoBack()) {
            // A second back press within two seconds closes the activity
            long now = System.currentTimeMillis();
            // lastBackPressState holds the time of the last press in milliseconds. A press at 5000
            // after one at 3500 is 1500 ms later, which is under 2000, so the activity closes.
            if (now - ((Number) this.lastBackPressState.getValue()).longValue() < 2000) {
                // Finishing is skipped when the context is not an Activity.
                Activity activity = this.context instanceof Activity ? (Activity) this.context : null;
                if (activity != null) {
                    activity.finish();
                }
            } else {
                // A first press, or one after the window has passed, records its time and shows a
                // hint toast instead of exiting.
                this.lastBackPressState.setValue(Long.valueOf(now));
                Toast.makeText(this.context, "Нажмите ещё раз, чтобы выйти", Toast.LENGTH_SHORT).show();
            }
        } else {
            webView.goBack();
        }
        return Unit.INSTANCE;
    }
}
