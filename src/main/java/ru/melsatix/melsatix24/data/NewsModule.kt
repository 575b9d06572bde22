/*
 * Shows a news feed in Jetpack Compose and loads its items from a server as JSON.
 * NewsScreenUnified calls fetchNews once, keeps the full list, a filtered list and a displayed
 * prefix, and grows that prefix by 20 as the user scrolls. SearchWithCategoryDrawer passes query
 * text and category taps up to the screen, which filters by category slug and search text. Tapping
 * a NewsCard opens NewsDetailDialog, and post images open ZoomableImageDialog. The plain top-level
 * functions each perform one small state change or callback call on values passed in, such as
 * flipping a MutableState<Boolean>.
 */
package ru.melsatix.melsatix24.data

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.rememberAsyncImagePainter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.URL
import ru.melsatix.melsatix24.AESObfuscator
import ru.melsatix.melsatix24.LoadingSpinner
import ru.melsatix.melsatix24.R

/**
 * Draws a circular author picture of the given size, or a grey circle with "?" when the author is
 * anonymous or the URL is null or empty. The click handler is attached only in the image branch,
 * so the placeholder never reacts to taps.
 */
@Composable
fun AuthorAvatar(
    isAnonymous: Boolean,
    avatarUrl: String?,
    // Колбэк получает кликнуть по аватару (если не аноним)
    onClick: (() -> Unit)? = null,
    size: Dp = 40.dp
) {
    // isAnonymous wins even when a URL is present, so an anonymous author's real avatar is never
    // loaded.
    if (isAnonymous || avatarUrl.isNullOrEmpty()) {
        // Плейсхолдер с вопросом (для анонимных или без аватара)
        Box(
            modifier = Modifier
                .size(size)
                .background(Color.Gray, shape = CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Text(
                "?",
                color = Color.Black,
                fontWeight = FontWeight.Bold,
                fontSize = 18.sp
            )
        }
    } else {
        // The image is fetched asynchronously through Coil, keyed by the URL string.
        val painter = rememberAsyncImagePainter(avatarUrl)
        // ContentScale.Fit keeps the whole picture inside the circle rather than filling it, so
        // non-square avatars can leave empty margins inside the clip.
        Image(
            painter = painter,
            contentDescription = "Автор",
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                // Если передан onClick, показываем кликабельно
                .clickable(enabled = onClick != null) { onClick?.invoke() },
            contentScale = ContentScale.Fit
        )
    }
}

// Клик по аватару, если он задан
fun invokeIfPresent(onClick: (() -> Unit)?) = onClick?.invoke()

/**
 * One row of the category menu: a bold name, plus an indented list of child names that the row
 * toggles open. Each tap also reports the tapped category upward, so parents as well as children
 * can be selected.
 */
@Composable
fun CategoryItem(category: Category, onSelectCategory: (Category) -> Unit) {
    // Open or closed state lives only in this composition, so it resets whenever the item leaves
    // composition, for example when the menu dialog closes.
    var expanded = remember { mutableStateOf(false) }
    val hasChildren = category.children.isNotEmpty()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalArrangement = Arrangement.Top
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Only categories with children toggle; a leaf just reports the selection.
                    if (hasChildren) expanded.value = !expanded.value
                    // Called after the toggle on every tap, including taps that only open or close
                    // a parent.
                    onSelectCategory(category)
                }
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(category.name, fontWeight = FontWeight.Bold)
            // Weighted spacer pushes nothing after it; it only keeps the name left-aligned across
            // the full row width.
            Spacer(Modifier.weight(1f))
        }

        // Both conditions are needed because expanded never changes for a leaf, but checking
        // hasChildren keeps the empty child column out of the layout.
        if (expanded.value && hasChildren) {
            Column(
                modifier = Modifier.padding(start = 16.dp),
                verticalArrangement = Arrangement.Top
            ) {
                // Children are shown one level deep only; grandchildren of a child are not
                // rendered here.
                category.children.forEach { child ->
                    Text(
                        child.name,
                        modifier = Modifier
                            .clickable { onSelectCategory(child) }
                            .padding(vertical = 4.dp)
                    )
                }
            }
        }
    }
}


// Выбор подкатегории
fun invokeCategorySelect(onSelectCategory: (Category) -> Unit, category: Category) = onSelectCategory(category)

/**
 * A tappable white card for one news item. The body is produced by NewsCardItemContent, which
 * receives the openImageFromComment flag and can switch it on to show the post image full screen.
 */
