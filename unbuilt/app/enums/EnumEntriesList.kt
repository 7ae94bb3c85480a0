package app.enums

import java.io.Serializable

internal class EnumEntriesList<E : Enum<E>>(val entries: Array<E>) : AbstractList<E>(), EnumEntriesView<E>, Serializable {
    override val size: Int get() = entries.size

    override fun contains(element: E): Boolean
        // Enum.ordinal() is final and non-negative
        // and the contract of `get` == contract of array indexing operator
        // so we can check the element could be found in the array
        // that then will be checked by index bounds
        // without creating an Iterator for the entries
        = entries.getOrNull(element.ordinal) === element

    /**
     * Bounds are checked here so the exception message reports both index and size.
     */
    override fun get(index: Int): E {
        val length = entries.size
        if (index < 0 || index >= length) {
            throw IndexOutOfBoundsException("index: $index, size: $length")
        }
        return entries[index]
    }

    override fun indexOf(element: E): Int {
        // Enum.ordinal() is final and non-negative
        // and `get` == array[i]
        // so we can use it as index directly.
        val ordinal = element.ordinal
        return if (entries.getOrNull(ordinal) === element) ordinal else -1
    }

    /**
     * Uses the same ordinal lookup as indexOf, so both return the same index.
     */
    override fun lastIndexOf(element: E): Int = indexOf(element)
}
