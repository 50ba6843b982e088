package app.flow

import kotlinx.coroutines.flow.FlowCollector

typealias ValueCollector = FlowCollector<Any>
