// Stand-in for Google data transport's TransportContext (j) and EventInternal (i), used by TaskRunnable kind 2.
package U0

class j(val a: String?)

class i
