package ru.lorrevex.scanner

/**
 * Константы приложения.
 */
object Config {

    // ── Адреса сайта ─────────────────────────────────────────────────────
    const val SITE = "https://scanner-site.example"

    /** Открытие страницы заказа на обмер. */
    const val URL_ORDER_SURVEY = "$SITE/flat?order=survey"

    /** Страница с другими способами заказа. */
    const val URL_OTHER_WAYS = "$SITE/flat"

    // ── API ──────────────────────────────────────────────────────────────
    const val URL_UPLOAD_SCAN = "$SITE/api/upload-scan"
    /**
     * Built from SITE at compile time like the other addresses, so changing SITE moves every page
     * and upload endpoint together.
     */
    const val URL_UPLOAD_OBMER = "$SITE/api/upload-obmer"

    // ── Калибровка ───────────────────────────────────────────────────────
    /** Точность сырого LiDAR до калибровки. */
    const val ERROR_RAW_CM = 12.0

    /** Точность после калибровки. */
    const val ERROR_CALIBRATED_CM = 3.0
}
