/*
 * Draws one row of a lazy news list: takes the message at the given index, shows it in NewsCard
 * with a click that marks it selected, then leaves a 12 dp gap below.
 */
package ru.melsatix.melsatix24.data

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class NewsListItem(
  /** Список всех сообщений. */
  private val items: List<NewsEntity>,
  /** Действие по клику на канал. */
  private val onProfileClick: (Int) -> Unit,
  /** Выбранная новость. */
  private val selectedNews: MutableState<NewsEntity?>,
) {

  /** Рисует сообщение. */
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val item = items[index]
    // Keyed on the message, so recomposition reuses this action until the row shows a different
    // message.
    val onClick = remember(item) { NewsSelectAction(item, selectedNews) }
    NewsCard(
      item = item,
      onProfileClick = onProfileClick,
      onClick = onClick,
    )
    Spacer(Modifier.height(12.dp))
  }
}
