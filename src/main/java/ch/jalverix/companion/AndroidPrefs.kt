package ch.jalverix.companion

import android.content.SharedPreferences
import androidx.core.content.edit

class AndroidPrefs(private val preferences: SharedPreferences) : Prefs {

    /* ---- Lecture ---- */

    override fun str(key: String, default: String): String = preferences.getString(key, default) ?: default
    override fun int(key: String, default: Int): Int = preferences.getInt(key, default)

    override fun float(key: String, default: Float): Float = preferences.getFloat(key, default)
    override fun bool(key: String, default: Boolean): Boolean = preferences.getBoolean(key, default)
    override fun has(key: String): Boolean = preferences.contains(key)

    /* ---- Écriture ---- */

    override fun putStr(key: String, value: String?) = preferences.edit { putString(key, value) }
    /**
     * Each write opens its own editor and applies asynchronously, so successive writes are not
     * atomic together.
     */
    override fun putInt(key: String, value: Int) = preferences.edit { putInt(key, value) }
    override fun putFloat(key: String, value: Float) = preferences.edit { putFloat(key, value) }
    override fun putBool(key: String, value: Boolean) = preferences.edit { putBoolean(key, value) }
    override fun remove(key: String) = preferences.edit { remove(key) }
    override fun clear() = preferences.edit { clear() }
}
