package ru.melsatix.melsatix24.data

/**
 * Лямбда, всегда возвращающая null.
 */
internal object NewsNoItemKey : (Any) -> Nothing? {
  /** Возвращает null. */
  override fun invoke(item: Any): Nothing? = null
}
