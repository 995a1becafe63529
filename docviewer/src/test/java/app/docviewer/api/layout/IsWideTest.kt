/*
 * Checks isWide one character at a time: Hangul, CJK, kana, a fullwidth letter and a compatibility
 * jamo count as wide, while Latin, accented Latin and a lone high surrogate do not.
 */
package app.docviewer.api.layout

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class IsWideTest {
    @Test
    fun wideCharactersAreHangulCjkAndFullwidth() {
        assertEquals(listOf(true, true, true, true, true), "한中カＡㄱ".map { isWide(it) })
        assertEquals(listOf(false, false, false), "Aé\uD83D".map { isWide(it) })
    }
}
