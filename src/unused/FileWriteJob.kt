package unnamed

class jg1(zc: zc0, ij: ij1) : cg1(zc, ij) {
    // Writes the value through a buffered sink of the opened file, flushing the file before the sink closes.
    suspend fun b(value: Any?) {
        // Checked before the file is opened, so a closed scope never opens it.
        if (c.a.get()) {
            throw IllegalStateException("This scope has already been closed.")
        }
        // Both the file and the sink close even when writing throws.
        a.g(b).use { out ->
            sy2.e(au0.m(out)).use { sink ->
                nl0.D.p(value, sink)
                out.flush()
            }
        }
    }
}
