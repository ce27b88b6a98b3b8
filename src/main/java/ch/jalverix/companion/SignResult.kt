/*
 * Closed set of outcomes for a signature request; only Signed and Failed carry data.
 */
package ch.jalverix.companion

/**
 * Résultat d'une demande de signature.
 */
sealed class SignResult {
    class Signed(val signature: String) : SignResult()

    object Cancelled : SignResult()

    object Invalidated : SignResult()

    class Failed(val message: String) : SignResult()
}
