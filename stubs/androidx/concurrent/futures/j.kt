// Stand-in for the shrunk concurrent-futures completer that the CameraX calls pass on.
package androidx.concurrent.futures

class j
