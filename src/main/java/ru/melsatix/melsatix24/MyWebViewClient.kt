package ru.melsatix.melsatix24

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

/**
 * Кастомный WebViewClient для отслеживания URL-адресов,
 * таймаута загрузки и доступа к интернет-ресурсам.
 */
class MyWebViewClient(
    private val currentUrl: MutableState<String?>, // ✅ URL текущей страницы
    private val isLoadingState: MutableState<Boolean>, // ⏳ Флаг загрузки
    private val loadingIndicatorState: MutableState<Boolean>, // ⏳ Индикатор загрузки для UI
    private val timeoutJobState: MutableState<Job?>, // 🕒 Таймер для фиксированного таймаута
    private val scope: CoroutineScope, // 🌐 Корутина для таймера
    private val allowedUrlPrefixes: List<String>, // ✅ Разрешённые страницы
    private val pendingUrlState: MutableState<String?>, // 🕓 Последняя цель перехода
    private val isAllowedPageState: MutableState<Boolean>, // 🔒 Не на разрешённой ли странице?
    private val pendingNavigationState: MutableState<Boolean?>, // ⏳ Отложенная навигация
    private val context: Context, // ✅ Контекст нужно передать для buildHeaders()
    private val accessGrantedState: MutableState<Boolean?>,
    private val appContext: Context,
    private val errorVisibleState: MutableState<Boolean>
) : WebViewClient() {

    /**
     * Counts access checks started; it is never reset, so after maxRetries checks no new check is
     * started and only a cached result can be applied.
     */
    private var retryCount = 0
    private var lastRequestTime = 0L
    private var lastAccessResult: Boolean? = null
    private var requestInProgress = false
    private val maxRetries = 2
    /**
     * 300_000 ms = 5 min; used both as the page-load indicator timeout and as the age after which
     * a cached access result counts as stale.
     */
    private val timeoutMillis = 300_000L // 5 * 60 * 1000

    /**
     * Отслеживание загрузки URL
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // ✅ Независимое обновление флага загрузки
        setVisibleFlag(loadingIndicatorState, false)
        // ✅ Независимое обновление флага загрузки
        if (isLoadingState.readBoolState()) {
            isLoadingState.value = false
        }
        // ✅ Получение адреса текущей страницы
        currentUrl.value = url
        // 🔒 Обновляем флаг принадлежности к "белому списку"
        val isAllowed = url?.let { u ->
            allowedUrlPrefixes.any { prefix -> u.contains(prefix, ignoreCase = true) }
        } ?: false
        // 🔒 Не на разрешённой ли странице?
        if (isAllowed != isAllowedPageState.value) {
            isAllowedPageState.value = isAllowed
            if (isAllowed) pendingNavigationState.value = null // ⏳ Сбрасываем отложенную навигацию
        }
        // ✅ Проверяем: дошли ли мы до ожидаемой страницы
        pendingUrlState.value?.let { pending ->
            if (url?.contains(pending) == true) {
                pendingUrlState.value = null
            }
        }
        // ✅ Для страниц товара дополнительно сбрасываем ожидаемый адрес
        if (url?.contains("/product/") == true && pendingUrlState.value != null) {
            // Here pendingUrlState was already cleared by the check above whenever url contains
            // it, so this branch only acts if that check left it non-null.
            if (url.contains(pendingUrlState.value!!)) {
                pendingUrlState.value = null
            }
        }
        // ✅ Отменяем таймер, если загрузка завершилась
        timeoutJobState.value?.cancel()
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
        super.onPageStarted(view, url, favicon)
        /**
         * Отслеживание перехода по ссылкам внутри приложения
         */
        currentUrl.value = url
        /**
         * ✅ Автоматический запуск лоадера — только если флаг загрузки
         * ещё не выставлен.
         */
        if (!isLoadingState.readBoolState()) {
            setVisibleFlag(loadingIndicatorState, true)
        }
        // ✅ Отменяем прошлый таймер
        timeoutJobState.value?.cancel()
        // ✅ Стартуем независимый таймер для индикатора
        timeoutJobState.value = scope.launch {
            // Runs in the given scope; if the page never finishes, after 5 minutes the indicator
            // and loading flag are forced off.
            delay(timeoutMillis)
            // По истечении таймаута гасим индикатор и флаг загрузки
            setVisibleFlag(loadingIndicatorState, false)
            if (isLoadingState.value) {
                isLoadingState.value = false
            }
        }
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)

        // 🔸 Если интернета нет — скрываем WebView
        val isOnline = hasInternetConnection(appContext)

        // The WebView is hidden only when the device is offline; online errors leave it visible.
        if (!isOnline) {
            view?.visibility = View.GONE
            setPendingFlag(errorVisibleState, false)
        }
        setVisibleFlag(loadingIndicatorState, false)
        setNotifyFlag(isLoadingState, false)
        /**
         * Обрабатываем только ошибки основного фрейма (а не iframe/img/script):
         * ERROR_TIMEOUT - таймаут соединения
         * ERROR_CONNECT - не удалось подключиться к серверу
         * ERROR_HOST_LOOKUP - не удалось разрешить имя хоста (DNS)
         */
        if (
            request?.isForMainFrame == true && error != null &&
            (error.errorCode == WebViewClient.ERROR_TIMEOUT || error.errorCode == WebViewClient.ERROR_CONNECT)
        ) {
            Log.e("WEBVIEW", "Connection/timeout: ${request.url}")
            setPendingFlag(errorVisibleState, false)
            setVisibleFlag(loadingIndicatorState, false)
            setNotifyFlag(isLoadingState, false)
        }
        // ✅ DNS error
        else if (
            request?.isForMainFrame == true && error != null &&
            error.errorCode == WebViewClient.ERROR_HOST_LOOKUP
        ) {
            Log.e("WEBVIEW", "DNS error / host not resolved: ${request.url}")
            setPendingFlag(errorVisibleState, false)
            setVisibleFlag(loadingIndicatorState, false)
            setNotifyFlag(isLoadingState, false)
        }
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse
    ) {
        super.onReceivedHttpError(view, request, errorResponse)

        // Subresource HTTP errors are ignored; only main-frame status codes are logged.
        if (!request.isForMainFrame) return
        val code = errorResponse.statusCode

        Log.e("WEBVIEW", "HTTP $code url=${request.url}")
    }

    // 🔐🔐🔐 ==== Блок проверки доступа к серверу ==== 🔐🔐🔐
    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest
    ): WebResourceResponse? {
        val url = request.url.toString()
        if (
            request.isForMainFrame &&
            url.startsWith(AESObfuscator.decrypt(AESObfuscator.encrypt("https://www.city-portal.example")))
        ) {
            val now = System.currentTimeMillis()
            val result = lastAccessResult
            // A new check starts only when there is no result or it is older than timeoutMillis,
            // fewer than maxRetries checks were made, and none is running.
            if (
                // Ещё не проверяли или прошлый результат устарел
                (result == null || now - lastRequestTime > timeoutMillis) &&
                // Лимит попыток не исчерпан и проверка сейчас не выполняется
                retryCount < maxRetries && !requestInProgress
            ) {
                // Set before launching so parallel main-frame requests on the WebView network
                // thread do not start a second check.
                requestInProgress = true
                retryCount++
                lastRequestTime = now
                // A fresh scope, not the injected one, so the check is not tied to the caller's
                // scope lifetime.
                CoroutineScope(Dispatchers.IO).launch {
                    val ok = url.isUrlReachable()
                    lastAccessResult = ok
                    requestInProgress = false
                    withContext(Dispatchers.Main) {
                        // Проверка завершена, но доступ ещё не определён
                        if (accessGrantedState.value == null) {
                            accessGrantedState.value = ok // false или true
                        }
                    }
                }
            } else if (result != null) {
                // shouldInterceptRequest runs off the main thread, so Compose state is written on
                // Main.
                CoroutineScope(Dispatchers.Main).launch {
                    // Результат уже известен — сразу выставляем его, если доступ ещё не определён
                    if (accessGrantedState.value == null) {
                        accessGrantedState.value = result
                    }
                }
            }
        }
        // The request itself is never blocked or replaced; the check only sets state.
        return super.shouldInterceptRequest(view, request)
    }
    // 🔐🔐🔐 ==== Окончание блока проверки доступа ==== 🔐🔐🔐

    /**
     * Обработка ссылок: tel, mailto и ссылки приложений открываем во внешних приложениях,
     * http/https загружаем в WebView с нашими заголовками.
     * */
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        // false lets the WebView handle the load itself.
        if (view == null || request == null) return false
        val uri = request.url ?: return false
        return when (uri.scheme?.lowercase()) {
            "tel" -> {
                // Открываем панель набора номера
                try {
                    // ACTION_DIAL opens the dialer with the number; it does not place the call.
                    view.context.startActivity(Intent(Intent.ACTION_DIAL, uri))
                } catch (_: Exception) {
                    // Игнорируем, если нет приложения для набора номера
                }
                true
            }

            "mailto" -> {
                try {
                    view.context.startActivity(Intent(Intent.ACTION_SENDTO, uri))
                } catch (_: Exception) {
                    // Игнорируем, если нет почтового клиента
                }
                true
            }

            "http", "https" -> {
                // Обычные http/https ссылки — загружаем в WebView
                view.loadUrl(uri.toString(),
                    buildHeaders(context, rideHostOnly = isPortalHost(uri))
                )
                true
            }

            else -> {
                // Ссылки приложений отдаём системе
                try {
                    view.context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (_: Exception) {
                    // Игнорируем, если нет подходящего приложения
                }
                true
            }
        }
    }

    /**
     * Scheme and host must both match case-insensitively; port and path are not compared.
     */
    private fun isPortalHost(uri: Uri): Boolean {
        val base = Uri.parse(AESObfuscator.decrypt(AESObfuscator.encrypt("https://www.city-portal.example")))
        return uri.scheme.equals(base.scheme, ignoreCase = true) &&
            uri.host.equals(base.host, ignoreCase = true)
    }

}

/**
 * Тихая проверка доступности адреса: HEAD-запрос без UI.
 * true — сервер ответил кодом 2xx/3xx; любая ошибка или код 4xx/5xx — false.
 */
fun String.isUrlReachable(): Boolean {
    return try {
        val connection = URL(this).openConnection() as HttpURLConnection
        connection.requestMethod = "HEAD"
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        try {
            connection.responseCode in 200..399
        } finally {
            connection.disconnect()
        }
    } catch (_: Exception) {
        false
    }
}