@Composable
fun NewsCard(
    item: NewsEntity,
    onProfileClick: (Int) -> Unit = {},
    onClick: () -> Unit = {}
) {
    // State is remembered per card instance, so each card opens and closes its own full-screen
    // image.
    val openImageFromComment = remember { mutableStateOf(false) } // Отдельно от картинки контента
    // The current Android context is captured here and passed into the content builder.
    val context = LocalContext.current


    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() },
        shape = RoundedCornerShape(12.dp),
        color = Color.White,
        shadowElevation = 4.dp
    ) {
        // Содержимое карточки: автор, картинка, HTML-текст, лайки, комментарии, «Поделиться»
        NewsCardItemContent(item, onProfileClick, openImageFromComment, context)()
    }

    // Открыть изображение поста
    if (openImageFromComment.value) {
        // The dialog appears only when the flag is on and the post has a non-empty image URL;
        // otherwise the flag stays set without any visible effect.
        item.imageUrl?.let { url ->
            if (url.isNotEmpty()) {
                // Dismissing the dialog clears the flag, which removes it on the next
                // recomposition.
                ZoomableImageDialog(
                    imageUrl = url,
                    onDismiss = { openImageFromComment.value =
                        false }
                )
            }
        }
    }
}

// Клик по карточке
fun invokeAction(onClick: () -> Unit) = onClick()

/**
 * Full view of one post in a dialog at 90% of screen height: title, author row, optional image
 * with its own full-screen viewer, then the body text cut to three lines until tapped.
 */
@Composable
fun NewsDetailDialog(
    news: NewsEntity,
    onProfileClick: (Int) -> Unit = {}, // Клик по аватару из комментариев
    onDismiss: () -> Unit
) {
    // Tapping outside or pressing back calls onDismiss; the caller must clear its selected item
    // for the dialog to leave composition.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.9f),
            shape = RoundedCornerShape(16.dp),
            color = Color.White
        ) {
            Column(modifier = Modifier.padding(16.dp)) {

                // Заголовок
                Text(
                    news.title,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color.Black
                )

                Spacer(Modifier.height(8.dp))

                // Автор и дата
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The avatar callback repeats the anonymous check and also needs a non-null
                    // authorId, so a tap on an author without an id does nothing.
                    AuthorAvatar(
                        isAnonymous = news.isAnonymous,
                        avatarUrl = news.authorAvatar,
                        // При клике вызываем колбэк onProfileClick, если автор не аноним
                        onClick = {
                            if (!news.isAnonymous && news.authorId != null) {
                                // Smart cast to Int works because authorId is read from a val of
                                // the entity and checked for null just above.
                                onProfileClick(news.authorId)
                            }
                        }
                    )
                    Spacer(Modifier.width(8.dp))
                    Column {
                        Text(news.authorName, fontSize = 14.sp, color = Color.DarkGray)
                        // Date formatting is done by the app-level formatNewsDate function, called
                        // by its full package name.
                        Text(
                            ru.melsatix.melsatix24.formatNewsDate(news.date),
                            fontSize = 12.sp,
                            color = Color.Gray
                        )
                    }
                }

                // Together with the next spacer this leaves 28 dp between the author row and the
                // image.
                Spacer(Modifier.height(12.dp))

                Spacer(Modifier.height(16.dp))

                // Изображение (внутри Column)
                news.imageUrl?.let { url ->
                    Spacer(Modifier.height(12.dp))
                    // Remembered inside the let block, so the flag exists only while the post has
                    // an image URL.
                    val showImageFullScreen = remember { mutableStateOf(false) }

                    // Crop fills the image bounds, so edges of the picture may be cut in this
                    // preview; the full-screen viewer uses Fit.
                    Image(
                        painter = rememberAsyncImagePainter(url),
                        contentDescription = "Изображение новости",
                        modifier = Modifier.clickable { showImageFullScreen.value = true },
                        contentScale = ContentScale.Crop
                    )

                    if (showImageFullScreen.value) {
                        // Closing the viewer only resets the local flag; the detail dialog stays
                        // open underneath.
                        ZoomableImageDialog(imageUrl = url, onDismiss = { showImageFullScreen.value =
                            false })
                    }
                }

                Spacer(Modifier.height(8.dp))

                // Разворачиваемый текст!
                var isExpanded by remember { mutableStateOf(false) }

                // Int.MAX_VALUE effectively removes the line limit; tapping the text toggles
                // between 3 lines and full length.
                Text(
                    text = news.content,
                    fontSize = 16.sp,
                    color = Color.Black,
                    maxLines = if (isExpanded) Int.MAX_VALUE else 3,
                    modifier = Modifier.clickable { isExpanded = !isExpanded }
                )

                // The "..more" link is shown whenever the text is collapsed, even when the content
                // already fits in three lines.
                if (!isExpanded) {
                    Text(
                        text = "..more",
                        fontSize = 13.sp,
                        color = Color(0xFF1976D2),
                        modifier = Modifier
                            .padding(top = 4.dp)
                            .clickable { isExpanded = true }
                    )
                }

                // The two final spacers add 32 dp of bottom margin inside the column.
                Spacer(Modifier.height(16.dp))

                Spacer(Modifier.height(16.dp))
            }
        }
    }
}

