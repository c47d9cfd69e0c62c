package app.vault.safe

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** RFC 6238 TOTP (HmacSHA1/256/512 + base32 by hand). */
object Totp {

    fun base32(text: String): ByteArray? {
        val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        var buffer = 0; var bitsLeft = 0
        val out = ArrayList<Byte>()
        // Each character shifts five bits in, and a byte is emitted once eight bits are buffered.
        // For "MY" (12, 24) the buffer reaches 408 with 10 bits and yields (408 shr 2) and 0xff =
        // 102. Fewer than eight leftover bits are dropped.
        for (ch in text.uppercase()) {
            if (ch == '=' || ch == ' ' || ch == '-') continue
            val v = alphabet.indexOf(ch); if (v < 0) return null
            buffer = (buffer shl 5) or v; bitsLeft += 5
            if (bitsLeft >= 8) { bitsLeft -= 8; out.add(((buffer shr bitsLeft) and 0xff).toByte()) }
        }
        return if (out.isEmpty()) null else out.toByteArray()
    }

    fun code(secret: String, digits: Int = 6, period: Int = 30, algo: String = "SHA1",
             at: Long = System.currentTimeMillis() / 1000): String? {
        val key = base32(secret) ?: return null
        if (digits !in 6..8 || period <= 0) return null
        val alg = when (algo.uppercase()) { "SHA256" -> "HmacSHA256"; "SHA512" -> "HmacSHA512"; else -> "HmacSHA1" }
        val mac = Mac.getInstance(alg)
        mac.init(SecretKeySpec(key, alg))
        val counter = at / period
        // The counter is written big-endian into eight bytes.
        val msg = ByteArray(8) { i -> ((counter shr (8 * (7 - i))) and 0xff).toByte() }
        val hash = mac.doFinal(msg)
        // The low nibble of the last hash byte picks an offset from 0 to 15, so off + 3 stays
        // inside every supported hash length. The 0x7f mask clears the sign bit.
        val off = hash[hash.size - 1].toInt() and 0x0f
        val binary = ((hash[off].toInt() and 0x7f) shl 24) or ((hash[off + 1].toInt() and 0xff) shl 16) or
                ((hash[off + 2].toInt() and 0xff) shl 8) or (hash[off + 3].toInt() and 0xff)
        var mod = 1L; repeat(digits) { mod *= 10 }
        // With 6 digits and binary 1234567890, mod is 1000000 and the code is 567890. Shorter
        // results are left-padded with zeros.
        return (binary.toLong() % mod).toString().padStart(digits, '0')
    }

    /**
     * At 95 seconds with a period of 30, 95 % 30 = 5, which leaves 25 seconds.
     */
    fun remaining(period: Int = 30, at: Long = System.currentTimeMillis() / 1000): Int =
        period - (at % period).toInt()

    /** Parse an otpauth://totp URI into a TOTP entry. */
    fun parse(uri: String): org.json.JSONObject? {
        val u = runCatching { java.net.URI(uri.trim()) }.getOrNull() ?: return null
        if (u.scheme != "otpauth" || u.host != "totp") return null
        // Keys are lowercased and values URL-decoded. Pairs without '=' are dropped.
        val query = (u.rawQuery ?: "").split('&').mapNotNull {
            val kv = it.split('=', limit = 2); if (kv.size == 2) kv[0].lowercase() to java.net.URLDecoder.decode(kv[1], "UTF-8") else null
        }.toMap()
        val secret = query["secret"] ?: return null
        if (base32(secret) == null) return null
        // The label "Acme:bob" gives issuer Acme (unless an issuer parameter is present) and
        // account bob. A label without a colon is treated entirely as the account.
        val label = java.net.URLDecoder.decode(u.rawPath.removePrefix("/"), "UTF-8").split(':', limit = 2).map { it.trim() }
        return org.json.JSONObject()
            .put("t", "totp")
            .put("issuer", query["issuer"] ?: if (label.size == 2) label[0] else "")
            .put("account", if (label.size == 2) label[1] else label[0])
            .put("secret", secret.uppercase().replace(" ", ""))
            .put("digits", query["digits"]?.toIntOrNull() ?: 6)
            .put("period", query["period"]?.toIntOrNull() ?: 30)
            .put("algo", (query["algorithm"] ?: "SHA1").uppercase())
    }
}
