/*
 * Checks that a URL with a query string and Cyrillic text comes back unchanged after encrypting
 * and then decrypting it. It also checks that decrypting a short Base64 value throws.
 */
package ru.melsatix.melsatix24

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AESObfuscatorTest {
    @Test
    fun decryptReversesEncryptAndRejectsBadInput() {
        val url = "https://www.portal.example/ride_list?page=2&q=Привет"
        assertEquals(url, AESObfuscator.decrypt(AESObfuscator.encrypt(url)))
        // not Base64 of a whole AES block: bad padding / block size
        assertThrows(Exception::class.java) { AESObfuscator.decrypt("c2hvcnQ=") }
    }
}
