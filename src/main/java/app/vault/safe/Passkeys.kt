/*
 * Turns a credential-provider query into one PublicKeyCredentialEntry per stored passkey whose
 * relying party matches a public-key option in the request. Vault items are JSON objects picked by
 * their "t" field, and each entry carries a PendingIntent that reopens PasskeyActivity in "get"
 * mode with that item's "id".
 */
package app.vault.safe

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.credentials.provider.BeginGetCredentialRequest
import androidx.credentials.provider.BeginGetPublicKeyCredentialOption
import androidx.credentials.provider.CredentialEntry
import androidx.credentials.provider.PublicKeyCredentialEntry
import org.json.JSONObject

/** Builds Credential Manager entries for stored passkeys that match the requesting relying party. */
object Passkeys {
    fun entries(ctx: Context, engine: Engine, request: BeginGetCredentialRequest): List<CredentialEntry> {
        val out = mutableListOf<CredentialEntry>()
        val passkeys = engine.vault.list().filter { it.optString("t") == "passkey" }
        for (opt in request.beginGetCredentialOptions) {
            if (opt !is BeginGetPublicKeyCredentialOption) continue
            val rp = rpOf(opt.requestJson)
            // A missing or unparsable allowCredentials list becomes empty, which means every
            // passkey for this relying party is offered.
            val allowed = runCatching {
                JSONObject(opt.requestJson).optJSONArray("allowCredentials")
            }.getOrNull()?.let { arr -> (0 until arr.length()).map { arr.getJSONObject(it).optString("id") } } ?: emptyList()
            for (item in passkeys) {
                if (item.optString("rp") != rp) continue
                if (allowed.isNotEmpty() && item.optString("cid") !in allowed) continue
                val intent = Intent(ctx, PasskeyActivity::class.java).putExtra("mode", "get").putExtra("id", item.optString("id"))
                // Android ignores extras when it compares PendingIntents, so the request code 100
                // + out.size keeps each entry's intent distinct. With one shared code,
                // FLAG_UPDATE_CURRENT would make every entry open the last item.
                val pi = PendingIntent.getActivity(ctx, 100 + out.size, intent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                out += PublicKeyCredentialEntry.Builder(ctx, item.optString("user").ifEmpty { rp }, pi, opt)
                    .setDisplayName(item.optString("title").ifEmpty { rp }).build()
            }
        }
        return out
    }
    fun rpOf(requestJson: String): String =
        runCatching { JSONObject(requestJson).optString("rpId") }.getOrDefault("")
}