// Лямбды NewsDetailDialog: развернуть, свернуть и переключить текст
fun expandState(isExpanded: MutableState<Boolean>) { isExpanded.value = true }

/**
 * Sets the flag to false regardless of its current value.
 */
fun collapseState(isExpanded: MutableState<Boolean>) { isExpanded.value = false }

/**
 * Flips the flag: true becomes false and false becomes true.
 */
fun toggleState(isExpanded: MutableState<Boolean>) { isExpanded.value = !isExpanded.value }

/**
 * Main feed screen. It holds three lists: news (everything fetched), filteredNews (after category
 * and search) and displayedNews (the first N of filteredNews). It shows a spinner until loading
 * ends, then a lazy list, and opens the detail dialog for the tapped item. Category selection is
 * owned by the caller through selectedCategorySlug and onCategoryClick.
 */
@Composable
fun NewsScreenUnified(
    categories: List<Category> = emptyList(),
    selectedCategorySlug: String? = null,
    onCategoryClick: (Category) -> Unit = {},
    onProfileClick: (Int) -> Unit = {}
) {
    // The full list is written only by the load effect; every filter starts again from it.
    var news by remember { mutableStateOf<List<NewsEntity>>(emptyList()) }
    var filteredNews by remember { mutableStateOf<List<NewsEntity>>(emptyList()) }
    // Always a prefix of filteredNews, grown 20 items at a time.
    var displayedNews by remember { mutableStateOf<List<NewsEntity>>(emptyList()) }
    var searchQuery by remember { mutableStateOf("") }
    // Starts true, so the spinner shows on first composition before any fetch result arrives.
    var isLoading by remember { mutableStateOf(true) }
    // A non-null value shows NewsDetailDialog for that item; null hides it.
    var selectedNews by remember { mutableStateOf<NewsEntity?>(null) }

    val listState = rememberLazyListState()

    // Загрузка новостей
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the fetch runs once per entry of this screen into composition, not on
        // every recomposition.
        try {
            // fetchNews already switches to IO itself, so this outer switch only nests the same
            // dispatcher.
            val loaded = withContext(Dispatchers.IO) { fetchNews() }
            news = loaded
            filteredNews = loaded
            // The first page is 20 items; with 7 loaded items take(20) simply returns all 7.
            displayedNews = loaded.take(20)
        } catch (e: Exception) {
            // Ошибка загрузки — можно показать Toast
        }
        // Runs after both success and failure, so a failed load ends on an empty list rather than
        // an endless spinner.
        isLoading = false
    }

    // Фильтрация по категории и поиску
    LaunchedEffect(searchQuery, news, selectedCategorySlug) {
        // Reruns whenever the query, the full list or the selected slug changes. Each run rebuilds
        // from the full list so filters never stack on a stale result.
        var base = news

        // A null or empty slug means no category filter. Items whose categorySlug is null never
        // match a set slug.
        if (!selectedCategorySlug.isNullOrEmpty()) {
            base = base.filter { it.categorySlug == selectedCategorySlug }
        }

        // A blank query, such as only spaces, applies no text filter.
        if (searchQuery.isNotBlank()) {
            base = base.filter {
                // Matches case-insensitively on a substring of title, content or author name; any
                // one match keeps the item.
                it.title.contains(searchQuery, ignoreCase = true) ||
                        it.content.contains(searchQuery, ignoreCase = true) ||
                        it.authorName.contains(searchQuery, ignoreCase = true)
            }
        }

        filteredNews = base
        // Every filter change resets paging to the first 20 matches, so previously loaded pages
        // are dropped.
        displayedNews = base.take(20)
    }

    // Лениво догружаем при скролле
    LaunchedEffect(listState.firstVisibleItemIndex, listState.layoutInfo.totalItemsCount) {
        // Reruns when the first visible index or the total item count changes, and reads the
        // current visible count each time.
        val firstVisibleIndex = listState.firstVisibleItemIndex

        // Loads more when the last visible position reaches the end of the displayed list.
        // Example: 20 displayed and 50 filtered, first visible 15 and 6 visible gives 21 >= 20, so
        // the next 20 are appended.
        if (firstVisibleIndex + listState.layoutInfo.visibleItemsInfo.size >= displayedNews.size &&
            displayedNews.size < filteredNews.size
        ) {
            // Drop skips the items already shown; in the example this takes items 20–39, growing
            // displayedNews to 40. Near the end it takes fewer, e.g. 10 when 50 remain after 40.
            val nextBatch = filteredNews.drop(displayedNews.size).take(20)
            // A new list is assigned rather than mutated so Compose state sees the change and
            // recomposes.
            displayedNews = displayedNews + nextBatch
        }
    }

    // Vertical stack of search bar on top and the list or spinner under it; the detail dialog is
    // drawn from inside this column when selected.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top
    ) {
        // Поиск + боковое меню (Drawer)
        SearchWithCategoryDrawer(
            categories = categories,
            onSelectCategory = { category ->
                onCategoryClick(category) // <-- вызов внешнего обработчика
            },
            query = searchQuery,
            onQueryChange = { query -> searchQuery = query },
            onSearch = { query ->
                searchQuery = query
                // Пустой запрос сбрасывает поиск к списку выбранной категории
                if (query.isBlank()) {
                    // Blank search re-applies only the category filter here; the effect keyed on
                    // searchQuery also recomputes the same result.
                    filteredNews = news.filter { selectedCategorySlug.isNullOrEmpty() || it.categorySlug == selectedCategorySlug }
                    // Paging restarts at 20 after a reset, just as in the filter effect.
                    displayedNews = filteredNews.take(20)
                }
            }
        )

        // Список новостей
        if (isLoading) {
            // A translucent white layer fills the list area while loading, with the spinner
            // centered in it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0x66FFFFFF)),
                contentAlignment = Alignment.TopStart
            ) {
                // LoadingSpinner is an app composable, placed with Box alignment.
                LoadingSpinner(
                    Modifier.align(Alignment.Center)
                )
            }
        } else {
            // The list shares listState with the scroll effect above, which reads its first
            // visible index and layout info.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFFF5F5F5))
                    .padding(8.dp),
                state = listState
            ) {
                // Items are addressed by index with no stable key, so positions rather than ids
                // identify rows across updates.
                items(displayedNews.size) { index ->
                    val item = displayedNews[index]
                    // Card taps store the item, which opens the detail dialog below; avatar taps
                    // go straight to the caller.
                    NewsCard(
                        item = item,
                        onProfileClick = onProfileClick,
                        onClick = { selectedNews = item }
                    )
                    // The gap is part of each item, so the last card is also followed by 8 dp.
                    Spacer(Modifier.height(8.dp))
                }

                // While more filtered items remain, one empty trailing item is added, which also
                // raises totalItemsCount and so reruns the scroll effect.
                if (displayedNews.size < filteredNews.size) {
                    // The item has no content and takes no height.
                    item {
                        // Индикатор загрузки можно вставить при необходимости
                    }
                }
            }
        }

        // Диалог с деталями новости
        selectedNews?.let { news ->
            NewsDetailDialog(
                news = news,
                onProfileClick = onProfileClick, // <-- передаём навигацию по аватару
                onDismiss = { selectedNews = null }
            )
        }

    }
}

