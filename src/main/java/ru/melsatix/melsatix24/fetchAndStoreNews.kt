package ru.melsatix.melsatix24

import ru.melsatix.melsatix24.data.AppDatabase
import ru.melsatix.melsatix24.data.fetchNews

// ✅ Загружает и сохраняет новости в базу данных
suspend fun fetchAndStoreNews(database: AppDatabase) {
    val rssNews = fetchNews()                                    // загружаем список новостей
    // An empty fetch leaves stored news untouched instead of writing nothing.
    if (rssNews.isNotEmpty()) {                                  // проверяем, что есть данные
        database.newsDao().insertAll(rssNews)                    // сохраняем их в Room
    }
}
