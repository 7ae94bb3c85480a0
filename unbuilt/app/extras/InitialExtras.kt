/*
 * Creates an ExtrasMap that starts with all entries of ExtrasDefaults.initialExtras copied in.
 */
package app.extras

import common.ExtrasMap

internal class InitialExtras : ExtrasMap(1) {
    init {
        (this.map as LinkedHashMap<Any?, Any?>).putAll(ExtrasDefaults.initialExtras.map as LinkedHashMap<Any?, Any?>)
    }
}
