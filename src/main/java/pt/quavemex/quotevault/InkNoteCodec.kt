/*
 * Converts a list of ink strokes to a Base64 string and back. encode writes a version byte, then
 * for each stroke a 16-bit big-endian point count followed by five bytes per point: x and y scaled
 * to 0..4095 as shorts and pressure scaled to 0..255 as one byte. decode reverses this. On
 * malformed, oversized or wrongly versioned input it returns an empty list, never a partial one.
 */
package pt.quavemex.quotevault

import java.nio.ByteBuffer
import java.util.Base64
import kotlin.math.roundToInt

/** Codifica os traços manuscritos num formato binário compacto em Base64. */
object InkNoteCodec {
    const val MAX_POINTS = 16_000

    private const val VERSION: Byte = 1
    private const val COUNT_BYTES = 2
    private const val POINT_BYTES = 5
    private const val COORDINATE_MAX = 0x0FFF
    private const val PRESSURE_MAX = 0xFF

    fun encode(strokes: List<List<InkPoint>>): String? {
        if (strokes.isEmpty()) return null

        val points = strokes.sumOf { it.size }
        // Throws IllegalArgumentException for more than MAX_POINTS points or for any empty stroke,
        // because decode rejects a zero count.
        require(points <= MAX_POINTS && strokes.all { it.isNotEmpty() })

        // The buffer is exact. For strokes of 3 and 1 points it holds 1 + 2*2 + 4*5 = 25 bytes.
        val bytes = ByteBuffer.allocate(1 + strokes.size * COUNT_BYTES + points * POINT_BYTES)
        bytes.put(VERSION)

        strokes.forEach { stroke ->
            bytes.putShort(stroke.size.toShort())
            stroke.forEach { point ->
                bytes.putShort((point.x.coerceIn(0f, 1f) * COORDINATE_MAX).roundToInt().toShort())
                bytes.putShort((point.y.coerceIn(0f, 1f) * COORDINATE_MAX).roundToInt().toShort())
                bytes.put((point.pressure.coerceIn(0f, 1f) * PRESSURE_MAX).roundToInt().toByte())
            }
        }
        return Base64.getEncoder().encodeToString(bytes.array())
    }

    fun decode(encoded: String?): List<List<InkPoint>> {
        // Pior caso: cada traço tem um único ponto.
        val maxEncodedLength = ((1 + MAX_POINTS * (COUNT_BYTES + POINT_BYTES)) + 2) / 3 * 4
        if (encoded.isNullOrEmpty() || encoded.length > maxEncodedLength) return emptyList()

        val bytes = try {
            ByteBuffer.wrap(Base64.getDecoder().decode(encoded))
        } catch (_: IllegalArgumentException) {
            return emptyList()
        }
        // An empty payload or an unknown version byte yields no strokes.
        if (!bytes.hasRemaining() || bytes.get() != VERSION) return emptyList()

        val strokes = mutableListOf<List<InkPoint>>()
        var totalPoints = 0
        while (bytes.hasRemaining()) {
            if (bytes.remaining() < COUNT_BYTES) return emptyList()
            val pointCount = bytes.short.toInt()
            // The count is a signed short, so a corrupt high bit reads as negative and is rejected
            // here along with zero counts and truncated payloads.
            if (pointCount <= 0
                || totalPoints + pointCount > MAX_POINTS
                || bytes.remaining() < pointCount * POINT_BYTES
            ) return emptyList()
            totalPoints += pointCount

            val stroke = ArrayList<InkPoint>(pointCount)
            repeat(pointCount) {
                val x = bytes.short.toInt()
                val y = bytes.short.toInt()
                // The mask reads the byte as unsigned, so a stored 255 comes back as 255 rather
                // than -1.
                val pressure = bytes.get().toInt() and 0xFF
                // Shorts outside the encoder's 0..4095 range mean corrupt data, and the whole note
                // is discarded.
                if (x !in 0..COORDINATE_MAX || y !in 0..COORDINATE_MAX) return emptyList()
                stroke.add(
                    InkPoint(
                        x = x / COORDINATE_MAX.toFloat(),
                        y = y / COORDINATE_MAX.toFloat(),
                        pressure = pressure / PRESSURE_MAX.toFloat(),
                    ),
                )
            }
            strokes.add(stroke)
        }
        return strokes
    }
}
