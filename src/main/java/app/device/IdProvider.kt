/*
 * newId returns a fresh random UUID string from the package-level generate.
 */
package app.device

class IdProvider {
    companion object {
        fun newId(): String= generate()
    }
}
