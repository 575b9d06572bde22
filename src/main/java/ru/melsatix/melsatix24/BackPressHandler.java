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
    public final MutableState state;

    public BackPressHandler(Context context, MutableState webViewState, MutableState state) {
        this.webViewState = webViewState;
        this.context = context;
        this.state = state;
    }

    @Override
    public final Object invoke() {
        WebView webView = (WebView) this.webViewState.getValue();
        if (webView == null || !webView.canGoBack()) {
            // A second back press within two seconds closes the activity
            long jCurrentTimeMillis = System.currentTimeMillis();
            // The state holds the time of the last press in milliseconds. A press at 5000 after
            // one at 3500 is 1500 ms later, which is under 2000, so the activity closes.
            if (jCurrentTimeMillis - ((Number) this.state.getValue()).longValue() < 2000) {
                Context context = this.context;
                // Finishing is skipped when the context is not an Activity.
                Activity activity = context instanceof Activity ? (Activity) context : null;
                if (activity != null) {
                    activity.finish();
                }
            } else {
                // A first press, or one after the window has passed, records its time and shows a
                // hint toast instead of exiting.
                this.state.setValue(Long.valueOf(jCurrentTimeMillis));
                Toast.makeText(this.context, "Нажмите ещё раз, чтобы выйти", 0).show();
            }
        } else {
            webView.goBack();
        }
        return Unit.INSTANCE;
    }
}
