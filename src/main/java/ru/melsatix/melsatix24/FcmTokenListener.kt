/*
 * Handles completion of a messaging-token request. A failed task is logged with its exception and
 * dropped. A successful non-empty token is posted with the cookie and notification flag through
 * postDeviceRegistration, and a null or empty token sends nothing.
 */
package ru.melsatix.melsatix24

import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

internal class FcmTokenListener(
    private val context: Context,
    private val cookie: String,
    private val notificationsEnabled: Boolean,
) : OnCompleteListener<String> {
    override fun onComplete(t: Task<String>) {
        if (!t.isSuccessful) {
            Log.e("FCM", "❌ Не удалось получить токен для sync", t.exception)
            return
        }
        t.result?.takeIf { it.isNotEmpty() }?.let { postDeviceRegistration(context, cookie, notificationsEnabled, it) }
    }
}
