/*
 * A mutable tally that a sync fills in: items pulled, items pushed, and whether it relocked.
 */
package app.vault.safe

class SyncResult(var pulled: Int = 0, var pushed: Int = 0, var relocked: Boolean = false)
