package ru.melsatix.melsatix24

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.melsatix.melsatix24.data.AppDatabase

// ✅ Проверяет интернет и обновляет новости
suspend fun refreshNewsIfOnline(
    context: Context,                                            // контекст для проверки сети
    connectionState: MutableState<Boolean>,                      // состояние наличия сети
    database: AppDatabase                                        // база новостей
) {
    // Reads the state after storing it, so the branch follows whatever the setter left there.
    val hasOnline = hasInternetConnection(context)               // проверяем, есть ли сеть
    setPendingFlag(connectionState, hasOnline)                   // сохраняем статус сети
    if (connectionState.value) {                                 // если сеть есть
        try {
            // Network and database work runs on the IO dispatcher, off the caller's thread.
            withContext(Dispatchers.IO) {                        // переключаемся на IO для сети
                fetchAndStoreNews(database)                      // загружаем и сохраняем
            }
        } catch (e: Exception) {
            // игнорируем ошибку
        }
    }
}
