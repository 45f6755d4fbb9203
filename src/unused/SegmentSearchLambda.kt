package unnamed

suspend fun SequenceScope<Any?>.collect(table: SegmentTable, cursor: SegmentCursor)
{
    val offsets = table.storage.offsets
    var pos = table.storage.index
    while (true)
    {
        // Int.MAX_VALUE ends the chain.
        if (pos == Int.MAX_VALUE) return

        // The next index is packed into the upper bits of each link
        val next = (offsets[pos] shr 31 and 0x7FFFFFFFL).toInt()

        // Set before yield so the consumer sees the yielded item's index.
        cursor.position = pos
        yield(table.storage.items[pos])

        pos = next
    }
}
