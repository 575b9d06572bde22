/*
 * A single news card: calling an instance draws the author row, an optional image, the title, the
 * HTML body, the like and comment counts with a share button, and up to two comment previews, all
 * read from one NewsEntity. The companion helpers carry the side effects: building the link-aware
 * TextView, passing the author id to the profile callback, starting a share chooser, and setting
 * the dialog flag. The class keeps no mutable state of its own. The showImageDialog flag belongs
 * to the caller, who must watch it to show the dialog and reset it.
 */
package ru.melsatix.melsatix24.data

import android.content.Context
import android.content.Intent
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.rememberAsyncImagePainter

/**
 * Content of a single news card.
 */
class NewsCardItemContent(
    private val item: NewsEntity,
    private val onProfileClick: (Int) -> Unit,
    private val showImageDialog: MutableState<Boolean>,
    private val context: Context,
) : @Composable () -> Unit {

    companion object {
    @JvmStatic
    fun buildContentView(context: Context, entity: NewsEntity): TextView {
        // A new TextView is built on each call. AndroidView runs its factory once per view, and no
        // update block is given, so the body text comes from the item present when the view was
        // created.
        return TextView(context).apply {
            // Legacy mode puts two newlines between block elements. The two-argument fromHtml
            // requires API 24 or later.
            text = Html.fromHtml(entity.content, Html.FROM_HTML_MODE_LEGACY)
            // Without LinkMovementMethod, anchor spans still look like links but taps on them do
            // nothing.
            movementMethod = LinkMovementMethod.getInstance()
            // The colour is fixed to black, whatever the Compose theme is.
            setTextColor(Color.Black.toArgb())
            textSize = 16f
        }
    }

    @JvmStatic
    fun notifyAuthorClick(entity: NewsEntity, onClick: (Int) -> Unit) {
        // When authorId is null, let skips the call, so the profile callback never sees null. An
        // author named "Аноним" who has an id still triggers it. For example, authorId 7 calls
        // onClick(7).
        entity.authorId?.let(onClick)
    }

    @JvmStatic
    fun shareNews(context: Context, entity: NewsEntity) {
        // The shared text embeds the entity id in the link. For example, id 42 gives
        // ".../news/42/".
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(
                Intent.EXTRA_TEXT,
                "Смотри эту новость: https://www.localnews.example/news/${entity.id}/"
            )
            type = "text/plain"
        }
        // createChooser shows the app picker every time, even if the user has chosen a default app
        // before.
        val shareIntent = Intent.createChooser(sendIntent, "Поделиться новостью")
        context.startActivity(shareIntent)
    }

    @JvmStatic
    fun openImageDialog(state: MutableState<Boolean>) {
        // This only ever sets the flag to true. Setting it back to false is up to whoever shows
        // the dialog.
        state.value = true
    }
    }

    /**
     * Sections are laid out top to bottom in a fixed order, with 12dp padding around the whole
     * card.
     */
    @Composable
    override fun invoke() {
        // ---------- Main card layout ----------
        Column(
            Modifier.padding(12.dp),

            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // --- Author row ---
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Anonymous when there is no author id or the author is named "Аноним"
                val isAnon = (item.authorId == null ||
                        (item.authorName == "Аноним"))
                // The click goes through notifyAuthorClick, so only a non-null id reaches
                // onProfileClick.
                AuthorAvatar(isAnon,
                    item.authorAvatar,
                    onClick = { notifyAuthorClick(item, onProfileClick) }, size = 36.dp
                )
                Spacer(Modifier.width(8.dp))

                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The author name is shown as stored, including for anonymous posts.
                    Text(
                        text = item.authorName,
                        fontWeight = FontWeight.Bold,
                        fontSize = 14.sp
                    )
                    Text(
                        text = item.date,
                        color = Color.Gray,
                        fontSize = 12.sp
                    )
                }
            }

            Spacer(Modifier.height(8.dp))

            // --- Optional main image ---
            item.imageUrl?.let { imageUrl ->
                val painter = rememberAsyncImagePainter(model = imageUrl)
                // The image is 180dp high, and Crop fills the full width, trimming any overflow. A
                // tap sets the caller's dialog flag.
                Image(
                    painter = painter,
                    contentDescription = item.title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(180.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .clickable { openImageDialog(showImageDialog) },
                    contentScale = ContentScale.Crop
                )
                // This spacer sits inside the let block, so a card with no imageUrl gets no extra
                // gap.
                Spacer(Modifier.height(8.dp))
            }

            // --- Title ---
            Text(
                text = item.title,
                fontWeight = FontWeight.Bold,
                fontSize = 18.sp
            )

            Spacer(Modifier.height(4.dp))

            // --- HTML Content ---
            // Rendered through a TextView so that links stay clickable
            AndroidView(
                factory = { buildContentView(it, item) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
            )

            Spacer(Modifier.height(8.dp))

            // --- Action bar: like / comment / share ---
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {

                // Likes count
                Text(
                    text = "❤️ ${item.likesCount}",
                    fontSize = 14.sp
                )

                // In the next text, a null comments list is counted as 0.
                Spacer(Modifier.width(16.dp))

                // Comments count
                Text(
                    text = "💬 ${item.comments?.size ?: 0}",
                    fontSize = 14.sp
                )

                // A weighted spacer takes up the leftover row width, which pushes the share button
                // to the end.
                Spacer(Modifier.weight(1f))

                // Share button
                IconButton(onClick = {

                    shareNews(context, item)
                }) {
                    Icon(
                        imageVector = Icons.Default.Share,
                        contentDescription = "Поделиться"
                    )
                }
            }

            // --- Comments preview (first 2 comments) ---
            item.comments?.take(2)?.forEach { comment ->
                Spacer(Modifier.height(6.dp))
                // When comments is null, the safe calls skip this whole block. With fewer than two
                // comments, only those present are shown, each after a 6dp spacer.
                Text(
                    text = "• ${comment.author}: ${comment.text}",
                    color = Color.Gray,
                    fontSize = 13.sp
                )
            }
        }


    }
}
