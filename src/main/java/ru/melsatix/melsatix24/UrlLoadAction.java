package ru.melsatix.melsatix24;

import android.content.Context;
import android.webkit.WebView;

import androidx.compose.runtime.MutableState;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Callback that reloads the WebView with request headers, choosing the URL in a fixed order of
 * precedence.
 */
public final class UrlLoadAction implements Function0 {
    public final MutableState webViewState;
    public final MutableState state;
    public final Object urlsByTab;
    public final String defaultUrl;
    public final MutableState notifyState;
    public final Context context;
    public final MutableState tabState;

    public UrlLoadAction(MutableState webViewState, MutableState state, Map urlsByTab, String defaultUrl, MutableState notifyState,
            Context context, MutableState tabState) {
        this.webViewState = webViewState;
        this.state = state;
        this.urlsByTab = urlsByTab;
        this.defaultUrl = defaultUrl;
        this.notifyState = notifyState;
        this.context = context;
        this.tabState = tabState;
    }

    @Override
    public final Object invoke() {
        // The notify flag is set before the URL is resolved, even when no WebView exists.
        MainActivityKt.setNotifyFlag(this.notifyState, true);
        LinkedHashMap map = MainActivityKt.buildHeaders(this.context, true);
        WebView webView = (WebView) this.webViewState.getValue();
        String url = webView != null ? webView.getUrl() : null;
        String str = (String) this.state.getValue();
        // Prefer the stored URL, then the current page, then the selected tab's URL
        if (str == null) {
            if (url == null) {
                String str2 = (String) this.tabState.getValue();
                // A tab with no map entry falls back to defaultUrl; a stored entry is decrypted
                // before it is used.
                String str3 = (String) ((Map) this.urlsByTab).get(str2);
                url = str3 != null ? AESObfuscator.INSTANCE.decrypt(str3) : this.defaultUrl;
            }
        } else {
            url = str;
        }
        // The WebView is read again rather than reusing the earlier reference, and nothing loads
        // when it is null.
        WebView webView2 = (WebView) this.webViewState.getValue();
        if (webView2 != null) {
            webView2.loadUrl(url, map);
        }
        return Unit.INSTANCE;
    }
}
