/*
 * Implements two three-argument suspend lambdas as one state-machine class: invoke builds a fresh
 * runner bound to the call's continuation and starts it at label 0. With kind 0 the runner calls
 * z00.b on the stored owner and then yields Unit. With kind 1 it returns the value of cg1.a for
 * the scope passed as the first argument.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

// Two three-argument suspend lambdas in one class; [kind] selects the one that runs.
class ContinuationRunner : j92, (Any?, Any?, Any?) -> Any? {
  /**
   * Zero before the first step and one after it; any other value makes invokeSuspend throw.
   */
  var label = 0
  val kind: Int
  var subject: Any? = null

  constructor(arity: Int, completion: Continuation<Any?>?) : super(arity, completion) {
    kind = 1
  }

  constructor(owner: z00, completion: Continuation<Any?>?) : super(3, completion) {
    kind = 0
    subject = owner
  }

  override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
    when (kind) {
      0 -> {
        // The collector and the cause are not used.
        return ContinuationRunner(subject as z00, p3 as Continuation<Any?>).invokeSuspend(Result.success(Unit))
      }

      else -> {
        val scope = p1 as cg1
        val runner = ContinuationRunner(3, p3 as Continuation<Any?>)
        runner.subject = scope
        return runner.invokeSuspend(Result.success(Unit))
      }
    }
  }

  override fun invokeSuspend(result: Result<Any?>): Any? {
    when (kind) {
      0 -> {
        if (label != 0) {
          if (label != 1) {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
          }
          result.getOrThrow()
        } else {
          result.getOrThrow()
          label = 1
          // On suspension the label is already 1, so the resume lands in the branch above, which
          // only rethrows a failure before returning Unit.
          if (z00.b(subject as z00, this) === COROUTINE_SUSPENDED) {
            return COROUTINE_SUSPENDED
          }
        }
        return Unit
      }

      else -> {
        val value: Any?
        if (label != 0) {
          if (label != 1) {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
          }
          value = result.getOrThrow()
        } else {
          result.getOrThrow()
          label = 1
          value = cg1.a(subject as cg1, this)
        }
        return value
      }
    }
  }
}
