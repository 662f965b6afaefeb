/*
 * Attaches one throwable to another as suppressed through addSuppressed, found by reflection, and
 * offers an overridable reporter factory.
 */
package util.exception

import java.lang.reflect.Method
import app.random.b_2
import app.random.c_2

open class SuppressedExceptions {

    /**
     * Kotlin initializes this object on first access, so the reflective lookup runs once.
     */
    private object MethodCache {
        val getSuppressedMethod: Method?
        val addSuppressedMethod: Method?

        init {
            val methods = Throwable::class.java.methods

            // Only public methods are searched; with no match the field stays null.
            addSuppressedMethod = methods.firstOrNull { method ->
                method.name == "addSuppressed" && method.parameterTypes.single() == Throwable::class.java
            }

            getSuppressedMethod = methods.firstOrNull { method ->
                method.name == "getSuppressed"
            }
        }
    }

    open fun addSuppressedSafely(cause: Throwable, exception: Throwable) {
        // Does nothing when the method was not found; otherwise exception is added to cause's
        // suppressed list.
        MethodCache.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun createReporter(): c_2 {
        return b_2()
    }
}
