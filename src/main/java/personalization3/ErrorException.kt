/*
 * Carries a LibError as an exception whose message joins tag, code and message.
 */
package personalization3

import personalization.api.LibError

class ErrorException(val error: LibError) : Exception("${error.tag}: ${error.code}. ${error.message}")
