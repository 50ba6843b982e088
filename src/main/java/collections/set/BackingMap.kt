package collections.set

import java.io.Serializable

/** Insertion-ordered key store behind [MapBackedSet]; [EMPTY] is read-only. */
class BackingMap private constructor(private val readOnly: Boolean) : Serializable {
    constructor() : this(false)

    internal val keys = ArrayList<Any?>()

    val size get() = keys.size

    fun isEmpty() = keys.isEmpty()

    fun checkIsMutable() {
        if (readOnly) throw UnsupportedOperationException()
    }

    /** Index of the added key, or -(index + 1) of the key already present. */
    fun put(key: Any?): Int {
        checkIsMutable()
        val index = keys.indexOf(key)
        if (index >= 0) return -(index + 1)
        keys.add(key)
        return keys.size - 1
    }

    fun containsKey(key: Any?) = keys.contains(key)

    fun indexOf(key: Any?) = keys.indexOf(key)

    fun removeAt(index: Int) {
        checkIsMutable()
        keys.removeAt(index)
    }

    fun clear() {
        checkIsMutable()
        keys.clear()
    }

    companion object {
        @JvmField
        val EMPTY = BackingMap(true)
    }
}
