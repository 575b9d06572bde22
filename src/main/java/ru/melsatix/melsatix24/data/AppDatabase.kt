/*
 * Declares the Room database that holds the news table, with Converters for the comment list, and
 * hands out one shared instance.
 */
package ru.melsatix.melsatix24.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

// База новостей (реализация — AppDatabase_Impl)
@Database(entities = [NewsEntity::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {

    abstract fun newsDao(): NewsDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        // Одна база на всё приложение
        fun getInstance(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                // The second check inside the lock keeps two racing threads from building two
                // databases; the application context avoids holding on to an Activity.
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "news_database")
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
