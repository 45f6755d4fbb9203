/*
 * Stores a coroutine context as a left-leaning chain, each node pairing one element with the rest
 * of the context to its left; lookup, removal and equality walk that chain inward.
 */
package unnamed

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

public class CombinedContext(
    public val element: CoroutineContext.Element,
    public val left: CoroutineContext
) : CoroutineContext, Serializable
{
    // Folding the left side first visits elements innermost first, ending with this node's own
    // element.
    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R =
        operation(left.fold(initial, operation), element)

    override operator fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {
        var cur = this
        while (true) {
            cur.element[key]?.let { return it }
            val next = cur.left
            // Loops through nested nodes instead of recursing, then delegates to the first left
            // that is not a node.
            if (next is CombinedContext) cur = next else return next[key]
        }
    }

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        element[key]?.let { return left }
        val newLeft = left.minusKey(key)
        return when {
            // Returns the same instance when the key was absent; a sole surviving element is
            // returned alone rather than wrapped.
            newLeft === left -> this
            newLeft === EmptyCoroutineContext -> element
            else -> CombinedContext(element, newLeft) // more than one element left
        }
    }

    // Number of elements in this chain; the innermost node holds two
    private fun size(): Int {
        var cur = this
        var size = 2
        while (true) {
            cur = cur.left as? CombinedContext ?: return size
            size++
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Equal sizes let the loop below only check that each of this chain's elements appears in
        // other.
        if (other !is CombinedContext || other.size() != this.size()) return false
        var cur = this
        while (true) {
            if (other[cur.element.key] != cur.element) return false
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                next as CoroutineContext.Element
                return other[next.key] == next
            }
        }
    }

    override fun hashCode(): Int = left.hashCode() + element.hashCode()

    override fun toString(): String = "[" + fold("") { acc, element ->
        if (acc.isEmpty()) element.toString() else "$acc, $element"
    } + "]"
}
