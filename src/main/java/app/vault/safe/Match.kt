/*
 * Picks the stored logins that belong to a site or an app. A web domain matches a login whose url
 * host, without "www.", is that domain or a subdomain of it; without a domain the login's url
 * must be androidapp:// followed by the package name. Vault order is kept.
 */
package app.vault.safe

import java.net.URI
import org.json.JSONObject

object Match {
    private fun host(url: String): String =
        runCatching { URI(if ("://" in url) url else "https://$url").host }.getOrNull()
            ?.lowercase()?.removePrefix("www.") ?: ""

    fun logins(items: List<JSONObject>, domain: String, pkg: String): List<JSONObject> {
        val d = domain.lowercase()
        return items.filter {
            it.optString("t") == "login" && if (d.isEmpty()) it.optString("url") == "androidapp://$pkg"
            else host(it.optString("url")).let { h -> h == d || h.endsWith(".$d") }
        }
    }
}
