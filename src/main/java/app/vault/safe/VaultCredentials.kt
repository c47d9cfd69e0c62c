/*
 * Serves Credential Manager provider calls from the vault. Creation is offered only for passkey
 * (public-key) requests and only when a vault exists, through an entry that opens PasskeyActivity
 * in create mode. Retrieval fails when there is no vault, offers only an unlock action while the
 * vault is locked, and otherwise returns the entries that Passkeys.entries builds for the request.
 * Clearing credential state changes nothing and always reports success.
 */
package app.vault.safe

import android.app.PendingIntent
import android.content.Intent
import android.os.CancellationSignal
import android.os.OutcomeReceiver

import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnknownException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialUnknownException
import androidx.credentials.provider.AuthenticationAction
import androidx.credentials.provider.BeginCreateCredentialRequest
import androidx.credentials.provider.BeginCreateCredentialResponse
import androidx.credentials.provider.BeginCreatePublicKeyCredentialRequest
import androidx.credentials.provider.BeginGetCredentialRequest
import androidx.credentials.provider.BeginGetCredentialResponse
import androidx.credentials.provider.CreateEntry
import androidx.credentials.provider.CredentialProviderService
import androidx.credentials.provider.ProviderClearCredentialStateRequest

import org.json.JSONObject

/**
 * Провайдер Credential Manager: создание ключей доступа и их выдача из хранилища.
 */
class VaultCredentials : CredentialProviderService() {

    override fun onBeginCreateCredentialRequest(
        request: BeginCreateCredentialRequest,
        cancellationSignal: CancellationSignal,
        callback: OutcomeReceiver<BeginCreateCredentialResponse, CreateCredentialException>
    ) {
        // Non-passkey requests fail the cast and get the same unknown-credential error as a
        // missing vault.
        val pk = request as? BeginCreatePublicKeyCredentialRequest
        if (pk == null || !Engine.of(this).vault.exists) {
            callback.onError(CreateCredentialUnknownException("не поддерживается"))
            return
        }
        // The entry is labelled with user.name from the request JSON. Bad JSON or a missing user
        // object gives "", which falls back to the generic label.
        val name = runCatching {
            JSONObject(pk.requestJson).getJSONObject("user").optString("name")
        }.getOrDefault("")
        // Request codes 11 and 12 keep the create and unlock pending intents apart.
        // FLAG_UPDATE_CURRENT reuses an existing intent with fresh extras, and FLAG_MUTABLE lets
        // the system attach the request when it launches the activity.
        val intent = PendingIntent.getActivity(
            this, 11, Intent(this, PasskeyActivity::class.java).putExtra("mode", "create"),
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        callback.onResult(
            BeginCreateCredentialResponse.Builder().addCreateEntry(
                CreateEntry.Builder(name.ifEmpty { "Ключ доступа" }, intent)
                    .setDescription("Сохранить в Youwarden")
                    .build()
            ).build()
        )
    }

    override fun onBeginGetCredentialRequest(
        request: BeginGetCredentialRequest,
        cancellationSignal: CancellationSignal,
        callback: OutcomeReceiver<BeginGetCredentialResponse, GetCredentialException>
    ) {
        val engine = Engine.of(this)
        if (!engine.vault.exists) {
            callback.onError(GetCredentialUnknownException("нет хранилища"))
            return
        }
        if (engine.vault.locked) {
            // хранилище закрыто: предлагаем действие для его открытия
            val intent = PendingIntent.getActivity(
                this, 12, Intent(this, PasskeyActivity::class.java).putExtra("mode", "unlock"),
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            callback.onResult(
                BeginGetCredentialResponse.Builder()
                    .setAuthenticationActions(listOf(AuthenticationAction("Открыть Youwarden", intent)))
                    .build()
            )
            return
        }
        // The lock check above means the vault is open whenever entries are built here.
        callback.onResult(
            BeginGetCredentialResponse.Builder()
                .setCredentialEntries(Passkeys.entries(this, engine, request))
                .build()
        )
    }

    override fun onClearCredentialStateRequest(
        request: ProviderClearCredentialStateRequest,
        cancellationSignal: CancellationSignal,
        callback: OutcomeReceiver<Void?, ClearCredentialException>
    ) {
        // Reports success without touching the vault or any stored state.
        callback.onResult(null)
    }
}
