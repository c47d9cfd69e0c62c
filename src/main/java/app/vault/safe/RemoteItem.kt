/*
 * Plain holder for one remote record's id, sequence, timestamp, deletion flag and blob.
 */
package app.vault.safe

class RemoteItem(val id: String, val seq: Int, val updated: Long, val deleted: Boolean, val blob: String)
