package ru.melsatix.melsatix24

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

val appContext: Context get() = ApplicationProvider.getApplicationContext()

/** Online: the active network claims INTERNET; offline: there is no active network. */
fun setOnline(online: Boolean) {
    val cm = appContext.getSystemService(ConnectivityManager::class.java)
    if (online) {
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    } else {
        shadowOf(cm).setActiveNetworkInfo(null)
    }
}

/** Starts MainActivity as the launcher does and lets the first composition settle. */
fun ComposeTestRule.launchMain(online: Boolean = true): ActivityScenario<MainActivity> {
    setOnline(online)
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    waitForIdle()
    return scenario
}

fun <T> ActivityScenario<MainActivity>.get(block: (MainActivity) -> T): T {
    var result: T? = null
    onActivity { result = block(it) }
    @Suppress("UNCHECKED_CAST")
    return result as T
}

/** Every text shown in the Compose tree, in order. */
fun ComposeTestRule.screenTexts(): List<String> {
    fun collect(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            node.children.flatMap { collect(it) }
    return collect(onRoot(useUnmergedTree = true).fetchSemanticsNode())
}
