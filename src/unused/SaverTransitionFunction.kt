/*
 * Packs many single-argument lambdas into one class, and invoke casts its argument to the type the
 * chosen kind expects, so a wrong argument type throws ClassCastException. Kinds 1 and 3 give 700
 * ms tween fade-in and fade-out specs. Kinds 0, 4, 5 and 6 read, set or wrap fields of their
 * argument. Kinds 7 through 28 and the fallback forward the argument unchanged to functions of
 * SaverKt or SaversKt.
 */
package unnamed

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.saveable.SaverKt
import androidx.compose.ui.text.SaversKt

// Several single-argument lambdas in one class; [kind] selects the one that runs.
class SaverTransitionFunction(val kind: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
                val dest = p1 as fc1
                // Any fc1 that is not a kc1 yields null rather than failing the cast.
                return if (dest is kc1) dest.t.b(dest.t.o) else null
            }
            1 -> {
                val scope = p1 as AnimatedContentTransitionScope<*>
                return fadeIn(animationSpec = tween(durationMillis = 700))
            }
            2 -> {
                val scope = p1 as AnimatedContentTransitionScope<*>
                val current = (scope.targetState as qb1).p as mt
                for (dest in yn0.t(current)) {
                }
                return null
            }
            3 -> {
                val scope = p1 as AnimatedContentTransitionScope<*>
                return fadeOut(animationSpec = tween(durationMillis = 700))
            }
            4 -> {
                val entry = p1 as qb1
                return entry.t
            }
            5 -> {
                val builder = p1 as dd1
                // Sets the flag on the builder in place; the Unit return carries no data.
                builder.b = true
                return Unit
            }
            6 -> {
                val list = p1 as List<*>
                return ba0(ap.M0(list) as ly0)
            }
            // From here on the argument passes through uncast; any kind not matched, including
            // negatives and values above 28, reaches the last SaversKt.q branch.
            7 -> return SaverKt.b(p1)
            8 -> return SaversKt.y(p1)
            9 -> return SaversKt.F(p1)
            10 -> return SaversKt.v(p1)
            11 -> return SaversKt.o(p1)
            12 -> return SaversKt.m(p1)
            13 -> return SaversKt.N(p1)
            14 -> return SaversKt.d(p1)
            15 -> return SaversKt.M(p1)
            16 -> return SaversKt.i(p1)
            17 -> return SaversKt.I(p1)
            18 -> return SaversKt.K(p1)
            19 -> return SaversKt.C(p1)
            20 -> return SaversKt.h(p1)
            21 -> return SaversKt.r(p1)
            22 -> return SaversKt.x(p1)
            23 -> return SaversKt.t(p1)
            24 -> return SaversKt.s(p1)
            25 -> return SaversKt.R(p1)
            26 -> return SaversKt.z(p1)
            27 -> return SaversKt.H(p1)
            28 -> return SaversKt.f(p1)
            else -> return SaversKt.q(p1)
        }
    }
}