// Лямбды NewsScreenUnified
fun setStateText(searchQuery: MutableState<String>, query: String) { searchQuery.value = query }

// Пустой запрос сбрасывает фильтр к полному списку
fun onQueryChange(
    searchQuery: MutableState<String>,
    filteredNews: MutableState<List<NewsEntity>>,
    news: MutableState<List<NewsEntity>>,
    displayedNews: MutableState<List<NewsEntity>>,
    query: String
) {
    // The query is stored first, so any effect keyed on it reruns even when the reset below does
    // not apply.
    searchQuery.value = query
    // Only a blank query resets the lists. Unlike the screen's own reset, this one ignores the
    // category and restores the whole fetched list.
    if (query.isBlank()) {
        filteredNews.value = news.value
        // Paging restarts at 20 items after the reset.
        displayedNews.value = news.value.take(20)
    }
}

// Список новостей: загруженные страницы и пустой хвост, пока есть ещё
fun buildNewsList(
    displayedNews: MutableState<List<NewsEntity>>,
    onProfileClick: (Int) -> Unit,
    selectedNews: MutableState<NewsEntity?>,
    filteredNews: MutableState<List<NewsEntity>>,
    scope: LazyListScope
) {
    // Reads the displayed list once, so the items call and the tail check below use the same
    // snapshot.
    val items = displayedNews.value
    // NewsListItem builds the per-row content from the items, the profile callback and the
    // selection state.
    val listItem = NewsListItem(items, onProfileClick, selectedNews)
    // One row per displayed item, all given the same contentType built from the list.
    scope.items(items.size, contentType = NewsContentType(NewsNoItemKey, items)) { index -> listItem(this, index) }
    // As in NewsScreenUnified, an empty tail item is added only while more filtered items remain
    // to be shown.
    if (items.size < filteredNews.value.size) {
        scope.item { }
    }
}

