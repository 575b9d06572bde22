package ru.melsatix.melsatix24.data

import androidx.compose.runtime.MutableState

/**
 * Лямбда, задающая выбранную категорию, а также скрывающая список категорий.
 *
 * @property onSelectCategory Лямбда, устанавливающая выбранную категорию.
 * @property showCategories Показана ли таблица с категориями.
 */
internal class CategorySelectHandler(
  private val onSelectCategory: (Category) -> Unit,
  private val showCategories: MutableState<Boolean>,
) : (Category) -> Unit {

  /** Задаёт новую категорию. */
  override fun invoke(category: Category) {
    // The category is applied first, then the table is hidden.
    onSelectCategory(category)
    // Closing the table here means every selection also dismisses the category list.
    showCategories.value = false
  }
}
