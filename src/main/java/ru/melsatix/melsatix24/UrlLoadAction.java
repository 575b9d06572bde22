/*
 * Function0 that sets the refreshing flag and reloads the shared WebView with request headers. The
 * URL comes, in priority order, from the pending URL state, then the page currently shown, then
 * the entry stored for the selected tab, with defaultUrl used when that tab has no entry. When no
 * WebView is held, nothing is loaded, but the refreshing flag is still set.
 */
package ru.melsatix.melsatix24;

import android.content.Context;
import android.webkit.WebView;

import androidx.compose.runtime.MutableState;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class UrlLoadAction implements Function0 {
    public final MutableState webViewState;
    public final MutableState pendingUrlState;
    /**
     * Maps a tab value to a stored URL string that must be decrypted before it is loaded.
     */
    public final Map urlsByTab;
    public final String defaultUrl;
    public final MutableState refreshingState;
    public final Context context;
    public final MutableState tabState;

    public UrlLoadAction(MutableState webViewState, MutableState pendingUrlState, Map urlsByTab, String defaultUrl, MutableState refreshingState,
            Context context, MutableState tabState) {
        this.webViewState = webViewState;
        this.pendingUrlState = pendingUrlState;
        this.urlsByTab = urlsByTab;
        this.defaultUrl = defaultUrl;
        this.refreshingState = refreshingState;
        this.context = context;
        this.tabState = tabState;
    }

    @Override
    public final Object invoke() {
        MainActivityKt.setNotifyFlag(this.refreshingState, true);
        LinkedHashMap headers = MainActivityKt.buildHeaders(this.context, true);
        WebView webView = (WebView) this.webViewState.getValue();
        String url = webView != null ? webView.getUrl() : null;
        String pendingUrl = (String) this.pendingUrlState.getValue();
        // Prefer the stored URL, then the current page, then the selected tab's URL
        if (pendingUrl == null) {
            if (url == null) {
                String tab = (String) this.tabState.getValue();
                // A tab with no entry yields null from the map and so falls back to defaultUrl; a
                // tab that has an entry gets its stored string decrypted first.
                String encryptedUrl = (String) this.urlsByTab.get(tab);
                url = encryptedUrl != null ? AESObfuscator.INSTANCE.decrypt(encryptedUrl) : this.defaultUrl;
            }
        } else {
            url = pendingUrl;
        }
        // The WebView is read again instead of reusing the earlier reference; if it is null at
        // this point, loadUrl is skipped.
        WebView webView2 = (WebView) this.webViewState.getValue();
        if (webView2 != null) {
            webView2.loadUrl(url, headers);
        }
        return Unit.INSTANCE;
    }
}
