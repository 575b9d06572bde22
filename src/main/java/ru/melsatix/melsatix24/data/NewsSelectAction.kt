package ru.melsatix.melsatix24.data

import androidx.compose.runtime.MutableState

/**
 * Лямбда, которая задаёт выбранную новость.
 */
internal class NewsSelectAction(
  private val news: NewsEntity,
  private val selectedNews: MutableState<NewsEntity?>,
) : () -> Unit {

  /** Задаёт выбранную новость. */
  override fun invoke() {
    // Writing the state triggers recomposition of every reader of selectedNews.
    selectedNews.value = news
  }
}
