/*
 * Talks to the sync hub at [base]: JSON bodies posted over HTTP, with the account's [token] sent
 * as a Bearer header. An error answer from the hub becomes a VaultError with the hub's message.
 */
package app.vault.safe

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each call opens an HttpURLConnection through open, which joins the base without trailing slashes
 * to the path, sets 10 s connect and 30 s read timeouts, adds the Bearer header only when a token
 * was given, and sends a JSON body as a POST. register, login, pull and push go through post. post
 * throws VaultError for any status outside 200 to 299, using the error field of the hub's body, or
 * "Hub: HTTP <code>" when that body cannot be read; otherwise it parses the answer as JSON. icon
 * sends no body, so it is a GET, and any status but 200 gives null instead of throwing.
 */
class HubClient(private val base: String, private val token: String? = null) {
    private fun open(path: String, body: JSONObject?): HttpURLConnection {
        val con = URL(base.trimEnd('/') + path).openConnection() as HttpURLConnection
        con.connectTimeout = 10_000; con.readTimeout = 30_000
        token?.let { con.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            con.requestMethod = "POST"; con.doOutput = true
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // Getting the output stream connects, so every request property must be set before
            // this write.
            con.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        return con
    }

    private fun post(path: String, body: JSONObject): JSONObject {
        val con = open(path, body)
        if (con.responseCode !in 200..299) throw VaultError(runCatching {
            // runCatching also covers a null errorStream or a body without error; for example, a
            // 502 with an HTML page becomes "Hub: HTTP 502".
            JSONObject(con.errorStream.use { String(it.readBytes()) }).getString("error")
        }.getOrDefault("Hub: HTTP ${con.responseCode}"))
        return JSONObject(con.inputStream.use { String(it.readBytes()) })
    }

    fun register(login: String, auth: String, invite: String): String =
        post("/register", JSONObject().put("login", login).put("auth", auth).put("invite", invite)).getString("token")

    /** The token, or null when the hub has sent a code that the next call must carry. */
    fun login(login: String, auth: String, code: String?): String? {
        // JSONObject.put with a null value removes the key, so the first login sends no code field
        // at all.
        val r = post("/login", JSONObject().put("login", login).put("auth", auth).put("code", code))
        return if (r.optBoolean("code")) null else r.getString("token")
    }

    fun pull(coll: String, cursor: Int): Page {
        val r = post("/pull", JSONObject().put("coll", coll).put("cursor", cursor))
        val arr = r.getJSONArray("items")
        val items = (0 until arr.length()).map { arr.getJSONObject(it) }.map {
            // deleted defaults to false and blob to an empty string when absent; a missing id, seq
            // or updated throws JSONException.
            RemoteItem(it.getString("id"), it.getInt("seq"), it.getLong("updated"), it.optBoolean("deleted"), it.optString("blob"))
        }
        return Page(items, r.getInt("cursor"), r.optBoolean("more"))
    }

    fun push(coll: String, items: List<JSONObject>): Map<String, Int> {
        // Each key of acks becomes a map entry, so {"a1":7} gives mapOf("a1" to 7).
        val acks = post("/push", JSONObject().put("coll", coll).put("items", JSONArray(items))).getJSONObject("acks")
        return acks.keys().asSequence().associateWith { acks.getInt(it) }
    }

    fun icon(domain: String): ByteArray? {
        val con = open("/icon?domain=" + URLEncoder.encode(domain, "UTF-8"), null)
        return if (con.responseCode == HttpURLConnection.HTTP_OK) con.inputStream.use { it.readBytes() } else null
    }
}
