package unnamed

/**
 * Walks the slot marker words of [input]'s storage and passes every selected element to the
 * collector, storing the element's index in [sink] right before.
 */
class ChunkScanner(
    private val input: Utf8String,
    private val sink: Sink
) {


    suspend fun scan(collector: zy1) {
        val longs = input.storage.array
        // The last entry of longs is never checked.
        val lastIndex = longs.size - 2
        // With fewer than two words there is nothing to scan, so empty or single-word storage
        // returns at once.
        if (lastIndex < 0) return

        for (index in 0..lastIndex) {
            // Skips words in which every marker byte has its high bit set and its low bit clear.
            var word = longs[index]
            var mask = word.inv() shl 7
            if (word and mask and -0x7f7f7f7f7f7f7f80L == -0x7f7f7f7f7f7f7f80L) continue

            // The final scanned word gives only its seven low bytes, so its top byte is never
            // selected.
            val nonAsciiBytes = if (index < lastIndex) 8 else 7
            // A marker byte below 0x80 selects the element at that slot.
            var bytePointer = 0
            while (bytePointer < nonAsciiBytes && word and 0xffL >= 128) {
                word = word shr 8
                bytePointer++
            }

            while (bytePointer < nonAsciiBytes) {
                // Slot index is word index times eight plus byte offset: word 2, byte 3 gives slot
                // 19.
                val i = (index shl 3) + bytePointer
                // Set before the call so the collector can read the index of the element it
                // receives.
                sink.index = i
                collector.b(input.storage.bytes[i])
                word = word shr 8
                bytePointer++

                // Moves on to the next selected slot.
                while (bytePointer < nonAsciiBytes && word and 0xffL >= 128) {
                    word = word shr 8
                    bytePointer++
                }
            }

            if (nonAsciiBytes != 8) {
                // 이것이 마지막 "단어"라면 여기서 끝납니다.
                break
            }
        }
    }
}
