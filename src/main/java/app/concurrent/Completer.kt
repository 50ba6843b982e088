package app.concurrent

import kotlinx.coroutines.CompletableDeferred

typealias Completer = CompletableDeferred<Any?>
