/*
 * Returns the language code of the JVM's default locale, read again on each call.
 */
package locale

import java.util.Locale

fun currentLanguage(): String = Locale.getDefault().language
