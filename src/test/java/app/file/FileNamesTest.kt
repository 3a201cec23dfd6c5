/*
 * Checks FileNames.incrementName in both modes: with false it steps the last run of digits in the
 * name, and with true it steps a three-character extension, carrying into the letter before the
 * digits. Names with nothing to step give null.
 */
package app.file

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FileNamesTest {
    @Test
    fun stepsTheLastDigitRunAndLetsItGrow() {
        // The digit run may widen, as 9 becomes 10 and 19 becomes 20, while part01 becomes part02
        // and keeps its leading zero.
        assertEquals("p10.rar", FileNames.incrementName("p9.rar", false))
        assertEquals("vol20.zip", FileNames.incrementName("vol19.zip", false))
        assertEquals("/sd/a.part02.rar", FileNames.incrementName("/sd/a.part01.rar", false))
        // No digit, or a digit run at the very start: nothing to step.
        assertNull(FileNames.incrementName("plain.rar", false))
        assertNull(FileNames.incrementName("9.rar", false))
    }

    @Test
    fun stepsAThreeCharacterExtensionWithCarry() {
        // An extension without digits starts at r00; r09 carries to r10, and r99 carries into the
        // letter to give s00.
        assertEquals("x.r00", FileNames.incrementName("x.rar", true))
        assertEquals("x.r10", FileNames.incrementName("x.r09", true))
        assertEquals("x.s00", FileNames.incrementName("x.r99", true))
        // A name that is only an extension, or an extension that is not three characters long,
        // gives null.
        assertNull(FileNames.incrementName(".rar", true))
        assertNull(FileNames.incrementName("archive.gz", true))
    }
}
