package ru.melsatix.melsatix24.data

import androidx.room.Entity
import androidx.room.PrimaryKey

// Новость из JSON портала, хранится в таблице news (колонки в порядке NewsDao_Impl)
@Entity(tableName = "news")
data class NewsEntity(
    @PrimaryKey val id: Int,
    val title: String,
    val content: String,
    val authorId: Int?,                                          // null, если автора нет (аноним)
    val date: String,
    val authorName: String,
    val authorAvatar: String?,
    val isAnonymous: Boolean,
    val likesCount: Int,
    val comments: List<CommentEntity>,                           // хранится одной строкой JSON (Converters)
    val imageUrl: String?,
    val categorySlug: String?
)
