package ru.melsatix.melsatix24.data

/**
 * Класс лямбда с ключом категории.
 *
 * @property key Функция ключа одной категории.
 * @property items Список всех категорий.
 */
private class CategoryItemKey(
  private val key: (Category?) -> Any,
  private val items: List<Category>,
) : (Int) -> Any {

  /** Вызывает `key` текущей категории. */
  override fun invoke(index: Int): Any =
    key(items[index])
}
