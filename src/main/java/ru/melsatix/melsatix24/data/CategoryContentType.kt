package ru.melsatix.melsatix24.data

/**
 * Класс лямбда с режимом отображения категории.
 *
 * @property contentType Функция режима отображения одной категории.
 * @property items Список всех категорий.
 */
private class CategoryContentType(
  private val contentType: (Category?) -> Any?,
  private val items: List<Category>,
) : (Int) -> Any? {

  /** Вызывает `contentType` текущей категории. */
  override fun invoke(index: Int): Any? =
    contentType(items[index])
}
