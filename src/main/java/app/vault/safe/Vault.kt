/*
 * Keeps a password vault in one JSON file, with the records held only as sealed blobs. A meta
 * block stores the salt, the iteration count and a sealed check value for the master password.
 * unlock derives the key and tests it against that check value, then decrypts every live entry
 * into the in-memory plain map; list, codes and exportCsv read from that map. save, delete and
 * changePassword re-seal and persist at once and mark entries dirty. sync settles meta by its
 * updated time, pulls each collection from the hub by cursor, then pushes the dirty entries.
 */
package app.vault.safe

import java.io.File
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Vault(private val file: File) {
    /**
     * Key derived from the master password; null means locked, and save and decryptAll check it
     * before doing anything.
     */
    private var key: SecretKeySpec? = null
    /**
     * Deleted entries stay here as tombstones with an empty blob, so sync can still push the
     * deletion.
     */
    var entries = arrayListOf<Entry>()
    /**
     * Last hub cursor per collection ("vault", "totp"); a missing key means pulling starts from 0.
     */
    var cursors = hashMapOf<String, Int>()
    /**
     * Decrypted bodies keyed by entry id, stored without id, coll and updated; it stays empty
     * while the vault is locked.
     */
    private var plain = hashMapOf<String, JSONObject>()
    /**
     * Unsent edits that sync found sealed under a replaced password, as bodies with their id; the
     * next unlock saves them under the new key. They are held in memory only.
     */
    private var unsent = listOf<JSONObject>()
    var meta: Meta? = null

    /**
     * Any read or parse error is swallowed, and parsing stops at the failing step; a missing file
     * gives an empty vault with meta null, so exists is false.
     */
    init {
        runCatching {
            val j = JSONObject(file.readText())
            meta = j.optJSONObject("meta")?.let { Meta.of(it) }
            val arr = j.getJSONArray("entries")
            for (i in 0 until arr.length()) entries.add(Entry.of(arr.getJSONObject(i)))
            val cur = j.getJSONObject("cursors")
            for (k in cur.keys()) cursors[k] = cur.getInt(k)
        }
    }

    val locked get() = key == null
    val exists get() = meta != null

    @Throws(IOException::class, JSONException::class)
    fun persist() {
        // Writes the whole state each time; meta is left out when it is null.
        val j = JSONObject()
            .put("entries", JSONArray(entries.map { it.json() }))
            .put("cursors", JSONObject(cursors))
        meta?.let { j.put("meta", it.json()) }
        // Creates the parent folder so that the first persist works on a fresh install.
        file.parentFile?.mkdirs()
        // The JSON goes to a sibling .tmp file first and is then renamed onto the vault path,
        // instead of rewriting the vault file in place.
        val tmp = File(file.path + ".tmp")
        tmp.writeText(j.toString())
        tmp.renameTo(file)
    }

    private fun now() = System.currentTimeMillis()

    /**
     * Uses a fresh 16-byte salt and 600000 iterations, and seals a fixed marker with "_meta|vault"
     * as the third argument; unlock opens it with the same argument. The key is returned so
     * callers need not derive it a second time.
     */
    private fun makeMeta(password: String): Pair<Meta, SecretKeySpec> {
        val salt = Crypto.random(16)
        val key = Crypto.key(password, salt, Crypto.ITERATIONS)
        val meta = Meta(1, b64(salt), Crypto.ITERATIONS,
            Crypto.seal("vault-ok".toByteArray(), key, "_meta|vault"), now())
        return meta to key
    }

    // --- состояние ---------------------------------------------------------

    fun create(password: String) {
        if (password.length < 8) throw VaultError("Мастер-пароль должен быть не короче 8 символов")
        // create never overwrites an existing meta; clearLocal has to run first.
        if (exists) throw VaultError("Хранилище уже есть")
        val (m, k) = makeMeta(password)
        meta = m; key = k; plain = hashMapOf(); persist()
    }

    @Throws(VaultError::class, InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun unlock(password: String) {
        val m = meta ?: throw VaultError("Хранилища нет")
        // An iteration count outside 100000..5000000, whether from the file or the hub, is
        // rejected with the same message as a missing vault.
        if (m.iter !in 100000..5000000) throw VaultError("Хранилища нет")
        val salt = unb64(m.salt)
        val k = Crypto.key(password, salt, m.iter)
        // Any exception from open or from decoding counts as a wrong password through
        // getOrDefault(false).
        if (runCatching { String(Crypto.open(m.check, k, "_meta|vault")) == "vault-ok" }
                .getOrDefault(false)) {
            // The key must be set before decryptAll, because decryptAll reads the field and
            // returns early when it is null.
            key = k
            decryptAll()
            unsent.forEach { save(it) }; unsent = listOf()
        } else throw VaultError("Неверный мастер-пароль")
    }

    /**
     * Rebuilds plain from scratch. An entry that fails to open or parse is skipped silently, so it
     * drops out of list but stays in entries and is still synced.
     */
    private fun decryptAll() {
        plain = hashMapOf()
        val k = key ?: return
        for (e in entries) {
            if (e.deleted) continue
            runCatching {
                val body = Crypto.open(e.blob, k, e.id + "|" + e.coll)
                plain[e.id] = JSONObject(String(body))
            }
        }
    }

    fun lock() { key = null; plain = hashMapOf() }

    /**
     * Returns copies with id, coll and updated added back; locked, deleted or undecryptable
     * entries are left out, so the list is empty while locked.
     */
    fun list(): List<JSONObject> = entries.filter { !it.deleted && plain[it.id] != null }.map {
        JSONObject(plain[it.id].toString())
            .put("id", it.id).put("coll", it.coll).put("updated", it.updated)
    }

    // --- записи ------------------------------------------------------------

    @Throws(VaultError::class, IOException::class, InvalidAlgorithmParameterException::class,
        InvalidKeyException::class, NoSuchAlgorithmException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, NoSuchPaddingException::class, JSONException::class)
    fun save(item: JSONObject): String {
        val k = key ?: throw VaultError("Хранилище закрыто")
        // Works on a copy so the removals below do not change the caller's object.
        val body = JSONObject(item.toString())
        // An empty or missing id gets 12 random bytes as hex; an existing id replaces that entry.
        val id = body.optString("id").ifEmpty { hex(Crypto.random(12)) }
        // These fields live in Entry, so they are removed to keep them out of the sealed body.
        body.remove("id"); body.remove("coll"); body.remove("updated")
        val typ = body.optString("t")
        if (typ !in listOf("login", "note", "totp", "passkey"))
            throw VaultError("Неизвестный тип записи")
        // A totp item goes to the totp collection and every other type goes to vault. The third
        // seal argument "$id|$coll" is rebuilt the same way in decryptAll and changePassword.
        val coll = if (typ == "totp") "totp" else "vault"
        val blob = Crypto.seal(body.toString().toByteArray(), k, "$id|$coll")
        val t = now()
        val old = entries.find { it.id == id }
        // The new entry is dirty and not deleted, and it keeps the old seq (0 if new); saving an
        // id that was deleted brings it back.
        val ent = Entry(id, coll, blob, t, false, true, old?.seq ?: 0)
        val i = entries.indexOfFirst { it.id == id }
        if (i >= 0) entries[i] = ent else entries.add(ent)
        plain[id] = body
        persist()
        return id
    }

    @Throws(IOException::class, JSONException::class)
    fun delete(id: String) {
        val e = entries.find { it.id == id } ?: return
        // Leaves a dirty tombstone for sync to push; an unknown id does nothing.
        e.deleted = true; e.dirty = true; e.blob = ""; e.updated = now()
        plain.remove(id)
        persist()
    }

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun codes(at: Long = System.currentTimeMillis() / 1000): List<JSONObject> =
        list().filter { it.optString("t") == "totp" }.mapNotNull { e ->
            val period = e.optInt("period", 30)
            // The time is given in Unix seconds, with defaults of 30 s, 6 digits and SHA1; an item
            // is dropped when Totp.code returns null. The result is empty while locked, because
            // the items come from list.
            val code = Totp.code(e.optString("secret"), e.optInt("digits", 6),
                period, e.optString("algo", "SHA1"), at) ?: return@mapNotNull null
            JSONObject().put("id", e.getString("id")).put("code", code)
                .put("remaining", Totp.remaining(period, at)).put("period", period)
        }

    // --- смена мастер-пароля -----------------------------------------------

    @Throws(VaultError::class, IOException::class, InvalidAlgorithmParameterException::class,
        InvalidKeyException::class, NoSuchAlgorithmException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, NoSuchPaddingException::class, JSONException::class)
    fun changePassword(old: String, new: String) {
        // Checks the old password and refreshes plain; a wrong old password throws before anything
        // changes.
        unlock(old)
        // This check comes after unlock, so a short new password leaves the vault unlocked under
        // the old key and unchanged.
        if (new.length < 8) throw VaultError("Мастер-пароль должен быть не короче 8 символов")
        val (m, k) = makeMeta(new)
        meta = m; key = k
        for (e in entries) {
            if (e.deleted) continue
            // An entry with no plaintext, such as one that failed to decrypt, keeps its blob
            // sealed under the old key.
            val item = plain[e.id] ?: continue
            e.blob = Crypto.seal(item.toString().toByteArray(), k, e.id + "|" + e.coll)
            e.updated = now(); e.dirty = true
        }
        persist()
    }

    // --- импорт / экспорт CSV ----------------------------------------------

    fun importCsv(text: String): Int {
        val rows = parseCsv(text)
        if (rows.isEmpty()) throw VaultError("Пустой файл")
        val head = rows[0].map { it.lowercase() }
        // col returns the index of the first listed name present in the header; with both "name"
        // and "title", "name" wins.
        fun col(vararg names: String) = names.map { head.indexOf(it) }.firstOrNull { it >= 0 }
        val pw = col("password", "login_password") ?: throw VaultError("Не нашёл колонку password")
        // Gives "" for a column that was not found or a row that is too short.
        fun f(row: List<String>, i: Int?) = i?.let { row.getOrNull(it) } ?: ""
        val nm = col("name", "title", "login_name")
        val un = col("url", "login_uri", "website")
        val us = col("username", "login_username", "user")
        val no = col("note", "notes")
        var n = 0
        for (row in rows.drop(1)) {
            // A row with neither a password nor a username is skipped.
            if (f(row, pw).isEmpty() && f(row, us).isEmpty()) continue
            val item = JSONObject().put("t", "login")
                .put("title", f(row, nm).ifEmpty { f(row, un) })
                .put("user", f(row, us)).put("pass", f(row, pw))
                .put("url", f(row, un)).put("notes", f(row, no))
            // Each save persists separately and needs an unlocked vault; a failure midway keeps
            // the rows already saved.
            save(item); n++
        }
        return n
    }

    /**
     * Every cell is quoted, with inner quotes doubled: a"b becomes "a""b".
     */
    private fun csvQuote(s: String?) = "\"" + (s ?: "").replace("\"", "\"\"") + "\""

    fun exportCsv(): String {
        // These header names are the first alternatives importCsv looks for, so exported login
        // fields import back into the same fields.
        val sb = StringBuilder("name,url,username,password,note\n")
        for (e in list()) {
            if (e.optString("t") != "login") continue
            val cells = listOf("title", "url", "user", "pass", "notes")
                .joinToString(",") { csvQuote(e.optString(it)) }
            sb.append(cells).append('\n')
        }
        return sb.toString()
    }

    private fun parseCsv(text: String): List<List<String>> {
        // Мини-парсер CSV с кавычками; пустые строки пропускаются.
        val rows = arrayListOf<List<String>>()
        var row = arrayListOf<String>()
        val cell = StringBuilder()
        // q is true inside a quoted section; commas and newlines there go into the cell.
        var q = false
        // Only CRLF is normalised; a lone CR stays inside the cell.
        val s = text.replace("\r\n", "\n")
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                q -> if (c == '"') {
                    // Inside quotes, "" adds one quote character; e.g. a,"b""c" parses to [a,
                    // b"c].
                    if (i + 1 < s.length && s[i + 1] == '"') { cell.append('"'); i++ } else q = false
                } else cell.append(c)
                c == '"' -> q = true
                c == ',' -> { row.add(cell.toString()); cell.setLength(0) }
                c == '\n' -> {
                    row.add(cell.toString()); cell.setLength(0)
                    // A row whose cells are all empty, such as ",,", is dropped.
                    if (row.any { it.isNotEmpty() }) rows.add(row)
                    row = arrayListOf()
                }
                else -> cell.append(c)
            }
            i++
        }
        // Flushes the last row when the text does not end with a newline.
        row.add(cell.toString())
        if (row.any { it.isNotEmpty() }) rows.add(row)
        return rows
    }

    // --- синхронизация с hub ------------------------------------------------

    /** Сбросить локальную копию. */
    @Throws(IOException::class, JSONException::class)
    fun clearLocal() {
        // Wipes memory and file, so the next sync takes the meta from the server.
        meta = null
        entries = arrayListOf()
        cursors = hashMapOf()
        unsent = listOf()
        lock()
        persist()
    }

    @Throws(VaultError::class, IOException::class, JSONException::class)
    fun sync(hub: HubClient): SyncResult {
        val r = SyncResult()
        // 1. meta — LWW по updated.
        var serverMeta: Meta? = null
        // The server meta is the "_meta" item found among the items pulled from cursor 0 of vault;
        // a blob that fails to parse counts as no server meta.
        hub.pull("vault", 0).items.find { it.id == "_meta" }?.let {
            runCatching { serverMeta = Meta.of(JSONObject(it.blob)) }
        }
        val local = meta
        val srv = serverMeta
        when {
            srv == null && local != null ->
                hub.push("vault", listOf(JSONObject().put("id", "_meta")
                    .put("blob", local.json().toString()).put("updated", local.updated)))
            // The adopted meta leaves the vault locked until it is unlocked with that meta's
            // password.
            srv != null && local == null -> meta = srv
            srv != null && local != null -> when {
                // The same salt means the password is unchanged, so nothing is done even if
                // updated differs.
                srv.salt == local.salt -> {} // та же соль — пароль не менялся
                // A server meta that is newer or equally new means the password changed elsewhere
                // and the local key is stale. Only unsent deletions stay in entries, the cursors
                // reset so everything is pulled again, and the vault locks; ties go to the server.
                // Unsent edits are sealed under the old key, so their bodies wait in unsent for the
                // next unlock (a locked vault cannot read them).
                srv.updated >= local.updated -> {
                    meta = srv
                    unsent += entries.filter { it.dirty && !it.deleted }.mapNotNull { plain[it.id]?.put("id", it.id) }
                    entries = ArrayList(entries.filter { it.dirty && it.deleted }) // остаются только неотправленные удаления
                    cursors = hashMapOf()
                    lock()
                    r.relocked = true
                }
                else ->
                    hub.push("vault", listOf(JSONObject().put("id", "_meta")
                        .put("blob", local.json().toString()).put("updated", local.updated)))
            }
        }
        // 2. записи — инкрементально, локальная правка побеждает только если она новее.
        for (coll in listOf("vault", "totp")) {
            var cursor = cursors[coll] ?: 0
            var more: Boolean
            do {
                val p = hub.pull(coll, cursor)
                for (item in p.items) {
                    if (item.id == "_meta") continue
                    val e = entries.find { it.id == item.id }
                    // The remote item wins unless the local one is dirty and not older. With a
                    // dirty local entry at 2000: remote 1500 keeps local, remote 2500 replaces it,
                    // and an equal time keeps local.
                    if (e == null || !e.dirty || e.updated < item.updated) {
                        // Pulled entries are clean and take the hub's seq.
                        val ne = Entry(item.id, coll, item.blob, item.updated, item.deleted, false, item.seq)
                        if (e != null) entries[entries.indexOf(e)] = ne else entries.add(ne)
                        r.pulled += 1
                    }
                }
                cursor = p.cursor
                // Cursors change only in memory here and are written by the final persist.
                cursors[coll] = cursor
                more = p.more
            } while (more)
            val dirty = entries.filter { it.coll == coll && it.dirty }
            // Dirty entries are pushed in batches of 100; each acknowledged id is marked clean and
            // gets the returned seq, while pushed counts the whole batch.
            for (batch in dirty.chunked(100)) {
                val ack = hub.push(coll, batch.map { JSONObject()
                    .put("id", it.id).put("blob", it.blob)
                    .put("updated", it.updated).put("deleted", it.deleted) })
                for ((id, seq) in ack) entries.find { it.id == id }?.let { it.dirty = false; it.seq = seq }
                r.pushed += batch.size
            }
        }
        // Blobs may have changed, so plain is rebuilt; it is skipped when sync locked the vault.
        if (!locked) decryptAll()
        // One persist at the end, so an exception mid-sync leaves the file as it was while memory
        // has already changed.
        persist()
        return r
    }
}
