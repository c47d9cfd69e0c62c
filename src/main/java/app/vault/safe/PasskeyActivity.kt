/*
 * Acts as the passkey screen of a credential provider. onCreate reads the mode extra and takes the
 * relying-party id from the pending request as the subject shown to the user. If the vault is
 * locked, it goes through the Unlock password prompt before calling proceed. proceed either
 * answers the system's begin-get query with entries from Passkeys.entries, or shows a confirmation
 * card whose button runs create or signIn; those build WebAuthn JSON and finish with RESULT_OK. A
 * missing or malformed request, or the user pressing cancel, ends with RESULT_CANCELED instead.
 */
package app.vault.safe

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialUnknownException
import androidx.credentials.exceptions.GetCredentialUnknownException
import androidx.credentials.provider.BeginGetCredentialResponse
import androidx.credentials.provider.CallingAppInfo
import androidx.credentials.provider.PendingIntentHandler

import org.json.JSONArray
import org.json.JSONObject

/**
 * Провайдер ключей доступа.
 * Режим задаётся extra "mode":
 * unlock - возвращает системе список ключей для запроса,
 * get - подтверждение входа выбранным ключом (id записи в extra "id"),
 * create - подтверждение создания нового ключа доступа.
 * Если хранилище закрыто, сначала запрашивается пароль.
 */
class PasskeyActivity : Activity() {

