/*
 * Room interface for the news table: insertAll overwrites rows whose id already exists, and
 * getAllNews returns every stored row.
 */
package ru.melsatix.melsatix24.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

// Доступ к таблице news (реализация — NewsDao_Impl)
@Dao
interface NewsDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(news: List<NewsEntity>)

    @Query("SELECT * FROM news")
    suspend fun getAllNews(): List<NewsEntity>
}
