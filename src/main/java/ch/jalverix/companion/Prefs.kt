/*
 * Defines typed reads that take a caller-supplied default, typed writes, plus has, remove and
 * clear. Platform.prefs(name) hands out one store per name.
 */
package ch.jalverix.companion

// --- Préférences clé/valeur persistantes, fournies par la plateforme. ---
interface Prefs {
    fun str(key: String, default: String = ""): String
    fun int(key: String, default: Int = 0): Int
    fun float(key: String, default: Float = 0f): Float
    fun bool(key: String, default: Boolean = false): Boolean
    fun has(key: String): Boolean
    fun putStr(key: String, value: String?)
    fun putInt(key: String, value: Int)
    fun putFloat(key: String, value: Float)
    fun putBool(key: String, value: Boolean)
    fun remove(key: String)
    fun clear()
}
