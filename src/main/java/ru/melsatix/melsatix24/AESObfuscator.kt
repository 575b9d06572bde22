/*
 * Encrypts and decrypts strings with AES in ECB mode and PKCS5 padding under one fixed key. The
 * ciphertext travels as unwrapped Base64, so decrypt(encrypt(s)) returns s.
 */
package ru.melsatix.melsatix24

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object AESObfuscator {

    @JvmField
    val secretKey = SecretKeySpec("AES_KEY_16_BYTES".toByteArray(Charsets.UTF_8), "AES")

    fun encrypt(input: String): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)

        val inputBytes = input.toByteArray(Charsets.UTF_8)

        val encryptedBytes = cipher.doFinal(inputBytes)
        return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP)
    }

    fun decrypt(input: String): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, secretKey)
        // Input must be NO_WRAP Base64 of whole cipher blocks, as encrypt produces; other input
        // makes decode or doFinal throw, and the exception leaves this method.
        val decodedBytes = Base64.decode(input, Base64.NO_WRAP)

        return String(cipher.doFinal(decodedBytes), Charsets.UTF_8)
    }
}
