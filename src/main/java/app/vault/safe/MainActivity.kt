/*
 * Hosts one WebView that shows a page bundled in the app's assets and links it to native vault
 * functions through a two-way JavaScript bridge. The page calls VaultAndroid.call with a numeric
 * id, a method name and JSON arguments. Bridge moves the call to the UI thread, handle dispatches
 * it, and the result goes back through window.__vaultReply with the same id and a success flag.
 * Native state goes to the page through emit and window.__vault, driven by the engine's change
 * callback between onStart and onStop. The engine is created lazily and is locked whenever the
 * screen turns off.
 */
package app.vault.safe

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.webkit.WebViewAssetLoader

import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

import kotlin.concurrent.thread

import org.json.JSONArray
import org.json.JSONObject

/** Хост WebView + мост нативных функций.
 *  Связь через VaultAndroid.call / window.__vaultReply / window.__vault. */
class MainActivity : ComponentActivity() {

    private lateinit var web: WebView
    private lateinit var root: FrameLayout
    /**
     * First read by the secure check in onCreate, so the engine exists before the page or the
     * screen-off receiver can reach it.
     */
    private val engine: Engine by lazy { Engine.of(this) }

    // Блокируем хранилище в момент выключения экрана.
    private val screenOff = object : BroadcastReceiver() {
        // Runs on the main thread for each screen-off broadcast while the receiver is registered,
        // from the end of onCreate until onDestroy.
        override fun onReceive(ctx: Context, intent: Intent) = engine.lock()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge: приложение само рисует под системными полосами.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        // The flag is set once, at creation, and only when engine.secure is true then.
        if (engine.secure) {
            // Защита от скриншотов и показа в списке задач.
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE,
            )
        }

