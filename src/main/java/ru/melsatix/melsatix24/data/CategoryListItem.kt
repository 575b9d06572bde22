package ru.melsatix.melsatix24.data

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Класс для рисования категории.
 *
 * @property items Список всех категорий.
 * @property onSelectCategory Лямбда, устанавливающая выбранную категорию.
 * @property showCategories Показана ли таблица с категориями.
 */
private class CategoryListItem(
  private val items: List<Category>,
  private val onSelectCategory: (Category) -> Unit,
  private val showCategories: MutableState<Boolean>,
) {

  /** Рисует категорию, включая задание действия на клик. */
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val item = items[index]
    // Keyed only on onSelectCategory and independent of the item, so one handler serves every
    // index until that lambda changes.
    val onSelect = remember(onSelectCategory) { CategorySelectHandler(onSelectCategory, showCategories) }
    CategoryItem(
      category = item,
      onSelectCategory = onSelect,
    )
  }
}
