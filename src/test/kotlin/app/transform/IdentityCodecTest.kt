/*
 * Checks that both identity codecs return the very object they are given and refuse null, and that
 * each reports its kind.
 */
package app.transform

import core.Delegate
import core.Kind
import core.Kinds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class IdentityCodecTest {
  private enum class Format : Kind { JSON }

  private val delegate = object : Delegate {}

  @Test
  fun codecsReturnTheGivenObjectAndReportTheirKind() {
    // A mutable builder lets assertSame catch a codec that returns a copy instead.
    val value = StringBuilder("value")
    val codec = IdentityCodec(delegate)
    val pair = IdentityPairCodec(delegate, Format.JSON)
    assertSame(value, codec.apply(value))
    assertSame(value, pair.apply(value))
    assertEquals(Kinds.DEFAULT, codec.type)
    assertEquals(Format.JSON, pair.type)
  }

  @Test
  fun codecsRefuseNull() {
    assertThrows(NullPointerException::class.java) { IdentityCodec(delegate).apply(null) }
    assertThrows(NullPointerException::class.java) { IdentityPairCodec(delegate, Format.JSON).apply(null) }
  }
}
