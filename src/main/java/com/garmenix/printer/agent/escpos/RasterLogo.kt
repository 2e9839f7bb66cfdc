package com.garmenix.printer.agent.escpos

/**
 * Pre-rasterized 1-bit logo for GS v 0 commands.
 *
 * @property widthDots   image width in printer dots (multiple of 8)
 * @property heightDots  image height in dots
 * @property bytes       packed 1-bit bitmap, MSB-first, rows top-to-bottom
 *                       (each row padded to an 8-px boundary)
 */
data class RasterLogo(
    val widthDots: Int,
    val heightDots: Int,
    val bytes: ByteArray,
) {
    /**
     * Arrays compare by identity by default, so bytes are compared by content.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RasterLogo) return false
        return widthDots == other.widthDots &&
            heightDots == other.heightDots &&
            bytes.contentEquals(other.bytes)
    }
    /**
     * The hash uses contentHashCode so that it stays consistent with equals.
     */
    override fun hashCode(): Int =
        ((widthDots * 31 + heightDots) * 31) + bytes.contentHashCode()
}
