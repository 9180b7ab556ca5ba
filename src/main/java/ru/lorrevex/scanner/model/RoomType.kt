/*
 * Pairs each room type's Russian picker title with the kind string sent to the site, and exposes
 * all titles as an array.
 */
package ru.lorrevex.scanner.model

/** Тип комнаты — одновременно кодируем пикер внутри приложения и `kind` для сайта. */
enum class RoomType(val title: String, val kind: String) {
    LIVING("Гостиная", "living"),
    KITCHEN("Кухня", "kitchen"),
    BEDROOM("Спальня", "bedroom"),
    KIDS("Детская", "kids"),
    BATH("Санузел", "bath"),
    WC("Туалет", "wc"),
    HALL("Прихожая", "hall"),
    CORRIDOR("Коридор", "corridor"),
    OFFICE("Кабинет", "office"),
    STORAGE("Гардеробная", "storage"),
    BALCONY("Балкон", "balcony");

    companion object {
        /**
         * Rebuilt on every access in declaration order, so position i matches values()[i].
         */
        val titles: Array<String> get() = values().map { it.title }.toTypedArray()
    }
}
