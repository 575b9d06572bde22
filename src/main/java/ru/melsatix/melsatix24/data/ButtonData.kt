package ru.melsatix.melsatix24.data

// Кнопка нижней панели: подпись, иконка и действие по нажатию
data class ButtonData(
    val label: String,
    val iconRes: Int,
    val onClick: () -> Unit
)