        web = WebView(this).apply {
            // Прозрачный фон: под страницей виден фон root (задаётся через «theme»).
            setBackgroundColor(Color.TRANSPARENT)
            // JavaScript is required for the bridge. With DOM storage off the page cannot keep
            // data in localStorage, so its state has to come from native snapshots.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = false
            // File and content URLs are blocked; the page's own files arrive through the asset
            // loader below instead.
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            // Fixing the zoom at 100 keeps the layout independent of the system font-size setting.
            settings.textZoom = 100
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            // Без системных полос прокрутки.
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER     // без «бабла» на границах, как в приложении
            isLongClickable = false
            setOnLongClickListener { true }       // без контекстного меню по долгому нажатию
            // Maps paths under /assets/ on the loader's default domain to files in the APK's
            // assets folder.
            val loader = WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this@MainActivity))
                .build()
            // Страница и её ресурсы отдаются из assets через appassets.androidplatform.net.
            webViewClient = object : WebViewClient() {
                // For URLs the loader does not match it returns null, and the WebView then loads
                // them normally.
                override fun shouldInterceptRequest(
                    view: WebView,
                    request: WebResourceRequest,
                ): WebResourceResponse? = loader.shouldInterceptRequest(request.url)
            }
            // WebView calls Bridge methods on its own background thread, not the UI thread.
            addJavascriptInterface(Bridge(), "VaultAndroid")
        }

        root = FrameLayout(this).also { it.addView(web) }
        // Отступы под системные полосы, вырез камеры и клавиатуру (IME).
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout() or
                    WindowInsetsCompat.Type.ime()
            )
            // Padding goes on root, not on the WebView, so the page stays clear of the bars while
            // root's theme color shows underneath them.
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            // Consuming the insets keeps them from reaching the WebView, so the same space is not
            // reserved twice.
            WindowInsetsCompat.CONSUMED
        }
        setContentView(root)
        web.loadUrl("https://appassets.androidplatform.net/assets/web/index.html")

        // Кнопка назад: сначала просим веб вернуться на предыдущий экран,
        // иначе — уводим приложение в фон.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The result arrives JSON-encoded, so only the string "true" means the page
                // handled Back. If __vaultBack is missing or returns false, the task goes to the
                // background and the activity is not finished.
                web.evaluateJavascript("!!(window.__vaultBack && window.__vaultBack())") { res ->
                    if (res != "true") moveTaskToBack(true)
                }
            }
        })

        registerReceiver(screenOff, IntentFilter(Intent.ACTION_SCREEN_OFF))
    }

    override fun onStart() {
        super.onStart()
        // The callback is installed before resumed(), so changes that resumed() triggers reach the
        // page. The extra push then sends the current state even if nothing changed.
        engine.setChanged { push() }
        engine.resumed()
        push()
    }

    override fun onStop() {
        // Свёрнуто — веб больше не обновляем.
        engine.setChanged { }
        super.onStop()
    }

    override fun onDestroy() {
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(screenOff)
        web.destroy()
        super.onDestroy()
    }

    // ---- Мост наружу (нативное событие в веб) -----------------------------------------------

    private fun emit(event: String, json: String) {
        // The event name is quoted as a JavaScript string, but json is inserted as raw code. The
        // window.__vault && guard makes the call a no-op until the page defines the handler.
        web.evaluateJavascript(
            "window.__vault && window.__vault(${JSONObject.quote(event)}, $json)", null
        )
    }
    /**
     * For example, a snapshot {"a":1} becomes: window.__vault && window.__vault("state", {"a":1}).
     */
    private fun push() = emit("state", engine.snapshot().toString())

    // ---- Мост внутрь (вебкол нативных функций) -------------------------------

    inner class Bridge {
        @JavascriptInterface
        fun call(id: Int, method: String, argsJson: String) {
            runOnUiThread {
                // A malformed argsJson or any exception thrown inside handle becomes a failed
                // reply, using the exception message or a fallback text.
                runCatching { handle(id, method, JSONObject(argsJson)) }
                    .onFailure { replyFail(id, it.message ?: "ошибка") }
            }
        }
    }

    /**
     * null becomes the literal null and strings are quoted. Any other value is inserted through
     * toString(), which gives JSON for JSONObject and JSONArray and literals for numbers and
     * booleans. For example, reply(7, "a\"b") runs window.__vaultReply(7, true, "a\"b").
     */
    private fun reply(id: Int, value: Any?) {
        val v = when (value) {
            null -> "null"
            is String -> JSONObject.quote(value)
            else -> value.toString()
        }
        web.evaluateJavascript("window.__vaultReply($id, true, $v)", null)
    }
    private fun replyFail(id: Int, msg: String) {
        web.evaluateJavascript("window.__vaultReply($id, false, ${JSONObject.quote(msg)})", null)
    }

    /**
     * Wraps synchronous engine calls so that a returned value becomes a success reply and an
     * exception message becomes a failure.
     */
    private fun <T> attempt(id: Int, block: () -> T) {
        runCatching(block).onSuccess { reply(id, it) }.onFailure { replyFail(id, it.message ?: "Ошибка") }
    }

    private fun handle(id: Int, m: String, a: JSONObject) {
        // optString returns an empty string for a missing key, so absent arguments reach the
        // engine as "".
        val s = { key: String -> a.optString(key) }
        // unlock, change and the account calls reply from their result callbacks; all other
        // branches reply before handle returns. account.code calls signIn with an empty login and
        // password and passes only the code.
        when (m) {
            "vault.create" -> attempt(id) { engine.create(s("password")); null }
            "vault.unlock" -> engine.unlock(s("password")) { it.onSuccess { reply(id, null) }.onFailure { replyFail(id, it.message ?: "Ошибка") } }
            "vault.lock" -> { engine.lock(); reply(id, null) }
            "vault.wipe" -> { engine.wipe(); reply(id, null) }
            "vault.change" -> engine.change(s("old"), s("new")) { it.onSuccess { reply(id, null) }.onFailure { replyFail(id, it.message ?: "Ошибка") } }
            "item.save" -> attempt(id) { engine.save(a.getJSONObject("item")) }
            "item.delete" -> { engine.delete(s("id")); reply(id, null) }
            "copy" -> { engine.copy(s("text"), a.optBoolean("sensitive", true)); reply(id, null) }
            "autofill.enable" -> {
                // Системный выбор автозаполнения — только пользователь, в его Настройках.
                runCatching { startActivity(Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, Uri.parse("package:$packageName"))) }
                    .onSuccess { reply(id, null) }
                    .onFailure { replyFail(id, "Откройте «Настройки → Пароли и автозаполнение» и выберите Youwarden") }
            }
            "passkey.enable" -> {
                // Системный выбор поставщика доступа — только в настройках телефона.
                runCatching {
                    // startActivity throws when no activity handles this settings action, and the
                    // failure branch then tells the user the manual path in Settings.
                    startActivity(Intent(Settings.ACTION_CREDENTIAL_PROVIDER).setData(Uri.parse("package:$packageName")))
                }.onSuccess { reply(id, null) }
                    .onFailure { replyFail(id, "Откройте «Настройки → Пароли и автозаполнение» и включите Youwarden для ключей доступа") }
            }
            "totp.parse" -> Totp.parse(s("uri"))?.let { reply(id, it) }
                ?: replyFail(id, "Это не ссылка otpauth://totp")
            "totp.codes" -> reply(id, JSONArray(engine.vault.codes()))
            "qr.scan" -> {
                // The scanner is limited to QR codes.
                val scanner = GmsBarcodeScanning.getClient(this, GmsBarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_QR_CODE).build())
                // A scan replies with rawValue, which may be null. Cancelling replies null, and an
                // error replies with a fixed message.
                scanner.startScan()
                    .addOnSuccessListener { reply(id, it.rawValue) }
                    .addOnCanceledListener { reply(id, null) }
                    .addOnFailureListener { replyFail(id, "Сканер недоступен на этом телефоне") }
            }
            "favicon.get" -> {
                // Runs on a new thread so the main thread is not blocked. Any exception from
                // Favicons.get becomes a null reply, never a failure.
                thread {
                    val uri = runCatching { Favicons.get(s("domain")) }.getOrNull()
                    // Goes back to the UI thread because WebView calls such as evaluateJavascript
                    // must come from the thread that owns the view.
                    runOnUiThread { reply(id, uri) }
                }
            }
            "state" -> reply(id, engine.snapshot())
            "account.register" -> engine.signIn(s("login"), s("password"), s("invite"), null) { r -> r.onSuccess { reply(id, null) }.onFailure { replyFail(id, it.message ?: "Ошибка") } }
            "account.login" -> engine.signIn(s("login"), s("password"), null, null) { r -> r.onSuccess { reply(id, null) }.onFailure { replyFail(id, it.message ?: "Ошибка") } }
            "account.code" -> engine.signIn("", "", null, s("code")) { r -> r.onSuccess { reply(id, null) }.onFailure { replyFail(id, it.message ?: "Ошибка") } }
            "account.signout" -> { engine.signOut(); reply(id, null) }
            "sync.now" -> { engine.sync(); reply(id, null) }
            "gen" -> reply(id, Generator.make(
                a.optInt("length", 20), a.optBoolean("lower", true), a.optBoolean("upper", true),
                a.optBoolean("digits", true), a.optBoolean("symbols", true), a.optBoolean("ambiguous", false)))
            "set" -> { engine.set(s("key"), a.opt("value") ?: ""); reply(id, null) }
            "touch" -> { engine.touch(); reply(id, null) }
            "csv.export" -> reply(id, engine.vault.exportCsv())
            "csv.import" -> attempt(id) { engine.importCsv(s("text")) }
            "theme" -> {
                // Фон под страницей и системными полосами — цвет темы.
                root.setBackgroundColor(Color.parseColor(a.optString("background", "#000000")))
                // Значки полос тёмные на светлой теме, светлые — на тёмной.
                WindowCompat.getInsetsController(window, root).apply {
                    // dark defaults to true, so without the flag the bar icons stay light.
                    isAppearanceLightStatusBars     = !a.optBoolean("dark", true)
                    isAppearanceLightNavigationBars = !a.optBoolean("dark", true)
                }
                // Reached only if the color parsed. Color.parseColor throws on an unrecognized
                // string, and call turns that into a failed reply.
                reply(id, null)
            }
            else -> replyFail(id, "unknown method")
        }
    }
}
