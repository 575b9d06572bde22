package ru.melsatix.melsatix24.data

/**
 * Класс лямбда с ключом сообщения.
 *
 * @property key Функция ключа одного сообщения.
 * @property items Список всех сообщений.
 */
internal class NewsItemKey(
  private val key: (NewsEntity) -> Any,
  private val items: List<NewsEntity>,
) : (Int) -> Any {

  /** Вызывает `key` текущего сообщения. */
  override fun invoke(index: Int): Any =
    key(items[index])
}
