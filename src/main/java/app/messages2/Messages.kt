package app.messages2

import locale.currentLanguage
import app.device.DateTime
import app.controller.ErrorCode
import app.controller.NotificationType
import app.controller.Stop
import app.messages2.TranslationKeys.errorKey
import app.messages2.TranslationKeys.notificationKey

private lateinit var translations: Map<String, Map<String, String>>

object Messages {

    fun translate(key: String, language: String? = null): String? {
        val lang = language ?: currentLanguage()
        // Until loadTranslations has run, the built-in TemplateMessages are used, so lookups work
        // before any source is loaded.
        val translationMap = if (::translations.isInitialized) translations else NotificationMessages().getTranslations()
        // An unknown language falls back to the English map; the result is null only if the key is
        // missing from the map that was chosen.
        val languageMap = translationMap[lang] ?: translationMap["en"]
        return languageMap?.get(key)
    }

    fun errorMessage(
            errorCode: ErrorCode,
            checkAction: CheckAction? = null,
            code: Int? = errorCode.code,
            language: String? = null
    ): String {
        // Lookup order is the key with the check action, then the plain error key, then the
        // UnknownError text. The given code is appended in every case.
        translate(errorKey(errorCode, checkAction), language)?.let { return appendCode(code, it) }
        translate(errorKey(errorCode), language)?.let { return appendCode(code, it) }
        translate(errorKey(ErrorCode.UnknownError), language)?.let { return appendCode(code, it) }
        // Reached only when even the UnknownError key has no text.
        throw IllegalStateException("No translation for required key '${errorKey(ErrorCode.UnknownError)}' found")
    }

    /**
     * @param notificationCode the notifications enumeration
     * @param stop its name replaces %Stop%
     * @param date its date and time replace %Date% and %Time%
     * @param maxDuration replaces %MaxDuration%
     * @param currentDuration replaces %CurrentDuration%
     */
    fun notificationMessage(
            notificationCode: NotificationType,
            stop: Stop? = null,
            date : DateTime? = null,
            maxDuration : Int = -1,
            currentDuration : Int = -1,
            language: String? = null
    ): String {
        var message = translate(notificationKey(notificationCode), language)
                ?: throw IllegalStateException("Could not find translation for notification $notificationCode")
        // Unset durations appear as -1. For example, max 30 and current 10 give a remaining
        // duration of 20. A missing stop or date becomes an empty string.
        mapOf(
                "%MaxDuration%" to maxDuration.toString(),
                "%CurrentDuration%" to currentDuration.toString(),
                "%RemainingDuration%" to (maxDuration - currentDuration).toString(),
                "%Stop%" to (stop?.name ?: ""),
                "%Date%" to (date?.format("dd.MM.yyyy") ?: ""),
                "%Time%" to (date?.format("HH:mm") ?: "")
        ).forEach { (k, v) -> message = message.replace(k, v) }
        return message
    }

    fun loadTranslations(source: MessageSource) {
        translations = source.getTranslations()
    }

    // For example, "Failed" with code 42 gives "Failed (Code 42)".
    private fun appendCode(code: Int?, s: String) = "$s (Code $code)"
}
