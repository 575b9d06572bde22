package ru.melsatix.melsatix24

import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.webkit.WebView
import androidx.annotation.RequiresApi

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data

        //  Определяем Notification (локально)
        val notification = message.notification

        // Если notification заполнен, берём title/body из него,
        // иначе из data
        val notificationTitle = notification?.title
            ?: data["title"] ?: "Уведомление"
        // A notification payload wins over data. The title falls back to a fixed string, and the
        // body may be empty.
        val notificationBody = notification?.body
            ?: data["body"] ?: ""

        // In the foreground, nothing is posted to the system tray. The page shows the message
        // through MainActivity.
        if (AppState.running) {
            // Приложение на экране — пересылаем в MainActivity через BroadcastReceiver
            // Передаём оба значения title и body в Intent
            val intent = Intent("ru.melsatix.melsatix24.FCM_MESSAGE_RECEIVED").apply {
                putExtra("title", notificationTitle)
                putExtra("body", notificationBody)
                data["order_id"]?.let { putExtra("order_id", it) }
            }
            LocalBroadcastManager.getInstance(applicationContext)
                .sendBroadcast(intent)
            return
        }

        // In the background with notifications disabled, the message is dropped.
        if (!areNotificationsEnabled(this)) {
            Log.i("FCM", "🔕 Уведомления выключены, локальное уведомление не показываем")
            return
        }

        // Приложение в фоне — показываем системное
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Создаём канал (для Android 8+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an existing id has no effect, so doing it for every message
            // is harmless.
            val channel = createChannel()
            notificationManager.createNotificationChannel(channel)
        }

        val orderId = data["order_id"]
        // Intent, который откроет MainActivity при нажатии на уведомление
        val intent = Intent(this, MainActivity::class.java).apply {
            // Чтобы не создавать вторую Activity, если она уже запущена:
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

            // Перенесём все extras из data, чтобы в MainActivity их прочитать:
            for ((k, v) in data.entries) {
                // Every data entry becomes a string extra, so order_id reaches handleIntent when
                // the notification is tapped.
                putExtra(k, v)
            }

            if (orderId != null) {
                putExtra("order_id", orderId)
            }
        }

        // Отдельный request code, чтобы каждое уведомление хранило свои extras
        val notificationId = System.currentTimeMillis().toInt()

        // PendingIntent для уведомления
        val pendingIntent = PendingIntent.getActivity(
            this,
            notificationId,
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )

        // Строим системное уведомление
        val builder = NotificationCompat.Builder(this, "default_channel").apply {
            setContentTitle(notificationTitle)
            setContentText(notificationBody)
            setSmallIcon(android.R.drawable.ic_dialog_info)
            setAutoCancel(true)
            setContentIntent(pendingIntent)
        }

        // The id is the low 32 bits of the millisecond clock. It is used as both request code and
        // notification id, so notifications from different milliseconds keep separate extras and
        // do not replace one another.
        notificationManager.notify(notificationId, builder.build())
    }

    override fun onNewToken(token: String) {
        sendPushToken(applicationContext, token)
    }
}

// Канал "default_channel" для системных уведомлений (Android 8+)
@RequiresApi(Build.VERSION_CODES.O)
fun createChannel(): NotificationChannel =
    NotificationChannel("default_channel", "Уведомления", NotificationManager.IMPORTANCE_DEFAULT)

// Приложение на экране — показываем заголовок и текст пуша диалогом поверх страницы
fun showNotificationInApp(context: Context, webView: WebView?, title: String, message: String) {
    AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton("OK", null)
        .show()
}
