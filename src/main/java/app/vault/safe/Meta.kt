/*
 * Holds vault metadata and converts it to a JSONObject and back under the keys v, salt, iter,
 * check and updated.
 */
package app.vault.safe

import org.json.JSONObject

/**
 * Метаданные хранилища.
 */
class Meta(
    val v: Int,
    val salt: String,
    val iter: Int,
    val check: String,
    val updated: Long,
) {
    fun json()
    : JSONObject = JSONObject()
        .put("v",       v)
        .put("salt",    salt)
        .put("iter",    iter)
        .put("check",   check)
        .put("updated", updated)


    companion object {
        // Uses the get accessors, so a missing or mistyped key throws JSONException instead of
        // falling back to a default.
        fun of(o: JSONObject)
        : Meta = Meta(
            v       = o.getInt("v"),
            salt    = o.getString("salt"),
            iter    = o.getInt("iter"),
            check   = o.getString("check"),
            updated = o.getLong("updated"),
        )
    }
}
