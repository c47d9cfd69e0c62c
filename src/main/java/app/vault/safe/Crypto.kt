/*
 * Derives keys from passwords and seals byte records with AES-GCM. A sealed record opens only with
 * the same key and the same aad string.
 */
package app.vault.safe

import java.text.Normalizer
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object Crypto {
    const val ITERATIONS = 600_000

    fun random(n: Int) = ByteArray(n).also { random.nextBytes(it) }

    // PBKDF2-HMAC-SHA256, один блок выходного ключа
    fun key(password: String, salt: ByteArray, iterations: Int): SecretKeySpec {
        // This is block one of PBKDF2. U1 is an HMAC over the salt plus a big-endian 1, each later
        // U is an HMAC of the previous one, and t is their XOR. The result is 32 bytes, an AES-256
        // key.
        val mac = Mac.getInstance("HmacSHA256")
        val pw = Normalizer.normalize(password, Normalizer.Form.NFKC).toByteArray()
        mac.init(SecretKeySpec(pw, "HmacSHA256"))
        mac.update(salt)
        mac.update(byteArrayOf(0, 0, 0, 1))
        var u = mac.doFinal(); val t = u.copyOf()
        repeat(iterations - 1) { u = mac.doFinal(u); for (i in t.indices) t[i] = (t[i].toInt() xor u[i].toInt()).toByte() }
        return SecretKeySpec(t, "AES")
    }

    /**
     * The login is lowercased into the salt, so "Bob" and "bob" share keys. Distinct salt prefixes
     * keep the 64-char hex auth key apart from the encryption key.
     */
    fun authKey(login: String, password: String) = hex(key(password, "hub-auth|${login.lowercase()}".toByteArray(), 200_000).encoded)
    fun accountKey(login: String, password: String) = key(password, "hub-enc|${login.lowercase()}".toByteArray(), ITERATIONS)

    fun seal(plain: ByteArray, key: SecretKeySpec, aad: String): String {
        val iv = random(12)
        val gcm = Cipher.getInstance("AES/GCM/NoPadding")
        gcm.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        gcm.updateAAD(aad.toByteArray())
        val data = gcm.doFinal(plain)
        // The layout is "v1." then Base64 of the IV, ciphertext and 16-byte tag, so 10 plain bytes
        // give 38 raw bytes and 52 chars.
        return "v1." + b64(iv + data)
    }

    fun open(blob: String, key: SecretKeySpec, aad: String): ByteArray {
        if (!blob.startsWith("v1.")) throw VaultError("Повреждённая запись")
        val raw = unb64(blob.substring(3))
        val gcm = Cipher.getInstance("AES/GCM/NoPadding")
        gcm.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, raw, 0, 12))
        gcm.updateAAD(aad.toByteArray())
        return gcm.doFinal(raw, 12, raw.size - 12)
    }
}