/**
 * Clearing the selection hides the detail dialog, which is shown only while an item is selected.
 */
fun clearState(selectedNews: MutableState<NewsEntity?>) { selectedNews.value = null }

/**
 * Returns Unit and has no side effects, usable wherever an empty callback is needed.
 */
fun doNothing() = Unit

/**
 * Bottom bar of icon buttons laid out evenly. Each button turns grey while pressed, orange when
 * its label matches selectedLabel, and dark grey otherwise, with a 150 ms color animation. The
 * click fires only after release.
 */
@Composable
fun OfflineBottomNav(
    userButtons: List<ButtonData>,
    selectedLabel: String?,
    onButtonClick: (ButtonData) -> Unit
) {
    // Selected color, matched against selectedLabel below.
    val selectedColor = Color(0xFFFF9800) // оранжевый
    // Default color for buttons that are neither pressed nor selected.
    val defaultColor = Color(0xFF333333)  // серый

    // navigationBarsPadding keeps the row above the system navigation bar.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .navigationBarsPadding()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        // remember inside forEach is tied to list position, so reordering userButtons moves
        // pressed and animation state to a different button.
        userButtons.forEach { item ->
            // 1. Состояние "нажатия" для этой кнопки
            val isPressed = remember { mutableStateOf(false) }

            // Icon-only buttons have a blank label and can never become selected, even when
            // selectedLabel is blank too.
            val isEmptyLabel = item.label.isBlank()
            // Selection is a plain string match, so two buttons with the same label are both
            // highlighted.
            val isSelected = !isEmptyLabel && item.label == selectedLabel

            // 2. Цвет иконки зависит и от нажатия, и от выбора
            val targetIconColor = when {
                // Press takes priority over selection: a selected button still turns grey while
                // held.
                isPressed.value -> Color.Gray // Цвет при нажатии (серый)
                isSelected -> selectedColor   // Цвет выбора (оранжевый)
                else -> defaultColor          // Стандартный цвет (темно-серый)
            }

            // The color moves toward the new target over 150 ms instead of switching at once.
            val animatedIconColor by animateColorAsState(
                targetValue = targetIconColor,
                animationSpec = tween(durationMillis = 150), // чуть быстрее для отзывчивости
                label = ""
            )

            // Taps are handled with raw pointer input instead of clickable, so no ripple is drawn;
            // only the color change gives feedback.
            Column(
                modifier = Modifier
                    .padding(horizontal = 8.dp)
                    .pointerInput(Unit) {
                        // The pointerInput key is Unit, so the gesture block keeps the item
                        // captured at first composition of this position.
                        detectTapGestures(
                            // onPress срабатывает мгновенно при касании
                            onPress = {
                                isPressed.value = true // 1. Нажали -> меняем цвет
                                val released = tryAwaitRelease() // 2. Ждем, пока не отпустят палец
                                isPressed.value = false // 3. Отпустили -> возвращаем как было
                                if (released) {
                                    // tryAwaitRelease returns false when the gesture is cancelled,
                                    // e.g. the finger slides away in a scroll, and then no click
                                    // is delivered.
                                    onButtonClick(item) // 4. Вызываем логику, когда цвет уже вернулся
                                }
                            }
                        )
                    },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The label doubles as the icon's content description, so blank-label buttons have
                // a blank description.
                Icon(
                    painter = painterResource(id = item.iconRes),
                    contentDescription = item.label,
                    modifier = Modifier.size(24.dp),
                    tint = animatedIconColor
                )
                // The text line is left out for blank labels, so those buttons show only the icon.
                if (!isEmptyLabel) {
                    Text(
                        text = item.label,
                        fontSize = 12.sp,
                        color = animatedIconColor
                    )
                }
            }
        }
    }
}




