package ru.melsatix.melsatix24

import java.text.SimpleDateFormat
import java.util.Locale

// ✅ Дата новости "2024-05-01T12:30:00" (или через пробел) -> "01.05.2024 12:30"; другая строка остаётся как есть
fun formatNewsDate(date: String): String = try {
    val parsed = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US).parse(date.replace(' ', 'T'))!!
    SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(parsed)
} catch (e: Exception) {
    date
}
