package net.jalvovia

/**
 * Signals a malformed Content-Type value.
 *
 * @param value the malformed Content-Type value
 */
public class ContentTypeFormatException(value: String): Exception("Bad Content-Type format: $value")
