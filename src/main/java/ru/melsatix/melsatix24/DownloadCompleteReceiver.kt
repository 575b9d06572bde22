/*
 * Listens for DownloadManager completion broadcasts and, when the finished download is the one
 * held in downloadIdState, clears that id and passes false for the downloading flag through
 * setRefreshFlag.
 */
package ru.melsatix.melsatix24

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState

class DownloadCompleteReceiver(
    private val downloadIdState: MutableState<Long?>,
    private val isDownloadingState: MutableState<Boolean>
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return

        val completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        if (completedId == -1L) return
        // Other downloads finishing, or no download being tracked (null), leave both states
        // untouched.
        if (downloadIdState.value != completedId) return

        downloadIdState.value = null
        setRefreshFlag(isDownloadingState, false)
    }
}
