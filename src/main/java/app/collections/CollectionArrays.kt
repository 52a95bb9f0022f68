package app.collections

import java.util.Arrays

private val EMPTY_ARRAY: Array<Any?> = arrayOfNulls<Any>(0)

private const val MAX_SIZE = Int.MAX_VALUE - 2

/**
 * Returns an array of Any? containing all of the elements of this collection.
 */
public fun toArray(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    // An empty collection always gets the same shared zero-length array.
    if (size == 0) return EMPTY_ARRAY
    val it = collection.iterator()
    // The size can be stale, so the iterator may already be empty.
    if (!it.hasNext()) return EMPTY_ARRAY
    var result = arrayOfNulls<Any>(size)
    var i = 0
    while (true) {
        result[i++] = it.next()
        if (i >= result.size) {
            if (!it.hasNext()) return result
            // the collection grew while iterating: enlarge by about 1.5x
            var newSize = (i * 3 + 1) ushr 1
            // For example, i = 10 gives (31 ushr 1) = 15. If i * 3 overflows, newSize lands at or
            // below i, so it is capped at MAX_SIZE, and once i has reached the cap there is no
            // room left.
            if (newSize <= i) {
                newSize = MAX_SIZE
                if (i >= MAX_SIZE) throw OutOfMemoryError()
            }
            result = Arrays.copyOf(result, newSize)
        } else if (!it.hasNext()) {
            // The collection shrank while iterating, so keep only the i elements actually read.
            return Arrays.copyOf(result, i)
        }
    }
}

/**
 * Returns an array containing all elements of this collection.
 *
 * If the collection fits into the passed [array], it is filled and returned, with a null
 * written right after the last element; otherwise a new array of the same component type is allocated.
 */
public fun toArrayInto(collection: Collection<*>, array: Array<Any?>?): Array<Any?> {
    if (array == null) throw NullPointerException()
    val size = collection.size
    if (size == 0) {
        // A null at index 0 marks the end; the rest of the caller's array is left untouched.
        if (array.size > 0) array[0] = null
        return array
    }
    val it = collection.iterator()
    if (!it.hasNext()) {
        if (array.size > 0) array[0] = null
        return array
    }
    @Suppress("UNCHECKED_CAST")
    var result: Array<Any?> = if (size <= array.size) {
        array
    } else {
        // Reflection keeps the caller's component type; for example, a String[] argument yields a
        // new String[] of length size.
        java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
    }
    var i = 0
    while (true) {
        result[i++] = it.next()
        if (i >= result.size) {
            if (!it.hasNext()) return result
            // the collection grew while iterating: enlarge by about 1.5x
            var newSize = (i * 3 + 1) ushr 1
            if (newSize <= i) {
                newSize = MAX_SIZE
                if (i >= MAX_SIZE) throw OutOfMemoryError()
            }
            result = Arrays.copyOf(result, newSize)
        } else if (!it.hasNext()) {
            // Only the caller's own array gets the null terminator. A newly allocated or grown
            // array is trimmed to i instead.
            if (result === array) {
                array[i] = null
                return array
            }
            return Arrays.copyOf(result, i)
        }
    }
}
