/*
 * Asks the server to delete a push token with a blocking JSON POST, sending the cookie header when
 * one is given; every exception is swallowed, so the caller never learns the outcome.
 */
package ru.melsatix.melsatix24

import java.net.HttpURLConnection
import java.net.URL

/**
 * Asks the server to delete the FCM token when the user logs out.
 */
fun launchDeleteFirebaseTokenEffect(token: String?, cookieValue: String?) {
    try {
        val url = URL("https://www.newsportal.example/delete_fcm_token/")
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/json")

        if (!cookieValue.isNullOrEmpty()) {
            connection.setRequestProperty("Cookie", cookieValue)
        }

        connection.doOutput = true
        // The token is put in unescaped, so a null token is sent as the text "null".
        val payload = """{"token":"$token"}"""
        connection.outputStream.use { stream ->
            stream.write(payload.toByteArray())
        }
        // Opening the response completes the exchange; an error status throws here.
        connection.inputStream.close()
    } catch (_: Exception) {
    }
}
