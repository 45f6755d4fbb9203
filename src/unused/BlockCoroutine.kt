package unnamed

import kotlin.coroutines.Continuation

// Runs the block with the receiver on the first resume and hands back the result on the second.
class jp0(
    completion: Continuation<Any?>,
    val receiver: Continuation<Any?>,
    val block: (Any?, Any?) -> Any?,
) : mu1(completion) {
    /**
     * 0 before the block runs, 1 while its result is pending, 2 once done.
     */
    var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (label) {
            0 -> {
                label = 1
                // Rethrows a failure passed in before the block starts.
                result.getOrThrow()
                return block.invoke(receiver, this)
            }

            1 -> {
                label = 2
                return result.getOrThrow()
            }

            else -> throw IllegalStateException("This coroutine had already completed")
        }
    }
}
