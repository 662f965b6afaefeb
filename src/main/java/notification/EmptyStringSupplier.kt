/*
 * Shared supplier that returns an empty string each time it is invoked.
 */
package notification

val EmptyStringSupplier: () -> Any = { "" }
