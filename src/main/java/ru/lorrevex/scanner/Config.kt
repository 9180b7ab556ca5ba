package ru.lorrevex.scanner

/**
 * Константы приложения.
 */
object Config {

    // ── Адреса сайта ─────────────────────────────────────────────────────
    /** JVM property lorrevex.site points the app at another site, e.g. a stand-in on this machine. */
    val SITE: String get() = System.getProperty("lorrevex.site") ?: "https://scanner-site.example"

    /** Открытие страницы заказа на обмер. */
    val URL_ORDER_SURVEY get() = "$SITE/flat?order=survey"

    /** Страница с другими способами заказа. */
    val URL_OTHER_WAYS get() = "$SITE/flat"

    // ── API ──────────────────────────────────────────────────────────────
    val URL_UPLOAD_SCAN get() = "$SITE/api/upload-scan"
    /**
     * Built from SITE like the other addresses, so changing SITE moves every page
     * and upload endpoint together.
     */
    val URL_UPLOAD_OBMER get() = "$SITE/api/upload-obmer"

    // ── Калибровка ───────────────────────────────────────────────────────
    /** Точность сырого LiDAR до калибровки. */
    const val ERROR_RAW_CM = 12.0

    /** Точность после калибровки. */
    const val ERROR_CALIBRATED_CM = 3.0
}
