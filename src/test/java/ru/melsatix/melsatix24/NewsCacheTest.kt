/*
 * Checks the news cache end to end: an online start is expected to request the stub portal's news
 * endpoint, and the Room DAO is then polled until every served item is stored before single rows
 * are inspected. The second test stops the stub and expects fetchNews to return an empty list
 * rather than throw. The fetch runs off the main thread, so awaitTrue drives the main looper while
 * it waits.
 */
package ru.melsatix.melsatix24

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.melsatix.melsatix24.data.AppDatabase
import ru.melsatix.melsatix24.data.fetchNews
import stubs.portal.PortalStub

/** Job 21: started online, the app fetches the portal's news, stores them in Room and reads them back. */
@RunWith(RobolectricTestRunner::class)
class NewsCacheTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startOnlineStoresTheServedNewsWithTheirComments() {
        // reset clears the requests the stub has recorded, so the check below sees only this
        // launch's traffic.
        val portal = PortalStub.start().apply { reset() }
        compose.launchMain(online = true)
        awaitTrue { portal.requests("/news_json/").isNotEmpty() }
        val dao = AppDatabase.getInstance(appContext).newsDao()
        // The test waits for all 25 items rather than any rows, so it never inspects a table that
        // is still being filled.
        awaitTrue { runBlocking { dao.getAllNews() }.size == 25 }

        val stored = runBlocking { dao.getAllNews() }.associateBy { it.id }
        val first = stored.getValue(1)
        assertEquals("Наконец-то!", first.comments.single().text)
        // relative paths are joined to the portal's base
        assertEquals("https://www.news-portal.example/media/n1.png", first.imageUrl)
        assertEquals("https://www.news-portal.example/media/avatars/u12.png", first.authorAvatar)
        // Item 7 is the anonymous case: comments are kept in served order while the author id
        // stays null.
        val anonymous = stored.getValue(7)
        assertEquals(listOf("Ольга", "Дмитрий", "Марина"), anonymous.comments.map { it.author })
        assertNull(anonymous.authorId)
        assertTrue(anonymous.isAnonymous)
        assertNull(stored.getValue(25).categorySlug)
    }

    @Test
    fun aFailedFetchGivesAnEmptyFeed() = runBlocking {
        PortalStub.stop()
        assertEquals(emptyList<Any>(), fetchNews())
    }
}
