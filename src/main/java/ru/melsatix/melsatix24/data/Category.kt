package ru.melsatix.melsatix24.data

// Категория новостей с подкатегориями
data class Category(
    val name: String,
    val children: List<Category>
)
