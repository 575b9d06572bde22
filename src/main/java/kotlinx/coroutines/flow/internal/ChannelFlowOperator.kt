/*
 * Adapts an upstream Flow<S> into a ChannelFlow<T>. Subclasses supply flowCollect, and this class
 * decides where it runs. With capacity OPTIONAL_CHANNEL, collect runs flowCollect in the caller's
 * coroutine when the merged context is unchanged, or undispatched in the merged context when only
 * non-dispatcher elements differ; any other case goes to the base class. collectTo runs the same
 * flowCollect against a producer scope, sending each value through a SendingCollector.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package kotlinx.coroutines.flow.internal

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.internal.threadContextElements
import kotlinx.coroutines.newCoroutineContext

@OptIn(InternalCoroutinesApi::class)
internal abstract class ChannelFlowOperator<S, T>(
    @JvmField protected val flow: Flow<S>,
    context: CoroutineContext,
    capacity: Int,
    onBufferOverflow: BufferOverflow
) : ChannelFlow<T>(context, capacity, onBufferOverflow) {

    protected abstract suspend fun flowCollect(collector: FlowCollector<T>)

    final override suspend fun collect(collector: FlowCollector<T>) {
        // Fast path for capacity OPTIONAL_CHANNEL: collect without a channel when the contexts
        // allow it
        if (capacity == Channel.OPTIONAL_CHANNEL) {
            val consumerContext = coroutineContext
            // Puts the operator's context over the consumer's. For example, adding only a name
            // element gives a context that differs from consumerContext but keeps its dispatcher,
            // which is the case the next branch handles.
            val newContext = consumerContext.newCoroutineContext(context)
            if (newContext == consumerContext) {
                return flowCollect(collector)
            }

            val key = ContinuationInterceptor.Key
            // The same dispatcher means no thread switch is needed. So the body starts at once in
            // newContext, with newContext's thread-context elements installed.
            if (newContext[key] == consumerContext[key]) {
                // SendingCollector and NopCollector are passed unchanged; any other collector is
                // wrapped together with the consumer's coroutineContext.
                val undispatchedCollector =
                    if (collector !is SendingCollector && collector !is NopCollector) {
                        UndispatchedContextCollector(collector, coroutineContext)
                    } else {
                        collector
                    }
                return withContextUndispatched(newContext, undispatchedCollector, threadContextElements(newContext)) {
                    flowCollect(it)
                }
            }
        }
        // Falls back to the channel-based collection whenever capacity is not OPTIONAL_CHANNEL or
        // the dispatcher differs.
        return super.collect(collector)
    }

    final override suspend fun collectTo(scope: ProducerScope<T>) = flowCollect(SendingCollector(scope))

    final override fun toString(): String = "$flow -> ${super.toString()}"
}
