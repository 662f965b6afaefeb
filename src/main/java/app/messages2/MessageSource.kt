package app.messages2

/** A table of texts: language code to translation key to text. */
interface MessageSource {
    fun getTranslations(): Map<String, Map<String, String>>
}
