/*
 * Requests the notification permission only when the enabled flag is true, the device runs API 33
 * or later and the permission is not yet granted; the launcher's registrant handles the user's
 * answer.
 */
package ru.melsatix.melsatix24

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

/**
 * Requests the notification permission when notifications are enabled and it is not granted yet.
 */
fun launchNotificationPermissionEffect(
    context: Context,
    notificationPermissionLauncher: ActivityResultLauncher<String>,
    notificationsEnabledState: MutableState<Boolean?>
) {
    // POST_NOTIFICATIONS exists only from API 33; below it, or when the flag is null or false,
    // nothing is requested.
    if (notificationsEnabledState.value == true && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        val granted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            // Returns at once; the result arrives later through the launcher's callback.
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
