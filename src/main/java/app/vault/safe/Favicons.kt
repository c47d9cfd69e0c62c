/*
 * Resolves a domain to its favicon as a data URI and caches results on disk under folder, which
 * must be assigned before get. Sources are tried in order: /favicon.ico, icon links on the home
 * page, then the viaHub callback. A domain with no icon gets an empty marker file that suppresses
 * retries for seven days.
 */
package app.vault.safe

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

object Favicons {
    lateinit var folder: File
    var viaHub: ((String) -> ByteArray?)? = null

    /**
     * Recognizes the format from leading magic bytes only, and anything unmatched is treated as
     * not an image.
     */
    private fun mime(d: ByteArray): String? = when {
        d.size > 4 && d[0].toInt() == -119 && d[1].toInt() == 80 -> "image/png"
        d.size > 4 && d[0].toInt() == 0 && d[1].toInt() == 0 && d[2].toInt() == 1 && d[3].toInt() == 0 -> "image/x-icon"
        d.size > 2 && d[0].toInt() == -1 && d[1].toInt() == -40 -> "image/jpeg"
        d.size > 3 && d[0].toInt() == 71 && d[1].toInt() == 73 && d[2].toInt() == 70 -> "image/gif"
        d.size > 12 && String(d, 0, 4) == "RIFF" && String(d, 8, 4) == "WEBP" -> "image/webp"
        else -> null
    }

    /**
     * Returns null for non-HTTPS URLs, non-200 replies, empty bodies, bodies over limit bytes, or
     * any thrown error.
     */
    private fun fetch(url: String, limit: Int): ByteArray? = runCatching {
        if (!url.startsWith("https://")) return null
        val con = URL(url).openConnection() as HttpURLConnection
        con.connectTimeout = 6000; con.readTimeout = 6000; con.instanceFollowRedirects = true
        con.setRequestProperty("User-Agent", "Mozilla/5.0")
        if (con.responseCode != HttpURLConnection.HTTP_OK) return null
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        con.inputStream.use {
            while (true) { val n = it.read(buf); if (n < 0) break; out.write(buf, 0, n); if (out.size() > limit) return null }
        }
        out.toByteArray().takeIf { it.isNotEmpty() }
    }.getOrNull()

    fun get(raw: String): String? {
        val domain = raw.lowercase()
        // Only dotted names with a letter TLD pass, so "example.com" works while "localhost" or an
        // IPv4 address returns null.
        if (!Regex("^([a-z0-9-]+\\.)+[a-z]{2,}$").matches(domain)) return null
        folder.mkdirs()
        val cache = File(folder, "$domain.icon")
        val na = File(folder, "$domain.none")
        if (cache.exists()) cache.readBytes().let { d -> if (mime(d) != null) return "data:" + mime(d) + ";base64," + Base64.encodeToString(d, Base64.NO_WRAP) }
        if (na.exists() && System.currentTimeMillis() - na.lastModified() < 7L * 24 * 3600 * 1000) return null

        var icon: ByteArray? = fetch("https://$domain/favicon.ico", 200_000)?.takeIf { mime(it) != null }
        if (icon == null) {
            // Only the first 120,000 chars of the page are scanned, and the first linked icon that
            // is a recognized image wins.
            val html = fetch("https://$domain/", 400_000)?.let { String(it, 0, minOf(it.size, 120_000)) }
            for (tag in Regex("""<link[^>]+rel=["'][^"']*icon[^"']*["'][^>]*>""", RegexOption.IGNORE_CASE).findAll(html ?: "")) {
                val href = Regex("""href=["']([^"']+)["']""", RegexOption.IGNORE_CASE).find(tag.value)?.groupValues?.get(1) ?: continue
                val url = runCatching { URL(URL("https://$domain/"), href).toString() }.getOrNull() ?: continue
                icon = fetch(url, 200_000)?.takeIf { mime(it) != null }
                if (icon != null) break
            }
        }
        // Последняя попытка — через сервер
        if (icon == null) icon = runCatching { viaHub?.invoke(domain) }.getOrNull()?.takeIf { mime(it) != null }
        // Writing the marker again resets its modification time, which restarts the seven-day
        // window.
        if (icon == null) { na.writeBytes(ByteArray(0)); return null }
        cache.writeBytes(icon)
        return "data:" + mime(icon) + ";base64," + Base64.encodeToString(icon, Base64.NO_WRAP)
    }
}
