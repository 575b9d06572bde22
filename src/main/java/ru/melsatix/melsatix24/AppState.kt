package ru.melsatix.melsatix24

// Глобальное состояние для отслеживания активности приложения
object AppState {
    @JvmField
    var running: Boolean = false
}
