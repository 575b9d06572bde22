package ru.melsatix.melsatix24

import androidx.compose.runtime.MutableState

/**
 * Sets the default title when none is set yet.
 */
fun launchTitleEffect(
    titleState: MutableState<String?>,
    onlineAtStartState: MutableState<Boolean?>
) {
    // A title that is already set, even an empty one, is kept.
    if (titleState.value == null) {
        titleState.value = if (onlineAtStartState.value == true) "НовостиWebView" else "Новости"
    }
}
