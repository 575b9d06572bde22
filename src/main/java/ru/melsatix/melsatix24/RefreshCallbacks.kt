/*
 * One class backs three callback interfaces, and the type of target decides which use is valid. A
 * Ref.BooleanRef keeps the splash screen up while its element is true. A String of cookies goes
 * with a fetched token to launchDeleteFirebaseTokenEffect on the IO dispatcher. A function runs on
 * pull-to-refresh. Calling a method whose cast does not match target throws.
 */
package ru.melsatix.melsatix24

import androidx.core.splashscreen.SplashScreen
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

internal class RefreshCallbacks(private val target: Any) :
    OnCompleteListener<String>, SplashScreen.KeepOnScreenCondition, SwipeRefreshLayout.OnRefreshListener {
    override fun shouldKeepOnScreen(): Boolean =
        (target as Ref.BooleanRef).element

    override fun onComplete(t: Task<String>) {
        val cookies = target as String
        if (!t.isSuccessful) return
        val token = t.result
        CoroutineScope(Dispatchers.IO).launch { launchDeleteFirebaseTokenEffect(token, cookies) }
    }

    override fun onRefresh() {
        (target as Function0<Unit>).invoke()
    }
}
