/*
 * One per process: the vault on disk, the settings, the hub account and its sync. Every change of
 * state is told to the screen through the changed callback, always on the main thread; the slow
 * key derivations and all hub traffic run on background threads and answer on the main thread.
 */
package app.vault.safe

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.os.SystemClock
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class Engine private constructor(private val app: Context) {
    private val prefs = app.getSharedPreferences("engine", Context.MODE_PRIVATE)
    private val main = Handler(Looper.getMainLooper())
    private var changed: () -> Unit = {}
    private var lastActive = SystemClock.elapsedRealtime()

    // Login in progress: kept between the call that makes the hub send a code and the one with it.
    private var pendingLogin = ""
    private var pendingAuth = ""
    private var awaitingCode = false

    private var syncBusy = false
    private var syncAt = 0L
    private var syncResult = SyncResult()
    private var syncError: String? = null

    val vault = Vault(File(app.filesDir, "vault.json"))

    init {
        Favicons.folder = File(app.cacheDir, "icons")
        Favicons.viaHub = { domain -> token?.let { HubClient(hub, it).icon(domain) } }
    }

    private fun setting(key: String): String? = prefs.getString(key, null)
    val secure get() = setting("secure")?.toBoolean() ?: true
    private val autolock get() = setting("autolock")?.toIntOrNull() ?: 300
    private val hub get() = setting("hub") ?: ""
    private val login get() = setting("login") ?: ""
    private val token get() = setting("token")

    fun setChanged(callback: () -> Unit) { changed = callback }

    private fun notifyChanged() {
        if (Looper.myLooper() == Looper.getMainLooper()) changed() else main.post { changed() }
    }

    /** Runs [work] on a background thread and hands its outcome to [done] on the main thread. */
    private fun <T> background(done: (Result<T>) -> Unit, work: () -> T) {
        thread {
            val r = runCatching(work)
            main.post { done(r); changed() }
        }
    }

    fun create(password: String) { vault.create(password); touch(); notifyChanged() }

    fun unlock(password: String, done: (Result<Unit>) -> Unit) =
        background(done) { vault.unlock(password); touch() }

    fun change(old: String, new: String, done: (Result<Unit>) -> Unit) =
        background(done) { vault.changePassword(old, new) }

    fun lock() { vault.lock(); notifyChanged() }

    fun wipe() { vault.clearLocal(); notifyChanged() }

    fun save(item: JSONObject): String = vault.save(item).also { notifyChanged() }

    fun delete(id: String) { vault.delete(id); notifyChanged() }

    fun importCsv(text: String): Int = vault.importCsv(text).also { notifyChanged() }

    fun touch() { lastActive = SystemClock.elapsedRealtime() }

    fun resumed() {
        val limit = autolock
        if (limit > 0 && !vault.locked && SystemClock.elapsedRealtime() - lastActive > limit * 1000L) lock()
        if (token != null && !vault.locked) sync()
    }

    fun copy(text: String, sensitive: Boolean) {
        val clip = ClipData.newPlainText("Youwarden", text)
        if (sensitive) clip.description.extras = PersistableBundle().apply {
            putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
        }
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(clip)
    }

    fun set(key: String, value: Any) {
        prefs.edit().putString(key, value.toString()).apply()
        notifyChanged()
    }

    /**
     * With an invite, registers; without, logs in. When the hub sends a code, the login and auth
     * key are kept, and a later call with only [code] finishes that login.
     */
    fun signIn(login: String, password: String, invite: String?, code: String?, done: (Result<Unit>) -> Unit) {
        if (code == null) { pendingLogin = login; pendingAuth = Crypto.authKey(login, password) }
        val name = pendingLogin
        val auth = pendingAuth
        background(done) {
            val client = HubClient(hub)
            val token = if (invite != null) client.register(name, auth, invite) else client.login(name, auth, code)
            awaitingCode = token == null
            if (token != null) {
                prefs.edit().putString("login", name).putString("token", token).apply()
                main.post { sync() }
            }
        }
    }

    fun signOut() {
        prefs.edit().remove("login").remove("token").apply()
        awaitingCode = false
        notifyChanged()
    }

    fun sync() {
        val token = token ?: return
        if (syncBusy) return
        syncBusy = true
        notifyChanged()
        val client = HubClient(hub, token)
        background({ r ->
            syncBusy = false
            syncAt = System.currentTimeMillis()
            r.onSuccess { syncResult = it; syncError = null }.onFailure { syncError = it.message ?: "Ошибка" }
        }) { vault.sync(client) }
    }

    fun snapshot(): JSONObject = JSONObject()
        .put("exists", vault.exists)
        .put("locked", vault.locked)
        .put("items", JSONArray(vault.list()))
        .put("settings", JSONObject().put("secure", secure).put("autolock", autolock).put("hub", hub))
        .put("account", JSONObject().put("login", login).put("signedIn", token != null).put("code", awaitingCode))
        .put("sync", JSONObject().put("busy", syncBusy).put("at", syncAt).put("pulled", syncResult.pulled)
            .put("pushed", syncResult.pushed).put("relocked", syncResult.relocked).put("error", syncError ?: JSONObject.NULL))

    companion object {
        private var one: Engine? = null

        /** The engine of this process, made on its application context. */
        @Synchronized
        fun of(context: Context): Engine {
            val app = context.applicationContext
            return one?.takeIf { it.app === app } ?: Engine(app).also { one = it }
        }
    }
}
