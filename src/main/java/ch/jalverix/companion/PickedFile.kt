package ch.jalverix.companion

/** Un fichier choisi depuis le téléphone : nom, type MIME et `data` = octets bruts. */
class PickedFile(val name: String, val type: String, val data: ByteArray)
