/*
 * Holds one stored record and round-trips it through a JSON object with the same seven keys. The
 * of function throws JSONException if any key is missing or mistyped.
 */
package app.vault.safe

import org.json.JSONObject

class Entry(var id: String, var coll: String, var blob: String, var updated: Long, var deleted: Boolean, var dirty: Boolean, var seq: Int) {
    fun json(): JSONObject = JSONObject().put("id", id).put("coll", coll).put("blob", blob)
        .put("updated", updated).put("deleted", deleted).put("dirty", dirty).put("seq", seq)

    companion object { fun of(o: JSONObject) = Entry(
        o.getString("id"), o.getString("coll"), o.getString("blob"), o.getLong("updated"),
        o.getBoolean("deleted"), o.getBoolean("dirty"), o.getInt("seq")) }
}
