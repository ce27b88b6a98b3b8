/*
 * Shared color palette for the Compose UI, as opaque ARGB values named for brand, surfaces, text
 * and status.
 */
package ch.jalverix.companion

import androidx.compose.ui.graphics.Color

object C {
    val brand = Color(0xFF2563EB)
    val brandDark = Color(0xFF1E40AF)
    val bg = Color(0xFFF4F7FB)
    val card = Color(0xFFFFFFFF)
    val text = Color(0xFF111827)
    val muted = Color(0xFF6B7280)
    val danger = Color(0xFFB3261E)
    val warning = Color(0xFF8A4B00)
    val ok = Color(0xFF1E7A3C)
    val chip = Color(0xFFEFF4FF)
}
