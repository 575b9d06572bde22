package ru.melsatix.melsatix24.data

/**
 * Лямбда, всегда возвращающая null.
 */
private object CategoryNoItemKey : (Any) -> Nothing? {

  /** Возвращает null. */
  override fun invoke(item: Any): Nothing? = null
}
