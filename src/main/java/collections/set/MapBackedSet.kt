/*
 * A mutable set whose elements live in a BackingMap: membership, size, clearing and single
 * removals go straight to the map, and iteration uses BackingIterator. Bulk add, remove and retain
 * check that the map is mutable first, then defer to BaseMutableSet.
 */
package collections.set

import collections.BaseMutableSet
import java.io.Serializable

class MapBackedSet<E>(
    val backing: BackingMap
) : BaseMutableSet<E>(0), Serializable {

    override fun add(element: E) = backing.put(element) >= 0

    override fun addAll(elements: Collection<E>): Boolean {
        backing.checkIsMutable()
        return super.addAll(elements)
    }

    override fun clear() = backing.clear()

    override fun contains(element: E) = backing.containsKey(element)

    override val size get() = backing.size

    override fun isEmpty() = backing.isEmpty()

    override fun iterator(): MutableIterator<E> = BackingIterator(backing, 1)

    override fun remove(element: E): Boolean {
        backing.checkIsMutable()
        // Looks up the index first, so a missing element returns false without changing the map.
        val index = backing.indexOf(element)
        if (index < 0) return false
        backing.removeAt(index)
        return true
    }

    override fun removeAll(elements: Collection<E>): Boolean {
        backing.checkIsMutable()
        return super.removeAll(elements)
    }

    override fun retainAll(elements: Collection<E>): Boolean {
        backing.checkIsMutable()
        return super.retainAll(elements)
    }

    companion object {
        @JvmField
        val EMPTY: MapBackedSet<*> = MapBackedSet<Nothing>(BackingMap.EMPTY)
    }
}
