package ch.jalverix.companion

import androidx.compose.ui.graphics.Color
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonObject

/** Un événement déjà mis en forme pour la grille. */
class Ev(
    val id: Int,
    val start: Instant,
    val end: Instant,
    val title: String,
    val sub: String,
    val color: Color,
    val cancelled: Boolean,
    val pending: Boolean,
    val editable: Boolean,
    val data: JsonObject,
)
