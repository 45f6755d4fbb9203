/*
 * Describes one package by its qualified name within a module: visitors are routed to their L
 * callback, the source is always a62.e, and toString returns the prebuilt description.
 */
package unnamed

abstract class PackageFragment(
    module: f91,
    val fqName: yg0
) : h10(
    module,
    ov1.q,
        fqName.g(), 
    a62.e
),
    xh1 {
    val description: String = "package $fqName of $module"


    final override fun <R : Any, D : Any> accept(visitor: i10<R, D>, data: D): R {
        return visitor.L(this, data)
    }

    override fun getSource(): a62 {
        return a62.e
    }

    final override fun getModule(): f91 {
        return super.getModule() as f91
    }

    override fun toString(): String {
        return description
    }
}