// Сдвиги анимаций выезда нижней панели: на всю её высоту
fun slideInOffset(fullHeight: Int): Int = fullHeight

/**
 * Returns the height unchanged.
 */
fun slideOutOffset(fullHeight: Int): Int = fullHeight

/**
 * Returns the height unchanged.
 */
fun initialOffset(fullHeight: Int): Int = fullHeight

/**
 * Rounded search bar with a menu icon that opens a category dialog. Every keystroke goes to
 * onQueryChange; the IME Search key and the search icon both send the current text to onSearch.
 * Leaf category taps close the dialog, while parent taps keep it open.
 */
@Composable
fun SearchWithCategoryDrawer(
    categories: List<Category>,
    onSelectCategory: (Category) -> Unit,
    query: String,
    onQueryChange: (String) -> Unit,
    onSearch: (String) -> Unit
) {
    // Seeded from query only on first composition; later changes to query from the caller do not
    // reach the field.
    var textFieldValue by remember { mutableStateOf(query) }
    // Local flag that shows the category dialog.
    var showCategories by remember { mutableStateOf(false) }

    // Outer padding around the grey rounded search row.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Основная строка: * | [поле ввода] | 🔍
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFFF0F0F0), RoundedCornerShape(20.dp))
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Бургер-иконка
            Icon(
                imageVector = Icons.Default.Menu,
                contentDescription = "Категории",
                modifier = Modifier
                    .size(24.dp)
                    .clickable {
                        // Opening only sets the flag; the dialog is composed at the end of this
                        // function.
                        showCategories = true
                    },
                tint = Color.Gray
            )

            // Поле ввода
            TextField(
                value = textFieldValue,
                onValueChange = {
                    textFieldValue = it
                    onQueryChange(it)
                },
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 8.dp),
                placeholder = { Text("Поиск...") },
                singleLine = true,
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    disabledContainerColor = Color.Transparent,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent
                ),
                keyboardOptions = KeyboardOptions(
                    imeAction = ImeAction.Search
                ),
                keyboardActions = KeyboardActions(
                    onSearch = {
                        onSearch(textFieldValue)
                    }
                )
            )

            // Иконка поиска
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = "Поиск",
                modifier = Modifier
                    .size(24.dp)
                    .clickable {
                        // Sends the field text, which already matches the last value passed to
                        // onQueryChange.
                        onSearch(textFieldValue)
                    },
                tint = Color.Gray
            )
        }
    }




    // Меню категорий — оверлей по нажатию на бургер
    if (showCategories) {
        // Tapping outside or pressing back closes the menu without selecting anything.
        Dialog(onDismissRequest = { showCategories = false }) {
            // Fixed 300 dp width and 85% of screen height, whatever the number of categories.
            Surface(
                modifier = Modifier
                    .fillMaxHeight(0.85f)
                    .width(300.dp),
                shape = RoundedCornerShape(12.dp),
                color = Color.White,
                tonalElevation = 8.dp
            ) {
                // Only top-level categories are list items; children are expanded inside each
                // CategoryItem.
                LazyColumn {
                    // Items are addressed by index with no key, so each CategoryItem's open state
                    // follows its position in the list.
                    items(categories.size) { index ->
                        CategoryItem(
                            category = categories[index],
                            onSelectCategory = { selected ->
                                onSelectCategory(selected)
                                // Категорию с подкатегориями только раскрываем, не закрывая меню
                                if (selected.children.isEmpty()) showCategories = false
                            }
                        )
                    }
                }
            }
        }


    }
}



// Лямбды SearchWithCategoryDrawer
fun onSearchTextChange(onQueryChange: (String) -> Unit, textFieldValue: MutableState<String>, text: String) {
    // Updates the local text before notifying the caller, in the same order as the field's
    // onValueChange.
    textFieldValue.value = text
    // The caller receives every change, including an empty string when the field is cleared.
    onQueryChange(text)
}

/**
 * The keyboard action scope is accepted but not used; only the stored text is sent.
 */
fun onKeyboardSearch(onSearch: (String) -> Unit, textFieldValue: MutableState<String>, scope: KeyboardActionScope) = onSearch(textFieldValue.value)

