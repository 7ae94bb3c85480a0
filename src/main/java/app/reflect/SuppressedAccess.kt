/*
 * Finds Throwable's public addSuppressed method by reflection once, when the object is first
 * initialized, and stores it in ADD_SUPPRESSED_METHOD, which stays null if no match exists.
 */
package app.reflect

import java.lang.reflect.Method

object SuppressedAccess {
    val ADD_SUPPRESSED_METHOD: Method?

    init {
        var aSuppressed: Method? = null
        for (m in Throwable::class.java.methods) {
            if (m.getName() == "addSuppressed") {
                val parameters = m.parameterTypes
                // Accepts only a single parameter whose type is exactly Throwable, not a subclass.
                if (parameters.size == 1 && parameters[0] === Throwable::class.java) {
                    aSuppressed = m
                    break
                }
            }
        }
        ADD_SUPPRESSED_METHOD = aSuppressed
        for (m in Throwable::class.java.methods) {
            if (m.getName() == "getSuppressed") {
                break
            }
        }
    }
}
