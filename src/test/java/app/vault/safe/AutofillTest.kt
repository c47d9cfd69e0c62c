/*
 * Drives the app's autofill service through its binder interface under Robolectric, with pages
 * built from real views and parcelled as the system passes them. A test first fills a vault
 * through Engine.of, then calls fill or save, which invoke the service and idle the main looper so
 * its answers arrive. user and pass are reassigned by each page call and read later by fill, save,
 * filled and authenticate, so a page must be built before those. The top-level helpers press
 * buttons and read results on any activity.
 */
package app.vault.safe

import android.app.Activity
import android.app.assist.AssistStructure
import android.content.*
import android.os.*
import android.service.autofill.*
import android.text.InputType
import android.view.*
import android.view.autofill.AutofillManager
import android.widget.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboIntentSender

// Shared with PasskeyTest: the master password, and the app's sheets driven as a user does.
const val MASTER = "master password"
/**
 * Runs the tasks already queued on the main looper; work still running on another thread is not
 * waited for.
 */
private fun idle() = shadowOf(Looper.getMainLooper()).idle()
/**
 * Lists the decor view and every descendant, parents before children, so single() lookups cover
 * the whole window.
 */
fun Activity.views(): List<View> = mutableListOf<View>().also { out ->
    fun walk(v: View) { out += v; if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
    walk(window.decorView)
}
/** The extra [key] of the activity's RESULT_OK answer. */
inline fun <reified T : Parcelable> Activity.answer(key: String): T? {
    // Asserting RESULT_OK first keeps a wrong result from passing as a merely missing extra.
    assertEquals(Activity.RESULT_OK, shadowOf(this).resultCode)
    return shadowOf(this).resultIntent.getParcelableExtra(key, T::class.java)
}
/**
 * single throws when no button, or more than one, carries exactly this label.
 */
fun Activity.press(label: String) = views().single { it is Button && it.text == label }.performClick()
/** Types [password] into the Unlock sheet, presses "Открыть" and runs the main looper (where the unlock answers) until [done]. */
fun Activity.unlock(password: String, done: () -> Boolean) {
    views().filterIsInstance<EditText>().single().setText(password); press("Открыть")
    until("unlock", done)
}

@RunWith(RobolectricTestRunner::class)
class AutofillTest {
    /**
     * Built on first use; onBind with the autofill action returns the binder, wrapped back into
     * the interface the system calls.
     */
    private val service by lazy { IAutoFillService.Stub.asInterface(Robolectric.buildService(VaultAutofill::class.java).create().get()
        .onBind(Intent(AutofillService.SERVICE_INTERFACE))) }
    private lateinit var user: EditText
    private lateinit var pass: EditText

    /** A vault holding logins given as "url user password". */
    private fun vault(vararg logins: String) = Engine.of(RuntimeEnvironment.getApplication()).apply {
        create(MASTER)
        for (l in logins.map { it.split(" ") }) save(JSONObject().put("t", "login").put("url", l[0]).put("user", l[1]).put("pass", l[2]))
    }

    /** A browser's page on www.example.com, captured and parcelled via the system (which names the activity and sanitizes) as Android does. */
    private fun page(name: String = "", word: String = "", password: Boolean = true, forSave: Boolean = false): AssistStructure {
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = object : LinearLayout(a) {
            override fun onProvideAutofillStructure(s: ViewStructure, flags: Int) { super.onProvideAutofillStructure(s, flags); s.setWebDomain("www.example.com") }
        }.apply { importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_YES }
        // Only the user field carries an explicit hint; the password field is marked solely by its
        // password input type.
        user = EditText(a).apply { setAutofillHints(View.AUTOFILL_HINT_USERNAME); setText(name) }
        pass = EditText(a).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD; setText(word) }
        // With password false only the user field exists, the case in which fill must give null.
        root.addView(user); if (password) root.addView(pass)
        // idle lets layout finish, so the views have autofill ids and text before capture.
        a.setContentView(root); idle()
        return AssistStructure(a, true, 0).sent().apply {
            // For fill requests the structure is sanitized, dropping the text of fields the system
            // treats as sensitive, while save requests keep the typed values.
            setActivityComponent(ComponentName("com.example.browser", "com.example.browser.Tab")); sanitizeForParceling(!forSave) }.sent()
    }
    private fun AssistStructure.sent(): AssistStructure = Parcel.obtain().let { p ->
        writeToParcel(p, 0); p.setDataPosition(0)
        // ensureDataForAutofill loads the view nodes from the parcel before the parcel is
        // recycled.
        AssistStructure.CREATOR.createFromParcel(p).also { it.ensureDataForAutofill(); p.recycle() }
    }

    private fun fill(s: AssistStructure): FillResponse? {
        val out = mutableListOf<FillResponse?>()
        // One context whose focused id is the user field; the callback collects whatever the
        // service answers.
        service.onFillRequest(FillRequest(1, arrayListOf(FillContext(1, s, user.autofillId)), emptyList(), null, 0, null, null), object : IFillCallback.Stub() {
            override fun onCancellable(c: ICancellationSignal?) {}
            override fun onSuccess(r: FillResponse?) { out += r }
            override fun onFailure(id: Int, m: CharSequence?) = fail("$m")
        })
        idle()
        // single demands exactly one answer by the time the looper is idle.
        return out.single()
    }

    private fun save(s: AssistStructure) {
        var ok = false
        service.onSaveRequest(SaveRequest(arrayListOf(FillContext(1, s, pass.autofillId)), null, null), object : ISaveCallback.Stub() {
            override fun onSuccess(i: IntentSender?) { ok = true }
            override fun onFailure(m: CharSequence?) = fail("$m")
        })
        idle()
        // Only onSuccess sets ok, so a service that never answers fails here.
        assertTrue(ok)
    }

    /** (user, password) filled in by each dataset. */
    private fun filled(r: FillResponse?) = r!!.datasets.orEmpty().map { d ->
        listOf(user, pass).map { d.fieldValues!![d.fieldIds!!.indexOf(it.autofillId)].textValue.toString() } }

    /** The authentication's activity, started as the system does, with the structure among its extras. */
    private fun authenticate(s: AssistStructure): Activity {
        val r = fill(s)!!
        // A locked vault answers with no datasets, only an authentication that covers both fields.
        assertNull(r.datasets)
        assertArrayEquals(arrayOf(user.autofillId, pass.autofillId), r.authenticationIds)
        val intent = Intent(shadowOf((r.authentication as RoboIntentSender).pendingIntent).savedIntent)
        assertEquals(AutofillAuth::class.java.name, intent.component!!.className)
        // EXTRA_ASSIST_STRUCTURE is added to the unwrapped intent, as the system adds it before
        // launching.
        return Robolectric.buildActivity(AutofillAuth::class.java, intent.putExtra(AutofillManager.EXTRA_ASSIST_STRUCTURE, s)).setup().get()
    }

    @Test fun fillOffersEachMatchingLoginFillingBothFieldsAndSaveInfo() {
        vault("https://www.example.com/login alice pw-a", "https://example.org carol pw-c", "https://accounts.example.com bob pw-b")
        val r = fill(page())
        assertEquals(listOf(listOf("alice", "pw-a"), listOf("bob", "pw-b")), filled(r))
        assertArrayEquals(arrayOf(user.autofillId, pass.autofillId), r!!.saveInfo!!.requiredIds)
    }

    @Test fun noVaultOrNoPasswordFieldGivesNull() {
        assertNull(fill(page()))
        vault("https://example.com alice pw-a")
        assertNull(fill(page(password = false)))
    }

    @Test fun lockedFillAuthenticatesThroughAutofillAuthThenReturnsDatasets() {
        vault("https://example.com alice pw-a").lock()
        val auth = authenticate(page())
        // The error is the last TextView that is neither Button nor EditText, both of which extend
        // TextView.
        val error = auth.views().filterIsInstance<TextView>().last { it !is Button && it !is EditText }
        auth.unlock("wrong password") { error.text.isNotEmpty() }
        assertEquals("Неверный мастер-пароль", error.text.toString())
        // A wrong password keeps the sheet open for another try.
        assertFalse(auth.isFinishing)
        // The right password finishes the activity, whose result carries the datasets that fill
        // would give when unlocked.
        auth.unlock(MASTER) { auth.isFinishing }
        assertEquals(listOf(listOf("alice", "pw-a")), filled(auth.answer(AutofillManager.EXTRA_AUTHENTICATION_RESULT)))
    }

    @Test fun autofillAuthCancelGivesCanceled() {
        vault().lock()
        val auth = authenticate(page())
        auth.press("Отмена")
        assertTrue(auth.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(auth).resultCode)
    }

    @Test fun saveUpdatesPasswordOfMatchingLoginOrAddsLoginTitledByDomain() {
        val engine = vault("https://example.com alice old", "https://example.org alice other")
        save(page("Alice", "new", forSave = true))
        save(page("dave", "pw-d", forSave = true))
        // "Alice" updated only the example.com alice, so the match ignores case; dave matched
        // nothing and got a new login titled by the bare domain. Saved items have empty titles,
        // hence the double spaces.
        assertEquals(listOf("login  alice new https://example.com", "login  alice other https://example.org",
            "login example.com dave pw-d https://example.com"),
            engine.vault.list().map { i -> listOf("t", "title", "user", "pass", "url").joinToString(" ") { i.optString(it) } })
    }
}
