package app.vault.safe

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.credentials.CredentialOption
import android.os.*
import android.service.credentials.*
import android.service.credentials.ClearCredentialStateRequest
import android.service.credentials.CredentialProviderService.*
import android.service.credentials.GetCredentialRequest
import androidx.credentials.*
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.provider.AuthenticationAction
import androidx.credentials.provider.CreateEntry
import androidx.credentials.provider.PublicKeyCredentialEntry
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PasskeyTest {
    private val service by lazy { Robolectric.buildService(VaultCredentials::class.java).create().get() }
    // Robolectric's ShadowSigningInfo answers apkContentsSigners with what is set on it
    private val caller = CallingAppInfo("com.example.shop", SigningInfo().apply { shadowOf(this).setSignatures(arrayOf(Signature(byteArrayOf(1, 2)))) })
    private val challenge = "Y2hhbGxlbmdl"
    private val create = CreatePublicKeyCredentialRequest("""{"challenge":"$challenge","rp":{"id":"example.com","name":"Example"},
        "user":{"id":"dWlk","name":"alice","displayName":"Alice"},"pubKeyCredParams":[{"type":"public-key","alg":-7}]}""")
    private fun option(vararg allow: String) = GetPublicKeyCredentialOption("""{"challenge":"$challenge","rpId":"example.com",
        "allowCredentials":[${allow.joinToString(",") { """{"type":"public-key","id":"$it"}""" }}]}""")

    private fun unb64(s: String) = Base64.getUrlDecoder().decode(s)
    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b)
    private fun PendingIntent.intent() = Intent(shadowOf(this).savedIntent)
    private fun open(intent: Intent): Activity {
        assertEquals(PasskeyActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(PasskeyActivity::class.java, intent).setup().get()
    }

    /** A provider entry point's answer, or its error. */
    private fun <R, E : Throwable> ask(call: (OutcomeReceiver<R, E>) -> Unit): Result<R> {
        var out: Result<R>? = null
        call(object : OutcomeReceiver<R, E> {
            override fun onResult(r: R) { out = Result.success(r) }
            override fun onError(e: E) { out = Result.failure(e) }
        })
        return out!!
    }
    private fun beginCreate(r: CreateCredentialRequest) =
        ask { service.onBeginCreateCredential(BeginCreateCredentialRequest(r.type, r.candidateQueryData, caller), CancellationSignal(), it) }
    private fun BeginCreateCredentialResponse.entry() = CreateEntry.fromCreateEntry(createEntries.single())!!
    private fun beginGetRequest(o: GetPublicKeyCredentialOption) = BeginGetCredentialRequest.Builder().setCallingAppInfo(caller)
        .addBeginGetCredentialOption(BeginGetCredentialOption("o1", o.type, o.candidateQueryData)).build()
    private fun beginGet(o: GetPublicKeyCredentialOption) = ask { service.onBeginGetCredential(beginGetRequest(o), CancellationSignal(), it) }.getOrThrow()
    private fun BeginGetCredentialResponse.entries() = credentialEntries.map { PublicKeyCredentialEntry.fromCredentialEntry(it)!! }
    private fun BeginGetCredentialResponse.unlock() = AuthenticationAction.fromAction(authenticationActions.single())!!.pendingIntent.intent()

    private fun vault() = Engine.of(RuntimeEnvironment.getApplication()).apply { create(MASTER) }
    private fun Engine.passkey(rp: String, user: String, cid: String) =
        save(JSONObject().put("t", "passkey").put("rp", rp).put("user", user).put("cid", cid).put("key", ""))

    /** The create entry's activity, given the request as the system does, after [button] on its card. */
    private fun createScreen(button: String) = open(beginCreate(create).getOrThrow().entry().pendingIntent.intent()
        .putExtra(EXTRA_CREATE_CREDENTIAL_REQUEST, android.service.credentials.CreateCredentialRequest(caller, create.type, create.credentialData)))
        .apply { press(button) }

    /** The registration response of a passkey created through PasskeyActivity. */
    private fun register(): JSONObject {
        val data = createScreen("Создать").answer<android.credentials.CreateCredentialResponse>(EXTRA_CREATE_CREDENTIAL_RESPONSE)!!.data
        return JSONObject((CreateCredentialResponse.createFrom(create.type, data) as CreatePublicKeyCredentialResponse).registrationResponseJson)
    }
    private fun publicKey(reg: JSONObject) = KeyFactory.getInstance("EC")
        .generatePublic(X509EncodedKeySpec(unb64(reg.getJSONObject("response").getString("publicKey")))) as ECPublicKey

    /** Reads one CBOR item (integer, byte or text string, map) at [at][0], moving past it. */
    private fun cbor(b: ByteArray, at: IntArray): Any {
        fun u(n: Int) = (0 until n).fold(0L) { v, _ -> v shl 8 or (b[at[0]++].toLong() and 0xff) }
        val h = b[at[0]++].toInt() and 0xff
        val n = (h and 31).let { if (it < 24) it.toLong() else u(1 shl (it - 24)) }.toInt()
        fun take() = b.copyOfRange(at[0], at[0] + n).also { at[0] += n }
        return when (h shr 5) { 0 -> n.toLong(); 1 -> -1L - n; 2 -> take().toList(); 3 -> String(take())
            5 -> (0 until n).associate { cbor(b, at) to cbor(b, at) }; else -> error("CBOR type ${h shr 5}") }
    }

    @Test fun beginCreateOffersEntryOpeningPasskeyActivityInCreateMode() {
        vault()
        val entry = beginCreate(create).getOrThrow().entry()
        assertEquals("alice", entry.accountName)
        assertEquals("create", entry.pendingIntent.intent().getStringExtra("mode"))
    }

    @Test fun beginCreateRefusesWithoutVaultOrForNonPasskey() {
        assertTrue(beginCreate(create).isFailure)
        vault()
        assertTrue(beginCreate(CreatePasswordRequest("alice", "secret")).isFailure)
    }

    @Test fun beginGetListsPasskeysOfTheRpHonouringAllowCredentials() {
        vault().run { passkey("example.com", "alice", "cA"); passkey("other.org", "carol", "cC"); passkey("example.com", "bob", "cB") }
        assertEquals(listOf("alice", "bob"), beginGet(option()).entries().map { it.username.toString() })
        assertEquals(listOf("bob"), beginGet(option("cB", "cC")).entries().map { it.username.toString() })
    }

    @Test fun beginGetWhileLockedOffersUnlockAction() {
        vault().lock()
        val response = beginGet(option())
        assertEquals(0, response.credentialEntries.size)
        assertEquals("unlock", response.unlock().getStringExtra("mode"))
    }

    @Test fun clearSucceeds() {
        assertTrue(ask { service.onClearCredentialState(ClearCredentialStateRequest(caller, Bundle()), CancellationSignal(), it) }.isSuccess)
    }

    @Test fun createSavesPasskeyAndAnswersNoneAttestationCarryingTheNewKey() {
        val engine = vault()
        val reg = register()
        val record = engine.vault.list().single()
        assertEquals(listOf("passkey", "example.com", "alice", reg.getString("id")), listOf("t", "rp", "user", "cid").map { record.getString(it) })
        val att = cbor(unb64(reg.getJSONObject("response").getString("attestationObject")), intArrayOf(0)) as Map<*, *>
        assertEquals(listOf("none", emptyMap<Any, Any>()), listOf(att["fmt"], att["attStmt"]))
        val auth = (att["authData"] as List<*>).map { it as Byte }.toByteArray()
        assertEquals(sha("example.com".toByteArray()).toList() + 0x45.toByte(), auth.take(33))  // rpIdHash, flags UP UV AT
        val idEnd = 55 + auth[54]
        assertEquals(unb64(reg.getString("id")).toList(), auth.slice(55 until idEnd))
        fun coord(v: java.math.BigInteger) = v.toByteArray().takeLast(32).let { List(32 - it.size) { 0.toByte() } + it }
        val w = publicKey(reg).w
        assertEquals(mapOf(1L to 2L, 3L to -7L, -1L to 1L, -2L to coord(w.affineX), -3L to coord(w.affineY)), cbor(auth, intArrayOf(idEnd)))
    }

    @Test fun getSignsAssertionVerifiableWithTheCreatedKey() {
        vault()
        val reg = register()
        val o = option(reg.getString("id"))
        val a = open(beginGet(o).entries().single().pendingIntent.intent().putExtra(EXTRA_GET_CREDENTIAL_REQUEST,
            GetCredentialRequest(caller, listOf(CredentialOption.Builder(o.type, o.requestData, o.candidateQueryData).build()))))
        a.press("Войти")
        val fw = a.answer<android.credentials.GetCredentialResponse>(EXTRA_GET_CREDENTIAL_RESPONSE)!!.credential
        val r = JSONObject((Credential.createFrom(fw.type, fw.data) as PublicKeyCredential).authenticationResponseJson).getJSONObject("response")
        val verifier = java.security.Signature.getInstance("SHA256withECDSA").apply { initVerify(publicKey(reg)) }
        verifier.update(unb64(r.getString("authenticatorData")) + sha(unb64(r.getString("clientDataJSON"))))
        assertTrue(verifier.verify(unb64(r.getString("signature"))))
    }

    @Test fun unlockModeReturnsEntriesAfterMasterPassword() {
        vault().run { passkey("example.com", "alice", "cA"); lock() }
        val a = open(beginGet(option()).unlock().putExtra(EXTRA_BEGIN_GET_CREDENTIAL_REQUEST, beginGetRequest(option())))
        a.unlock(MASTER) { a.isFinishing }
        assertEquals(listOf("alice"), a.answer<BeginGetCredentialResponse>(EXTRA_BEGIN_GET_CREDENTIAL_RESPONSE)!!.entries().map { it.username.toString() })
    }

    @Test fun cancelGivesCanceled() {
        val engine = vault()
        val a = createScreen("Отмена")
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).resultCode)
        assertEquals(0, engine.vault.list().size)
    }
}
