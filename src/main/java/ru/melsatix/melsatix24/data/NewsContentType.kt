package ru.melsatix.melsatix24.data

/**
 * Класс лямбда с режимом отображения сообщения.
 *
 * @property contentType Функция режима отображения одного сообщения.
 * @property items Список всех сообщений.
 */
internal class NewsContentType(
  private val contentType: (NewsEntity) -> Any?,
  private val items: List<NewsEntity>,
) : (Int) -> Any? {

  /** Вызывает `contentType` текущего сообщения. */
  override fun invoke(index: Int): Any? =
    contentType(items[index])
}
