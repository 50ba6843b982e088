package collections

/** Base of the sets whose elements live in a key store; [kind] names the store's view. */
abstract class BaseMutableSet<E>(val kind: Int) : AbstractMutableSet<E>()
