/*
 * Defines a message-only exception for failures in vault operations.
 */
package app.vault.safe

class VaultError(message: String) : Exception(message)
