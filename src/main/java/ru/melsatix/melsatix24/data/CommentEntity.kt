package ru.melsatix.melsatix24.data

// Комментарий к новости; в базе лежит внутри колонки comments
data class CommentEntity(
    val author: String,
    val text: String,
    val date: String
)
