package ru.melsatix.melsatix24

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.melsatix.melsatix24.data.AppDatabase
import stubs.portal.PortalStub

/** Job 21: while online, the portal's news are fetched, stored in Room and read back with their comments. */
@RunWith(RobolectricTestRunner::class)
class NewsCacheTest {
    @Test
    fun fetchedNewsAreStoredAndReadBack() = runBlocking {
        PortalStub.start()
        setOnline(true)
        val online = mutableStateOf(false)
        val db = AppDatabase.getInstance(appContext)

        refreshNewsIfOnline(appContext, online, db)

        assertTrue(online.value)
        val stored = db.newsDao().getAllNews().associateBy { it.id }
        assertEquals(25, stored.size)
        val first = stored.getValue(1)
        assertEquals("Наконец-то!", first.comments.single().text)
        assertEquals("https://www.news-portal.example/media/n1.png", first.imageUrl)
        val anonymous = stored.getValue(7)
        assertEquals(listOf("Ольга", "Дмитрий", "Марина"), anonymous.comments.map { it.author })
        assertNull(anonymous.authorId)
        assertTrue(anonymous.isAnonymous)
        assertNull(stored.getValue(25).categorySlug)
    }
}