/**
 * Sends the current state value to the callback.
 */
fun invokeWithStateValue(onSearch: (String) -> Unit, textFieldValue: MutableState<String>) = onSearch(textFieldValue.value)

/**
 * Two categories with the same name produce the same key.
 */
fun categoryKey(category: Category): Any = category.name

/**
 * Square image that can be pinched to zoom, with scale kept between 1x and 5x and no panning.
 */
@Composable
fun ZoomableContentImage(url: String) {
    // Scale starts at 1 and is never reset by this composable; it lasts as long as the composition
    // does.
    val scale = remember { mutableStateOf(1f) }

    // Scaling in graphicsLayer changes only drawing, not layout, so the zoomed image can draw
    // outside its square.
    Image(
        painter = rememberAsyncImagePainter(url),
        contentDescription = "Полный экран",
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .graphicsLayer(
                scaleX = scale.value,
                scaleY = scale.value
            )
            .pointerInput(Unit) {
                // Each pinch multiplies the current scale. Example: at 4x, a zoom of 1.5 gives 6,
                // which is clamped to 5; zooming out below 1 stops at 1.
                detectTransformGestures { _, _, zoom, _ ->
                    scale.value = (scale.value * zoom).coerceIn(1f, 5f)
                }
            },
        contentScale = ContentScale.Fit
    )
}


// Реализация простой картинки с ленивой загрузкой
@Composable
fun ZoomableImage(url: String) {
    // Controls the full-screen dialog for this one image.
    val showFullScreen = remember { mutableStateOf(false) }

    // The empty modifier means the box wraps its content.
    Box(
        modifier = Modifier,
        contentAlignment = Alignment.TopStart
    ) {
        // Preview is 200 dp tall and cropped to fill the width with rounded corners.
        Image(
            painter = rememberAsyncImagePainter(url),
            contentDescription = "Новость",
            modifier = Modifier
                .fillMaxWidth()
                .height(200.dp)
                .clip(RoundedCornerShape(12.dp))
                .clickable { showFullScreen.value = true },
            contentScale = ContentScale.Crop
        )

        // The dialog is placed inside the box but is drawn in its own window.
        if (showFullScreen.value) {
            // Dismissing clears the flag, so the next open builds a new ZoomableContentImage
            // starting at 1x.
            Dialog(onDismissRequest = { showFullScreen.value = false }) {
                // This dialog keeps the platform default width, so the image does not span the
                // full screen edge to edge.
                ZoomableContentImage(url = url)
            }
        }
    }
}



// Лямбды ZoomableImage: открыть и закрыть полноэкранный оверлей
fun showOverlay(state: MutableState<Boolean>) { state.value = true }

/**
 * Sets the flag to false whatever its current value.
 */
fun hideOverlay(state: MutableState<Boolean>) { state.value = false }

/**
 * Full-screen black dialog with a back arrow and one image that can be pinched to zoom (1x to 3x)
 * and dragged. Back, an outside tap or the arrow all call onDismiss.
 */
@Composable
fun ZoomableImageDialog(imageUrl: String, onDismiss: () -> Unit) {
    // usePlatformDefaultWidth = false lets the content fill the whole screen width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Zoom and offsets are remembered inside the dialog content, so every opening starts
        // centered at 1x.
        val scale = remember { mutableStateOf(1f) }
        val offsetX = remember { mutableStateOf(0f) }
        val offsetY = remember { mutableStateOf(0f) }

        // Gestures are caught by the full-screen box, so pinching or dragging anywhere moves the
        // image, even over the top bar.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .pointerInput(Unit) {
                    // Pan and zoom from one gesture event are applied together in the same
                    // callback.
                    detectTransformGestures { _, pan, zoom, _ ->
                        scale.value = (scale.value * zoom).coerceIn(1f, 3f)
                        // Offsets add up raw pan in pixels without limits, so the image can be
                        // dragged off screen, and they do not shrink when zooming back to 1x.
                        offsetX.value += pan.x
                        offsetY.value += pan.y
                    }
                }
        ) {
            // Верхняя панель: стрелка вернуться
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The arrow is an app drawable tinted amber; tapping it closes the dialog the same
                // way as back.
                Icon(
                    painter = painterResource(id = R.drawable.ic_arrow_back),
                    contentDescription = "Назад",
                    tint = Color(0xFFFFA000),
                    modifier = Modifier
                        .size(32.dp)
                        .clickable { onDismiss() }
                )
                // Fills the rest of the row so the arrow stays at the left.
                Spacer(Modifier.weight(1f))
            }

            // Изображение по центру
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // Scale and translation are applied before clip, so the rounded corners follow the
                // moved and zoomed image.
                Image(
                    painter = rememberAsyncImagePainter(imageUrl),
                    contentDescription = "Полный экран",
                    modifier = Modifier
                        .graphicsLayer(
                            scaleX = scale.value,
                            scaleY = scale.value,
                            translationX = offsetX.value,
                            translationY = offsetY.value
                        )
                        .clip(RoundedCornerShape(16.dp)),
                    contentScale = ContentScale.Fit
                )
            }
        }
    }
}

