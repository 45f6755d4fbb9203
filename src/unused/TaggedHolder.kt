/*
 * Wraps one delegate object under an integer kind and implements many small interfaces, each
 * method casting the delegate to the one type it needs and forwarding to it. The constructors pick
 * both kind and delegate: kind 29 holds an EnumMap edited by setPurposeConsent and putEntry and
 * printed by toString, kind 15 holds a Stack used by pushByteString, and kind 9 holds a
 * ConnectivityManager. A method whose cast does not match the stored delegate throws
 * ClassCastException, so callers must use only the methods that fit how the instance was built.
 */
package unnamed

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.profileinstaller.ProfileInstallReceiver

import java.io.IOException
import java.io.StringWriter
import java.lang.ref.WeakReference
import java.util.Arrays
import java.util.EnumMap
import java.util.Optional
import java.util.Stack

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

class TaggedHolder private constructor(
    val kind: Int,
    var delegate: Any?
) : sy, a62, lv, b00, yl1, iw, f3, ng, og, ch1 {

    /**
     * Kind 29 starts with an empty EnumMap keyed by gx2 and kind 15 with an empty Stack; every
     * other kind starts with a null delegate.
     */
    constructor(kind: Int) : this(
        kind, when (kind) {
            29 -> EnumMap<gx2, po2>(gx2::class.java)
            15 -> Stack<Any>()
            else -> null
        }
    )

    constructor(delegate: Any?, kind: Int) : this(kind, delegate)
    /**
     * Copies the given map into a fresh EnumMap, so later setPurposeConsent or putEntry calls
     * never change the caller's map.
     */
    constructor(map: EnumMap<gx2, po2>) : this(
        29, EnumMap<gx2, po2>(gx2::class.java).apply {
            putAll(map)
        }
    )
    constructor(context: Context) : this(9, context.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager)
    constructor(function: ji0) : this(14, function as a01)
    /**
     * Only a WeakReference is kept, so this holder does not keep the SaveableStateHolder
     * reachable.
     */
    constructor(holder: SaveableStateHolder) : this(22, WeakReference(holder))
    constructor(kind: Int, flag: Boolean) : this(kind, null)

    override fun g(i: Int, data: Any?) {
        val message = when (i) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        // Only codes 6, 7 and 8 are logged, as errors with data as the throwable, so the empty
        // message for unknown codes is never logged; every code is still passed to the receiver.
        if (i == 6 || i == 7 || i == 8) {
            Log.e("ProfileInstaller", message, data as Throwable?)
        }
        (delegate as ProfileInstallReceiver).setResultCode(i)
    }

    override fun d(i: Int) {
        (delegate as vk0).d(i)
    }

    override fun e() {
        (delegate as vk0).e()
    }

    override fun b(value: gu) {
        (delegate as wk0).b(value)
    }

    override fun getData(): ef0 {
        return (delegate as b00).getData()
    }

    /**
     * The argument is ignored apart from the cast; the call reaches m on an object nested inside
     * the gp2 delegate.
     */
    override fun c(value: Any?) {
        (value as Void?)
        ((delegate as gp2).o as ca2).a.m()
    }

    override suspend fun a(pref: ui0): Any {
        return (delegate as b00).a(sk1(pref, null, 0))
    }

    /**
     * A null conversion result becomes an empty Optional rather than null.
     */
    override fun convert(value: Any?): Any {
        return Optional.ofNullable((delegate as lv).convert(value as ResponseBody))
    }

    override fun h(value: hw): Any {
        return ((delegate as a01) as ji0).invoke(value)
    }
    /**
     * An element whose lookup chain ends in null or in a value that is not a dn is dropped by
     * mapNotNull, and so is a null result from the delegate's f.
     */
    override fun f(descriptor: Any?): Iterable<*>? {
        val delegate = delegate as wt0
        return (descriptor as dn)
            .p()
            .b()
            .mapNotNull {
                (it.S()
                    .a()
                    ?.a() as? dn)
                    ?.let { found -> delegate.f(found) }
            }
    }

    override fun toString(): String {
        return when (kind) {
            29 -> {
                // Writes a leading 1, then one o value per gx2 constant in declaration order,
                // using UNSET's value for missing keys; with two constants and only the first set
                // to API, the result is 1, then API's o, then UNSET's o.
                gx2.values().fold(StringBuilder("1")) { acc, it ->
                    acc.append(((delegate as EnumMap<gx2, po2>)[it] ?: po2.UNSET).o)
                }
                    .toString()
            }
            6-> {
                (delegate as p01).let {
                    "$it: ${(yd2.N(it.w, p01.A[0]) as Map<*, *>).keys}"
                }
            }
            else -> super.toString()
        }
    }

    /**
     * 0 and -20 both map to API, -10 to MANIFEST, 30 to INITIALIZATION, -30 to TCF, and any other
     * number to UNSET; an earlier entry for the same key is overwritten.
     */
    fun setPurposeConsent(gx: gx2, i: Int) {
        (this.delegate as EnumMap<gx2, in po2>).put(
            gx, when(i) {
                0 -> po2.API
                -20 -> po2.API
                -10 -> po2.MANIFEST
                30 -> po2.INITIALIZATION
                -30 -> po2.TCF
                else -> po2.UNSET
            }
        )
    }
    fun putEntry(gx: gx2, po: po2) {
        (this.delegate as EnumMap<gx2, in po2>).put(
            gx,
            po
        )
    }

    /**
     * Writes value through an it0 writer built from the delegate's four fields, then calls j and
     * flushes before the text is read; an IOException is swallowed, and whatever text was written
     * so far is returned.
     */
    fun serialize(value: Any?, ): String {
        return StringWriter().apply {
            try {
                val delegate = this@TaggedHolder.delegate as js0
                val writer = it0(this, delegate.a, delegate.b, delegate.c, delegate.d)
                writer.h(value)
                writer.j()
                writer.b.flush()
            }
            catch (e: IOException) {}
        }
        .toString()
    }

    fun hideKeyboard() {
        (delegate as View?)
            ?.apply {
                (context
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(windowToken, 0)
            }
    }

    /**
     * Returns false when there is no active network or no capabilities for it, and true only if
     * those capabilities include internet.
     */
    fun isNetworkAvailable(): Boolean {
        return (delegate as android.net.ConnectivityManager)
            .run {
                activeNetwork?.let(::getNetworkCapabilities)
                    ?.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
            }
    }


    @Throws(JSONException::class)
    fun parseSettings(`object`: JSONObject): a12 {
        val settingsVersion = `object`.getInt("settings_version")
        // Only version 3 gets the i40 transform; any other version is logged and falls back to
        // ji(28). A missing settings_version key makes getInt throw JSONException.
        val transform: i12 = if (settingsVersion != 3) {
            Log.e(
                "FirebaseCrashlytics",
                "Could not determine SettingsJsonTransform for settings version "
                        + settingsVersion
                        + ". Using default settings values.", null
            )
            ji(28)
        } else {
            i40(12)
        }
        return transform.b((delegate as e40), `object`)
    }

    /**
     * Pushes the given ByteString onto the stack, joining it with the smaller trees on top of
     * the stack. A ByteString that is not balanced is split and its two halves are pushed.
     *
     * @param x ByteString to push onto the stack
     */
    fun pushByteString(x: jj) {
        if (x.j()) {
            val length: Int = x.size()
            val minLengths = sv1.v
            // When length is not in minLengths, binarySearch returns minus the insertion point
            // minus one, and the next step turns this into the index of the largest entry below
            // length: a length between minLengths[3] and minLengths[4] gives -5, then 3, so
            // minLengthByDepth becomes minLengths[4].
            var binarySearchDepth: Int = Arrays.binarySearch(minLengths, length)
            if (binarySearchDepth < 0) {
                binarySearchDepth = -(binarySearchDepth + 1) - 1
            }
            val minLengthByDepth: Int = minLengths[binarySearchDepth + 1]
            val delegate = delegate as Stack<jj>
            if (delegate.isEmpty()) {
                delegate.push(x)
            }
            else if (delegate.peek().size() >= minLengthByDepth) {
                delegate.push(x)
            }
            else {
                // Concatenate the subtrees while popping nodes off the stack
                val minLength = minLengths[binarySearchDepth]
                var popOffset: jj = delegate.pop()
                // Each popped tree lies to the left of the accumulated one, so joining it as the
                // left child keeps the byte order.
                while (!delegate.isEmpty()
                       && delegate.peek().size() < minLength)
                {
                    val newLeft: jj = delegate.pop()
                    popOffset = sv1(newLeft, popOffset)
                }
                var balanced = sv1(popOffset, x)

                // Re-balance the tree by pulling leaves back off the stack.
                while (!delegate.isEmpty()) {
                    var binarySearch: Int = Arrays.binarySearch(minLengths, balanced.p)
                    if (binarySearch < 0) {
                        binarySearch = -(binarySearch + 1) - 1
                    }
                    val length_: Int = minLengths[binarySearch + 1]
                    if (delegate.peek().size() >= length_) {
                        break
                    }
                    val newLeft: jj = delegate.pop()
                    balanced = sv1(newLeft, balanced)
                }
                delegate.push(balanced)
            }
        }
        else {
            // Only an sv1 can be split, and any other type reaching here throws. Pushing q before
            // r keeps the left half below the right half on the stack.
            if (x !is sv1) {
                x.javaClass
                    .toString()
                    .run {
                        throw IllegalArgumentException("Has a new type of ByteString been created? Found $this")
                    }
            }
            val rope: sv1 = x
            pushByteString(rope.q)
            pushByteString(rope.r)
        }
    }

    /**
     * Does nothing for a null delegate. When no view is found, the root's content view is tried,
     * and j3 is posted only if the chosen view has window focus.
     */
    fun focusView() {
        (delegate as View?)
            ?.let {
                // A text editor takes the focus itself; otherwise the window's focused view is used.
                ((if (!it.isInEditMode() && !it.onCheckIsTextEditor()) it.rootView.findFocus()
                else it.apply {
                    requestFocus()
                })
                    ?: it.rootView.findViewById<View>(android.R.id.content))
                ?.takeIf(View::hasWindowFocus)
                    ?.let { view -> view.post(j3(view, 13)) }
           }
    }

    /**
     * A nested class is resolved recursively through its outer class's descriptor by looking up
     * its simple name in the m0 scope; a null outer descriptor or a result that is not a dn gives
     * null. A top-level class goes through the delegate's q01 lookup and the header class's v, or
     * gives null when no package descriptor is found.
     */
    fun resolveClassDescriptor(javaClass: rr1): dn? {
        val classId: yg0 = javaClass.c()
        var foundDescriptor: dn? = null
        val outerClass = javaClass.a.declaringClass
        if (outerClass != null) {
            val outerKlass = rr1(outerClass)
            val outerClassDescriptor: dn? = resolveClassDescriptor(outerKlass)
            val innerClassScope: bu1? = outerClassDescriptor?.m0()
            val classifier = hb1.e(javaClass.a.simpleName)
            val resolvedClass: yn? =
                innerClassScope?.e(
                    classifier,
                    ee1.FROM_JAVA_LOADER
                )
            foundDescriptor = resolvedClass as? dn
        }
        else {
            val fileClass = (delegate as q01).c(classId.e())
            val packageDescriptor: p01? = ap.O0(yd2.X(fileClass)) as p01?
            if (packageDescriptor != null) {
                val headerClass = packageDescriptor.x.d
                val classifier = hb1.e(javaClass.a.simpleName)
                return headerClass.v(classifier, javaClass)
            }
        }
        return foundDescriptor
    }
}
