package kotlinx.coroutines.flow.internal

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ContextFoldFunction
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.foldCopies
import kotlinx.coroutines.internal.threadContextElements

/**
 * Operator whose output is produced by collecting upstream; when the channel fast path is taken,
 * collection happens in the caller's coroutine without a channel.
 */
internal abstract class ChannelFlowOperator<S, T>(
    @JvmField val upstream: Flow<S>,
    context: CoroutineContext,
    capacity: Int,
    onBufferOverflow: BufferOverflow
) : ChannelFlow<T>(context, capacity, onBufferOverflow) {

    abstract suspend fun collectInto(collector: FlowCollector<T>)

    final override suspend fun collect(collector: FlowCollector<T>) {
        // Fast path for capacity -3: collect without a channel when the contexts allow it
        if (capacity == -3) {
            // Compared against newContext below to decide whether any context switch is needed at
            // all.
            val consumerContext = coroutineContext
            // When the operator context has no elements needing copy, plain addition is enough;
            // otherwise foldCopies merges them with the consumer context.
            val newContext = if (!context.fold(false, ContextFoldFunction(0))) {
                consumerContext + context
            } else {
                foldCopies(consumerContext, context, false)
            }
            // Same context means upstream can be collected directly in the caller, skipping both
            // channel and context switch.
            if (newContext == consumerContext) {
                return collectInto(collector)
            }

            val key = ContinuationInterceptor.Key
            // Same dispatcher: switch only the other context elements without dispatching, so no
            // channel is needed.
            if (newContext[key] == consumerContext[key]) {
                val undispatchedCollector =
                    if (collector !is SendingCollector && collector !is NopCollector) {
                        UndispatchedContextCollector(collector, coroutineContext)
                    } else {
                        collector
                    }
                return withContextUndispatched(newContext, undispatchedCollector, threadContextElements(newContext)) {
                    collectInto(it)
                }
            }
        }
        // Falls back to the channel-based collection whenever capacity is not -3 or the dispatcher
        // differs.
        return super.collect(collector)
    }

    final override suspend fun collectTo(scope: ProducerScope<T>) = collectInto(SendingCollector(scope))

    final override fun toString(): String = "$upstream -> ${super.toString()}"
}