// Пустой onTap у жестов ZoomableImageDialog: касание просто поглощается
@JvmName("consumeOffset")
fun consumeOffset(offset: Offset?) = Unit

// Функция загрузки новостей с сервера
suspend fun fetchNews(): List<NewsEntity> = withContext(Dispatchers.IO) {
    // Any exception from the URL, the network, the stream or JSON parsing is caught below, and the
    // whole call returns an empty list.
    try {
        val url = AESObfuscator.decrypt(AESObfuscator.encrypt("https://www.news-portal.example/news_json/"))
        val connection = URL(url).openConnection()
        // Connect and read timeouts are 10 seconds each; when they expire an exception ends the
        // fetch with an empty list.
        connection.connectTimeout = 10000
        connection.readTimeout = 10000

        // Reads the whole body as text, and use closes the reader even if reading fails.
        val response = connection.getInputStream().bufferedReader().use { it.readText() }
        // The body must be a JSON object holding a "news" array; if that key is missing an
        // exception is thrown and the result is empty.
        val json = JSONObject(response)
        val newsArray = json.getJSONArray("news")

        // Builds one NewsEntity per array element, in server order.
        List(newsArray.length()) { i ->
            val obj = newsArray.getJSONObject(i)

            // === Комментарии ===
            val commentsArray = obj.optJSONArray("comments") ?: JSONArray()
            // A missing "comments" key yields an empty comment list instead of an error.
            val comments = List(commentsArray.length()) { j ->
                val c = commentsArray.getJSONObject(j)
                // Missing fields fall back to defaults: author "Аноним", empty text and empty
                // date.
                CommentEntity(
                    author = c.optString("author", "Аноним"),
                    text = c.optString("text", ""),
                    date = c.optString("date", "")
                )
            }

            // -1 marks a missing author_id and is turned into null, so a real id of -1 also
            // becomes null.
            val authorId = obj.optInt("author_id", -1).takeIf { it != -1 }
            // Only the first entry of "images" is used; a missing array gives null.
            val imagePath = obj.optJSONArray("images")?.optString(0)
            val encodedBaseUrl = AESObfuscator.encrypt("https://www.news-portal.example")
            // Empty paths become null. Paths not starting with "http" get the base prepended, e.g.
            // "/media/a.jpg" becomes base + "/media/a.jpg"; absolute URLs stay as they are.
            val imageUrl = imagePath?.takeIf { it.isNotEmpty() }?.let {
                // Проверяем, абсолютный ли URL, если нет — добавляем базовый
                if (!it.startsWith("http")) AESObfuscator.decrypt(encodedBaseUrl) +
                        it else it
            }

            // Avatar paths get the same treatment as image paths: null default, empty dropped,
            // relative paths prefixed with the base.
            val authorAvatar = obj.optString("author_avatar", null)?.takeIf { it.isNotEmpty() }?.let {
                if (!it.startsWith("http")) AESObfuscator.decrypt(encodedBaseUrl) +
                    it else it
            }

            // The id is read with getInt, so a missing or non-numeric id in any one item throws
            // and the whole feed becomes empty; every other field has a default.
            NewsEntity(
                id = obj.getInt("id"),
                title = obj.optString("title", "Без названия"),
                content = obj.optString("content", ""),
                authorId = authorId,
                date = obj.optString("date", ""),
                authorName = obj.optString("author_name", "Неизвестный"),
                authorAvatar = authorAvatar,
                isAnonymous = obj.optBoolean("is_anonymous", false),
                likesCount = obj.optInt("likes_count", 0),
                comments = comments,
                imageUrl = imageUrl,
                categorySlug = obj.optString("category_slug", null)
            )
        }
    } catch (e: Exception) {

        // Errors are not reported to the caller; an empty list is returned for every kind of
        // failure.
        emptyList()
    }
}
