/*
 * Drives the news screen in Compose under Robolectric against the stub portal. openFeed launches
 * MainActivity and waits for a known headline. The tests then check paging, search, sharing, the
 * detail view and the profile WebView opened from an author's avatar. The last test composes
 * NewsScreenUnified alone in a plain ComponentActivity with a category already chosen. The feed
 * loads asynchronously, so every test first waits up to 20 s for a headline before touching the
 * screen.
 */
package ru.melsatix.melsatix24

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.view.children
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.melsatix.melsatix24.data.NewsScreenUnified
import stubs.portal.PortalStub

/**
 * Job 19: the "Новости" tab of the tab layout shows the portal's news in pages of 20; search filters
 * it; a card shares and opens its detail and image. Job 20: the author's avatar opens the profile.
 */
@RunWith(RobolectricTestRunner::class)
class NewsFeedTest {
    /**
     * The three matchers are combined at the close-button lookup, which finds the profile's close
     * control by elimination: a button with neither a content description nor text.
     */
    private fun hasRole(role: Role) = SemanticsMatcher.expectValue(SemanticsProperties.Role, role)
    private fun hasContentDescription() = SemanticsMatcher.keyIsDefined(SemanticsProperties.ContentDescription)
    private fun hasText() = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The network is marked offline, which only removes the INTERNET capability, yet a headline
     * served by the stub is awaited, so the feed is expected to appear regardless.
     */
    private fun openFeed(): MainActivity {
        PortalStub.start()
        val activity = compose.launchMain(online = false).get()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Ремонт дороги на улице Ленина").fetchSemanticsNodes().isNotEmpty() }
        return activity
    }

    @Test
    fun authorsAvatarOpensTheProfileAndCloseReturns() {
        val activity = openFeed()
        compose.onAllNodesWithContentDescription("Автор")[0].performClick()
        compose.waitForIdle()
        // Walks the view tree depth first and collects every WebView, so the profile view is found
        // wherever the avatar click attached it.
        fun webViews(v: View): List<WebView> =
            if (v is WebView) listOf(v) else (v as? ViewGroup)?.children?.flatMap { webViews(it) }?.toList().orEmpty()
        // single() also asserts that the click added exactly one WebView.
        val profile = webViews(activity.window.decorView).single()
        assertEquals("https://www.newsportal.example/profile/12", shadowOf(profile).lastLoadedUrl)

        // onNode needs exactly one match, so this also asserts that only one unlabeled button is
        // on screen.
        compose.onNode(hasRole(Role.Button) and !hasContentDescription() and !hasText()).performClick()
        compose.waitForIdle()
        assertEquals(emptyList<WebView>(), webViews(activity.window.decorView))
    }

    @Test
    fun feedSearchShareDetailAndImage() {
        val activity = openFeed()

        val list = compose.onNode(hasScrollToIndexAction())
        // rowCount comes from the list's CollectionInfo. With 25 items, the first page shows 20
        // plus a tail row (21). Scrolling to index 20 loads the remaining 5, and with nothing left
        // the tail row goes away, giving 25.
        fun rows() = list.fetchSemanticsNode().config[SemanticsProperties.CollectionInfo].rowCount
        assertEquals(21, rows())                                  // a page of 20 and the tail while more remain
        list.performScrollToIndex(20)
        compose.waitForIdle()
        assertEquals(25, rows())

        // The query "каток" must drop the road-repair headline from the filtered list.
        compose.onNode(hasSetTextAction()).performTextInput("каток")
        compose.waitForIdle()
        compose.onAllNodesWithText("Ремонт дороги на улице Ленина").assertCountEquals(0)

        // The share button can lie outside the visible part of the lazy list, so it is scrolled
        // into view before the click.
        compose.onNodeWithContentDescription("Поделиться").performScrollTo().performClick()
        compose.waitForIdle()
        // The started activity is a chooser, and the real share intent sits inside it under
        // EXTRA_INTENT. Its text is a fixed prefix followed by the news item's URL.
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals("Смотри эту новость: https://www.localnews.example/news/3/",
            share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

        // the card's own click; a tap at its centre would land on the image
        compose.onNodeWithText("В парке открылся каток").performSemanticsAction(SemanticsActions.OnClick)
        // The detail view is recognised by its "..more" label.
        compose.onNodeWithText("..more").assertExists()
        // Tapping the detail image opens a viewer that offers a "Назад" control.
        compose.onNodeWithContentDescription("Изображение новости").performClick()
        compose.onNodeWithContentDescription("Назад").assertExists()
    }

    @Test
    fun emptySearchKeepsTheChosenCategory() {
        PortalStub.start()
        // The screen is composed directly with category "sport", without MainActivity or its tabs.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { NewsScreenUnified(selectedCategorySlug = "sport") }
        compose.waitUntil(20_000) { compose.onAllNodesWithText("В парке открылся каток").fetchSemanticsNodes().isNotEmpty() }
        // Pressing search with an empty query must keep the sport filter, so the non-sport
        // headline stays absent.
        compose.onNodeWithContentDescription("Поиск").performClick()
        compose.waitForIdle()
        compose.onAllNodesWithText("Ремонт дороги на улице Ленина").assertCountEquals(0)
    }
}
