/*
 * Reads streams out of a compound file (the container of legacy Office files): the header, the
 * FAT with its DIFAT extension, the directory, and the mini stream for small streams.
 */
package app.docviewer.file

import app.docviewer.api.ByteSource
import app.docviewer.api.DocError
import app.docviewer.api.Limits

/**
 * The whole input is read into memory here, capped at maxInputBytes. The header, FAT, mini FAT,
 * directory and mini stream are then parsed once in init, so read only looks up entries and copies
 * their sectors.
 */
class Cfb(source: ByteSource, private val limits: Limits) {
    private val b = readAll(source.open(), limits.maxInputBytes)
    private val sectorSize: Int
    private val miniSize: Int
    private val cutoff: Long
    private val fat: IntArray
    private val miniFat: IntArray
    private val entries = ArrayList<Entry>()
    private val miniStream: ByteArray

    init {
        // A valid file must hold at least one full 512-byte header sector and begin with the eight
        // signature bytes.
        if (b.size < 512 || !SIGNATURE.indices.all { b[it] == SIGNATURE[it].toByte() })
            throw DocError.Corrupted("cfb_invalid")
        // Only two sector sizes are accepted: shift 9 gives 512-byte sectors and shift 12 gives
        // 4096-byte sectors.
        val shift = u16(0x1E)
        if (shift != 9 && shift != 12) throw DocError.Corrupted("cfb_invalid")
        sectorSize = 1 shl shift
        // The mini sector size is also stored as a shift; for example, 6 gives 64-byte mini
        // sectors.
        miniSize = 1 shl u16(0x20)
        // Streams smaller than this cutoff live in the mini stream. The mask reads the field as
        // unsigned, so a high bit cannot make it negative.
        cutoff = u32(0x38).toLong() and 0xFFFFFFFFL
        // FAT sectors: the first 109 from the header, the rest along the DIFAT chain.
        val fatSectors = ArrayList<Int>()
        val nFat = u32(0x2C)
        // The header holds at most 109 FAT sector numbers, at 0x4C up to byte 512.
        for (i in 0 until minOf(nFat, 109)) fatSectors += u32(0x4C + 4 * i)
        var difat = u32(0x44)
        var guard = 0
        // The loop stops when enough FAT sectors are found, or when the link is negative
        // (END_OF_CHAIN or FREE). It also runs at most the DIFAT sector count from 0x48 times, so
        // a looping chain ends.
        while (fatSectors.size < nFat && difat >= 0 && guard++ < u32(0x48)) {
            val o = offset(difat)
            // Each DIFAT sector holds sectorSize / 4 - 1 numbers, which is 127 for 512-byte
            // sectors. Its last four bytes link to the next DIFAT sector.
            for (i in 0 until sectorSize / 4 - 1) if (fatSectors.size < nFat) fatSectors += u32(o + 4 * i)
            difat = u32(o + sectorSize - 4)
        }
        val perSector = sectorSize / 4
        // Entry i sits in FAT sector i / perSector at slot i % perSector. For example, with
        // 512-byte sectors, entry 130 is slot 2 of the second FAT sector.
        fat = IntArray(fatSectors.size * perSector) { u32(offset(fatSectors[it / perSector]) + 4 * (it % perSector)) }
        val mf = sectors(chain(u32(0x3C), fat))
        miniFat = IntArray(mf.size / 4) { u32In(mf, 4 * it) }
        val dir = sectors(chain(u32(0x30), fat))
        // Directory entries are 128 bytes each, and a partial entry at the end is dropped.
        for (o in 0 until dir.size / 128 * 128 step 128) {
            // The stored length counts bytes and includes the 2-byte terminator. It is clamped so
            // the name never runs past its 64-byte field.
            val len = (u16In(dir, o + 64) - 2).coerceIn(0, 62)
            val name = String(dir, o, len, Charsets.UTF_16LE)
            val size = (u32In(dir, o + 120).toLong() and 0xFFFFFFFFL) or
                (if (sectorSize == 512) 0L else u32In(dir, o + 124).toLong() shl 32)
            entries += Entry(name, dir[o + 66].toInt(), u32In(dir, o + 116), size)
        }
        // The first directory entry is the root. Its sector chain, followed through the FAT, is
        // the mini stream.
        val root = entries.firstOrNull() ?: throw DocError.Corrupted("cfb_invalid")
        miniStream = sectors(chain(root.start, fat))
    }