    /**
     * Shared exit for every refusal path; it returns Unit, so callers can write return cancel()
     * inside expressions.
     */
    private fun cancel() {
        setResult(RESULT_CANCELED)
        finish()
    }

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        val engine = Engine.of(this)
        val mode   = intent.getStringExtra("mode")
        // Any exception becomes a failure that cancels the activity below. Examples are a null
        // request hitting !!, a cast to the wrong request type, absent rp JSON, or first finding
        // no public-key option. For unlock and unknown modes the subject is empty.
        val host   = runCatching {
            when (mode) {
                "create" -> PendingIntentHandler
                    .retrieveProviderCreateCredentialRequest(intent)!!
                    .let { it.callingRequest as CreatePublicKeyCredentialRequest }
                    .requestJson
                    .let(::JSONObject)
                    .getJSONObject("rp")
                    .optString("id")
                "get" -> PendingIntentHandler
                    .retrieveProviderGetCredentialRequest(intent)!!
                    .credentialOptions
                    .first { it is GetPublicKeyCredentialOption }
                    .let { it as GetPublicKeyCredentialOption }
                    .requestJson
                    .let(Passkeys::rpOf)
                else     -> ""
            }
        }
        if (host.isFailure) return cancel()
        val subject = host.getOrThrow()
        // When the vault is locked, proceed runs only from the unlock callback after engine.unlock
        // succeeds. The dismiss lambda cancels. A failed unlock passes its message, or the fixed
        // fallback text, to the prompt's error callback instead of finishing.
        if (engine.vault.locked) return Unlock.show(this,
            "Откройте хранилище",
            subject,
            { cancel() },
        ) { password, error ->
            engine.unlock(password) {
                it.onSuccess { proceed(engine, mode, subject) }.onFailure { error(it.message ?: "Неверный пароль") }
            }
        } else proceed(engine, mode, subject)
    }

    /**
     * Выполняет режим mode на открытом хранилище:
     * unlock отдаёт системе BeginGetCredentialResponse со списком ключей,
     * get и create показывают карточку подтверждения входа или создания ключа.
     */
    private fun proceed(engine: Engine, mode: String?, subject: String): Unit = when (mode) {
        "unlock" -> {
            // Passkeys.entries turns the begin-get request into entries offered to the system, and
            // the activity finishes at once without any confirmation card.
            val request = PendingIntentHandler.retrieveBeginGetCredentialRequest(intent) ?: return cancel()
            val out = Intent()
            PendingIntentHandler.setBeginGetCredentialResponse(
                out,
                BeginGetCredentialResponse.Builder()
                    .setCredentialEntries(Passkeys.entries(this, engine, request))
                    .build()
            )
            setResult(RESULT_OK, out)
            finish()
        }
        "get" -> {
            val request = PendingIntentHandler.retrieveProviderGetCredentialRequest(intent) ?: return cancel()
            val option  = request.credentialOptions.first { it is GetPublicKeyCredentialOption } as GetPublicKeyCredentialOption
            // Matches the vault record by the id extra. If that extra is absent, getStringExtra
            // yields null, which never equals an optString result, so the activity cancels.
            val item    = engine.vault.list().firstOrNull { it.optString("id") == intent.getStringExtra("id") }
                ?: return cancel()
            // The card's second line is the subject from onCreate followed by the stored user
            // name, e.g. "example.org\nalice".
            val layout  = Unlock.card(this, "Войти с ключом доступа?", "$subject\n${item.optString("user")}")
            layout.addView(Unlock.button(this, "Войти", true) {
                // A failure while signing still finishes with RESULT_OK, but the result intent
                // carries a GetCredentialUnknownException instead of a credential, so the caller
                // receives an error rather than a cancel.
                runCatching { signIn(engine, request.callingAppInfo, option, item) }
                    .onFailure {
                        val out = Intent()
                        setResult(RESULT_OK, out)
                        PendingIntentHandler.setGetCredentialException(out, GetCredentialUnknownException(it.message))
                        finish()
                    }
            })
            layout.addView(Unlock.button(this, "Отмена", false) { cancel() })
        }
        "create" -> {
            val request = PendingIntentHandler.retrieveProviderCreateCredentialRequest(intent) ?: return cancel()
            // The safe cast cancels when the creation request is not for a public-key credential.
            val call    = request.callingRequest as? CreatePublicKeyCredentialRequest ?: return cancel()
            val json    = JSONObject(call.requestJson)
            val user    = json.getJSONObject("user")
            val layout  = Unlock.card(this, "Создать ключ доступа?", "$subject\n${user.optString("name")}")
            layout.addView(Unlock.button(this, "Создать", true) {
                // Mirrors the get branch: errors from create come back as a
                // CreateCredentialUnknownException in an OK result.
                runCatching { create(engine, request.callingAppInfo, call, json) }
                    .onFailure {
                        val out = Intent()
                        setResult(RESULT_OK, out)
                        PendingIntentHandler.setCreateCredentialException(out, CreateCredentialUnknownException(it.message))
                        finish()
                    }
            })
            layout.addView(Unlock.button(this, "Отмена", false) { cancel() })
        }
        else     -> cancel()
    }

    /**
     * Создаёт ключ через [WebAuthn.create], сохраняет запись в хранилище
     * и возвращает системе [CreatePublicKeyCredentialResponse].
     */
    private fun create(engine: Engine, info: CallingAppInfo, call: CreatePublicKeyCredentialRequest, json: JSONObject) {
        // optString gives an empty rp id when rp.id is absent; the same value goes to
        // WebAuthn.create, into the stored record and into url.
        val rp      = json.getJSONObject("rp").optString("id")
        val user    = json.getJSONObject("user")
        val created = WebAuthn.create(rp)
        // When the caller supplies clientDataHash, no client data is built and the empty string is
        // encoded as clientDataJSON. Otherwise, client data of type webauthn.create is assembled
        // from the request challenge, the caller's origin and its package name.
        val client  = if (call.clientDataHash != null) "" else
            WebAuthn.clientData("webauthn.create", json.getString("challenge"), WebAuthn.origin(this, info), info.packageName)

        // The record keeps the private key and credential id in base64url, so signIn can later
        // decode the key and return cid unchanged. The title falls back to the rp id when rp.name
        // is empty.
        engine.save(JSONObject()
            .put("t",         "passkey")
            .put("title",     json.getJSONObject("rp").optString("name").ifEmpty { rp })
            .put("rp",        rp)
            .put("user",      user.optString("name"))
            .put("uid",       user.optString("id"))
            .put("cid",       WebAuthn.b64u(created.credentialId))
            .put("key",       WebAuthn.b64u(created.privateKey))
            .put("url",       "https://$rp"),
        )
        val id = WebAuthn.b64u(created.credentialId)
        val result = JSONObject()
            .put("id",                      id)
            .put("rawId",                   id)
            .put("type",                    "public-key")
            .put("authenticatorAttachment", "platform")
            .put("response", JSONObject()
                .put("clientDataJSON",      WebAuthn.b64u(client.toByteArray()))
                .put("attestationObject",   WebAuthn.b64u(WebAuthn.attestation(created.authData)))
                .put("transports",          JSONArray().put("internal"))
                .put("publicKeyAlgorithm",  -7)  // ES256
                .put("publicKey",           WebAuthn.b64u(created.publicKeyDer))
                .put("authenticatorData",   WebAuthn.b64u(created.authData)))
            .put("clientExtensionResults", JSONObject())

        // The response is attached to the intent, and finish hands that intent back to the system
        // as the OK result.
        val out = Intent()
        PendingIntentHandler.setCreateCredentialResponse(out, CreatePublicKeyCredentialResponse(result.toString()))
        setResult(RESULT_OK, out)
        finish()
    }

    /**
     * Вход ключом из записи item: подписывает challenge через [WebAuthn.assertion]
     * и возвращает системе [PublicKeyCredential].
     */
    private fun signIn(engine: Engine, info: CallingAppInfo, option: GetPublicKeyCredentialOption, item: JSONObject) {
        val json     = JSONObject(option.requestJson)
        val rp       = item.optString("rp")
        // The signed hash is the caller's clientDataHash when present. Otherwise it is the SHA of
        // the locally built webauthn.get client data, so in that case clientDataJSON and the
        // signature refer to the same bytes.
        val client   = if (option.clientDataHash != null) "" else
            WebAuthn.clientData("webauthn.get", json.getString("challenge"), WebAuthn.origin(this, info), info.packageName)
        val hash     = option.clientDataHash ?: WebAuthn.sha(client.toByteArray())
        // Reverses the b64u encoding that create applied to the private key; a record without key
        // throws, and the caller turns that into an error result.
        val key      = WebAuthn.unb64u(item.getString("key"))
        // pair.first becomes authenticatorData and pair.second becomes the signature in the
        // response.
        val pair     = WebAuthn.assertion(key, rp, hash)
        // cid is already base64url from create, so it goes out as both id and rawId without
        // re-encoding; userHandle is the uid stored as the creation request gave it.
        val id       = item.getString("cid")
        val result   = JSONObject()
            .put("id",                      id)
            .put("rawId",                   id)
            .put("type",                    "public-key")
            .put("authenticatorAttachment", "platform")
            .put("response", JSONObject()
                .put("clientDataJSON",      WebAuthn.b64u(client.toByteArray()))
                .put("authenticatorData",   WebAuthn.b64u(pair.first))
                .put("signature",           WebAuthn.b64u(pair.second))
                .put("userHandle",          item.optString("uid")))
            .put("clientExtensionResults", JSONObject())

        val out = Intent()
        PendingIntentHandler.setGetCredentialResponse(out, GetCredentialResponse(PublicKeyCredential(result.toString())))
        setResult(RESULT_OK, out)
        finish()
    }
}
