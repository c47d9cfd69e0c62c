/*
 * Drives the main screen through the page bridge as the web page would: methods are called by name
 * with JSON arguments, then the answers and the state snapshot are checked. start builds a fresh
 * activity and PageDriver before every test, after clearing PageWebView.scripts. Answers come back
 * as JSON text, so expected strings appear quoted. The sync test also starts a HubStub and drives
 * a second Vault directly with HubClient, so both sides write through one hub.
 */
package app.vault.safe

import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.ViewGroup
import android.view.WindowManager
import com.google.mlkit.common.internal.MlKitInitProvider
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class])
class MainActivityTest {
    /**
     * Serves as the JSON argument of vault.create and vault.unlock; the second vault in the sync
     * test unlocks with the same password in plain form.
     */
    private val master = """{"password":"correct horse"}"""
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var page: PageDriver

    @Before
    fun start() {
        PageWebView.scripts.clear()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        page = PageDriver(controller.get())
    }

    /**
     * Titles in snapshot order; a locked vault lists no items, so this gives an empty list.
     */
    private fun titles() = page.state().getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it).optString("title") } }
    /**
     * Only the title varies, so tests tell the saved logins apart by title.
     */
    private fun login(title: String) = """{"item":{"t":"login","title":"$title","user":"alice","pass":"pw1","url":"https://example.org"}}"""

    @Test
    fun createUnlockLock() {
        assertFalse(page.state().getBoolean("exists"))
        // "short" has 5 characters, below the minimum, so nothing is created.
        assertEquals("\"Мастер-пароль должен быть не короче 8 символов\"", page.fail("vault.create", """{"password":"short"}"""))
        page.ok("vault.create", master)
        page.ok("item.save", login("Example"))
        assertEquals(listOf("Example"), titles())
        page.ok("vault.lock")
        assertTrue(page.state().getBoolean("locked"))
        assertEquals(0, page.state().getJSONArray("items").length())
        assertEquals("\"Неверный мастер-пароль\"", page.fail("vault.unlock", """{"password":"wrong password"}"""))
        page.ok("vault.unlock", master)
        assertEquals(listOf("Example"), titles())
    }

    @Test
    fun saveEachTypeAndDelete() {
        page.ok("vault.create", master)
        page.ok("item.save", login("Login"))
        page.ok("item.save", """{"item":{"t":"note","title":"Note","notes":"text"}}""")
        // ok returns the new id as JSON text, already quoted, so it drops straight into the delete
        // argument.
        val totp = page.ok("item.save", """{"item":{"t":"totp","title":"Codes","secret":"JBSWY3DPEHPK3PXP"}}""")
        page.ok("item.save", """{"item":{"t":"passkey","title":"Key","rp":"example.org","cid":"abc"}}""")
        // Items keep the order in which they were saved.
        assertEquals(listOf("Login", "Note", "Codes", "Key"), titles())
        page.ok("item.delete", """{"id":$totp}""")
        assertEquals(listOf("Login", "Note", "Key"), titles())
        // An unknown type such as card is refused with an error answer.
        assertEquals("\"Неизвестный тип записи\"", page.fail("item.save", """{"item":{"t":"card","title":"X"}}"""))
    }

    @Test
    fun copyGenerateTotpAndTheme() {
        val clipboard = controller.get().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        page.ok("copy", """{"text":"s3cret","sensitive":true}""")
        assertEquals("s3cret", clipboard.primaryClip!!.getItemAt(0).text)
        assertTrue(clipboard.primaryClip!!.description.extras!!.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))
        page.ok("copy", """{"text":"alice","sensitive":false}""")
        // The sensitive flag travels in the description extras; a plain copy sets no extras at
        // all.
        assertNull(clipboard.primaryClip!!.description.extras)

        // gen answers a bare JSON string; wrapping it in an object lets JSONObject parse it, and
        // 18 characters asked means 18 returned.
        assertEquals(18, JSONObject("""{"v":${page.ok("gen", """{"length":18}""")}}""").getString("v").length)

        page.ok("vault.create", master)
        // totp.parse turns the otpauth URI into an item object that item.save takes unchanged.
        val item = JSONObject(page.ok("totp.parse", """{"uri":"otpauth://totp/Example:alice@example.org?secret=JBSWY3DPEHPK3PXP&issuer=Example"}"""))
        val id = page.ok("item.save", JSONObject().put("item", item).toString())
        val codes = org.json.JSONArray(page.ok("totp.codes"))
        // The id from ok is quoted JSON text, so the id in the codes list is quoted before
        // comparing.
        assertEquals(id, JSONObject.quote(codes.getJSONObject(0).getString("id")))
        assertTrue(codes.getJSONObject(0).getString("code").matches(Regex("\\d{6}")))

        page.ok("theme", """{"background":"#123456","dark":false}""")
        val root = controller.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        // #123456 is applied as the opaque colour 0xFF123456 on the root content view.
        assertEquals(0xFF123456.toInt(), (root.background as ColorDrawable).color)
    }

    @Test
    fun csvImportExport() {
        page.ok("vault.create", master)
        // Doubled quotes inside a quoted field stand for one quote, so Mail's password is pw "1".
        val csv = "name,url,username,password\nMail,https://mail.example,bob,\"pw \"\"1\"\"\"\nShop,https://shop.example,eve,pw2\n"
        assertEquals("2", page.ok("csv.import", JSONObject().put("text", csv).toString()))
        // Export quotes every field and adds an empty note column to each row.
        assertEquals(JSONObject.quote("name,url,username,password,note\n\"Mail\",\"https://mail.example\",\"bob\",\"pw \"\"1\"\"\",\"\"\n" +
            "\"Shop\",\"https://shop.example\",\"eve\",\"pw2\",\"\"\n"), page.ok("csv.export"))
        // Without a password column the import is refused, and the message names that column.
        assertEquals("\"Не нашёл колонку password\"", page.fail("csv.import", """{"text":"name,url\na,b\n"}"""))
    }

    @Test
    fun settingsTakeEffect() {
        // FLAG_SECURE is set at start because secure reads as true while the setting is unset.
        assertTrue(controller.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        page.ok("set", """{"key":"secure","value":false}""")
        page.ok("set", """{"key":"hub","value":"http://127.0.0.1:9"}""")
        page.ok("set", """{"key":"autolock","value":60}""")
        // Settings are stored as strings but read back typed; org.json escapes the slashes of the
        // hub URL.
        assertEquals("""{"secure":false,"autolock":60,"hub":"http:\/\/127.0.0.1:9"}""", page.state().getJSONObject("settings").toString())
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A newly built activity starts without FLAG_SECURE once secure is false.
        assertEquals(0, next.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)

        page.ok("vault.create", master)
        // autolock is 60 s: touch at 50 s resets the clock, so the resume 50 s later sees 50 000
        // ms idle, not over 60 000, and stays open; 20 s more makes 70 000 ms and that resume
        // locks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50))
        page.ok("touch")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50))
        controller.pause().stop().start().resume()
        assertFalse("touched 50 s ago", page.state().getBoolean("locked"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        controller.pause().stop().start().resume()
        assertTrue("idle 70 s", page.state().getBoolean("locked"))
    }

    @Test
    fun screenOffLocks() {
        page.ok("vault.create", master)
        controller.get().sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // The screen-off broadcast is delivered through the main looper, so it must be idled
        // before the state is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(page.state().getBoolean("locked"))
    }

    @Test
    fun changeAndWipe() {
        page.ok("vault.create", master)
        page.ok("vault.change", """{"old":"correct horse","new":"battery staple"}""")
        page.ok("vault.lock")
        // After the change the old password no longer opens the vault; the new one does.
        page.fail("vault.unlock", master)
        page.ok("vault.unlock", """{"password":"battery staple"}""")
        page.ok("vault.wipe")
        assertFalse(page.state().getBoolean("exists"))
    }

    @Test
    fun backClosesSubScreenElseMovesToBack() {
        val activity = controller.get()
        // The WebView is the first child of the content root's view.
        val web = shadowOf((activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as android.webkit.WebView)
        activity.onBackPressedDispatcher.onBackPressed()
        // Back first asks the page, through this script, whether it handled the press itself.
        assertEquals("!!(window.__vaultBack && window.__vaultBack())", web.lastEvaluatedJavascript)
        web.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        // The page answering true keeps the task in front; false below moves it to the back.
        assertFalse(shadowOf(activity).isTaskMovedToBack)
        activity.onBackPressedDispatcher.onBackPressed()
        web.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun faviconFromCacheElseNull() {
        val png = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10, 1, 2)
        // The icon is written where Engine points the favicon cache, under the domain's name with
        // the .icon ending.
        File(controller.get().cacheDir, "icons").apply { mkdirs() }.resolve("example.org.icon").writeBytes(png)
        // A cached icon comes back as a PNG data URL of its bytes in base64.
        assertEquals(JSONObject.quote("data:image/png;base64," + b64(png)), page.ok("favicon.get", """{"domain":"example.org"}"""))
        // An uncached domain gives JSON null, since without a token no hub is asked.
        assertEquals("null", page.ok("favicon.get", """{"domain":"nowhere.invalid"}"""))
    }

    @Test
    fun qrScanFailsWithoutPlayServices() {
        // Android starts the manifest's content providers before any activity; Robolectric does not.
        Robolectric.setupContentProvider(MlKitInitProvider::class.java, "app.vault.safe.mlkitinitprovider")
        // Where the scanner cannot run, qr.scan answers an error and the activity stays open.
        assertEquals("\"Сканер недоступен на этом телефоне\"", page.fail("qr.scan"))
        assertFalse(controller.get().isFinishing)
    }

    @Test
    fun everyMethodOfThePageIsKnown() {
        val html = File("src/main/assets/web/index.html").readText()
        // Names are taken from the quoted lowercase strings in the first argument of each req( or
        // call(, so req(a ? "x" : "y", …) yields both x and y.
        val methods = Regex("""\b(?:req|call)\(([^,()]+),""").findAll(html)
            .flatMap { Regex("\"([a-z][\\w.]*)\"").findAll(it.groupValues[1]) }.map { it.groupValues[1] }.toSet()
        // Checks that the pattern found the known methods; an empty set would let the loop below
        // pass without testing anything.
        assertTrue(methods.toString(), methods.containsAll(listOf("vault.create", "item.save", "account.register", "account.login", "sync.now")))
        // Every method the page uses must be answered by something other than the unknown-method
        // error.
        for (m in methods) assertNotEquals(m, "\"unknown method\"", page.call(m).value)
    }

    @Test
    fun accountsAndSyncThroughTheHub() = HubStub("welcome1").use { hub ->
        val account = """{"login":"alice","password":"account pass","invite":"%s"}"""
        // Waits until the snapshot shows a sync that is no longer busy and ended later than after.
        fun synced(after: Long) = until("sync") { page.state().getJSONObject("sync").let { !it.getBoolean("busy") && it.getLong("at") > after } }
        fun syncAt() = page.state().getJSONObject("sync").getLong("at")
        page.ok("set", JSONObject().put("key", "hub").put("value", hub.url).toString())
        page.ok("vault.create", master)
        page.ok("item.save", login("First"))
        // A wrong invite is refused with the hub's own message, passed on through VaultError.
        assertEquals("\"invalid or used invite\"", page.fail("account.register", account.format("nope")))
        page.ok("account.register", account.format("welcome1"))
        synced(0)
        assertEquals("""{"login":"alice","signedIn":true,"code":false}""", page.state().getJSONObject("account").toString())
        // Registering signs in and starts a sync, which pushes the one saved item.
        assertEquals(1, page.state().getJSONObject("sync").getInt("pushed"))

        // A second install: no local copy, no account; it logs in with the mailed code and adopts the vault.
        page.ok("vault.wipe"); page.ok("account.signout")
        assertFalse(page.state().getJSONObject("account").getBoolean("signedIn"))
        page.ok("account.login", """{"login":"alice","password":"account pass"}""")
        // The first login only makes the hub print a code, and the account waits for it.
        assertTrue(page.state().getJSONObject("account").getBoolean("code"))
        // hub.code() reads that code from the hub's output; sending it finishes the login and
        // starts a sync.
        page.ok("account.code", JSONObject().put("code", hub.code()).toString())
        synced(0)
        // The pulled vault arrives locked, still behind the master password.
        assertTrue(page.state().getBoolean("exists") && page.state().getBoolean("locked"))
        page.ok("vault.unlock", master)
        assertEquals(listOf("First"), titles())

        // The other side, signed in on its own, edits; then this side edits; each sees the other's edit.
        val client = HubClient(hub.url)
        val auth = Crypto.authKey("alice", "account pass")
        // A login without a code gives null and makes the hub print a fresh code, which the next
        // login carries to get a token.
        assertNull(client.login("alice", auth, null))
        val other = Vault(File.createTempFile("other", ".json").apply { delete() })
        val otherHub = HubClient(hub.url, client.login("alice", auth, hub.code()))
        // The other vault starts with no file, so its first sync pulls the vault and only then can
        // the master password open it.
        other.sync(otherHub); other.unlock("correct horse")
        other.save(JSONObject(login("Second")).getJSONObject("item")); other.sync(otherHub)
        // Reading at before each sync.now makes synced wait for that sync rather than an earlier
        // one.
        var at = syncAt()
        page.ok("sync.now"); synced(at)
        assertEquals(listOf("First", "Second"), titles())
        page.ok("item.save", login("Third"))
        at = syncAt()
        page.ok("sync.now"); synced(at)
        other.sync(otherHub)
        // After its own sync the other side sees all three items in saved order.
        assertEquals(listOf("First", "Second", "Third"), other.list().map { it.getString("title") })

        page.ok("account.signout")
        assertFalse(page.state().getJSONObject("account").getBoolean("signedIn"))
    }
}