    /** The bytes of a stream under any storage, null when there is none. */
    fun read(name: String): ByteArray? {
        val e = entries.firstOrNull { it.name == name && it.type == 2 } ?: return null
        // Size is checked before any buffer is allocated.
        if (e.size > limits.maxPartBytes) throw DocError.TooLarge("too_large")
        val size = e.size.toInt()
        val data = if (e.size < cutoff) {
            val s = chain(e.start, miniFat)
            val out = ByteArray(s.size * miniSize)
            s.forEachIndexed { i, n ->
                val o = n * miniSize
                // Each mini sector n starts at n * miniSize and must lie wholly inside the mini
                // stream.
                if (o < 0 || o + miniSize > miniStream.size) throw DocError.Corrupted("cfb_invalid")
                System.arraycopy(miniStream, o, out, i * miniSize, miniSize)
            }
            out
        } else sectors(chain(e.start, fat))
        if (data.size < size) throw DocError.Corrupted("cfb_invalid")
        // Chains cover whole sectors, so the data is trimmed to the stated size. For example, 100
        // bytes in 64-byte mini sectors takes 2 sectors (128 bytes), and 100 are kept.
        return data.copyOf(size)
    }

    /** Sector numbers along a chain; a loop or a bad link is corrupt. */
    private fun chain(start: Int, table: IntArray): List<Int> {
        val out = ArrayList<Int>()
        var n = start
        while (n != END_OF_CHAIN && n != FREE) {
            // A chain with more links than the table has entries must revisit a sector, so it is
            // rejected.
            if (n < 0 || n >= table.size || out.size > table.size) throw DocError.Corrupted("cfb_invalid")
            out += n
            n = table[n]
        }
        return out
    }

    private fun sectors(s: List<Int>): ByteArray {
        // The product is taken as a Long so a long chain cannot overflow Int before the limit
        // check.
        if (s.size.toLong() * sectorSize > limits.maxInputBytes) throw DocError.TooLarge("too_large")
        val out = ByteArray(s.size * sectorSize)
        s.forEachIndexed { i, n ->
            val o = offset(n)
            System.arraycopy(b, o, out, i * sectorSize, sectorSize)
        }
        return out
    }

    private fun offset(n: Int): Int {
        // Sector 0 starts right after the header, which fills the first sector. With 4096-byte
        // sectors, sector 0 starts at byte 4096.
        val o = (n.toLong() + 1) * sectorSize
        if (n < 0 || o + sectorSize > b.size) throw DocError.Corrupted("cfb_invalid")
        return o.toInt()
    }

    /** A directory entry: type 1 storage, 2 stream, 5 root. */
    private class Entry(val name: String, val type: Int, val start: Int, val size: Long)

    private fun u16(o: Int) = u16In(b, o)
    private fun u32(o: Int) = u32In(b, o)

    private companion object {
        val SIGNATURE = intArrayOf(0xD0, 0xCF, 0x11, 0xE0, 0xA1, 0xB1, 0x1A, 0xE1)
        /**
         * A 32-bit link read through u32In comes out as a signed Int, so these markers appear as
         * -2 and -1.
         */
        const val END_OF_CHAIN = -2
        const val FREE = -1

        /**
         * Values are little-endian. u32In can return a negative Int, which is why sizes are masked
         * with 0xFFFFFFFFL when widened.
         */
        fun u16In(b: ByteArray, o: Int) = (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8)
        fun u32In(b: ByteArray, o: Int) = u16In(b, o) or (u16In(b, o + 2) shl 16)
    }
}
