package collections.set

/** Iterator over the keys of [map] that can remove the key it returned last. */
class BackingIterator<E>(private val map: BackingMap, private val kind: Int) : MutableIterator<E> {
    private var next = 0
    private var last = -1

    override fun hasNext() = next < map.size

    @Suppress("UNCHECKED_CAST")
    override fun next(): E {
        if (!hasNext()) throw NoSuchElementException()
        last = next++
        return map.keys[last] as E
    }

    override fun remove() {
        check(last >= 0)
        map.removeAt(last)
        next = last
        last = -1
    }
}
