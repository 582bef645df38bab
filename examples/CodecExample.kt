// Applies the two identity codecs: mvn -q test -Dtest=CodecExample
import app.transform.IdentityCodec
import app.transform.IdentityPairCodec
import core.Delegate
import core.Kind
import org.junit.Test

/**
 * No overview line to attach to; the test only prints, so it checks nothing.
 */
class CodecExample {
  private enum class Format : Kind { JSON }

  @Test
  fun run() {
    // Delegate has no members, so an empty object serves.
    val delegate = object : Delegate {}
    val codec = IdentityCodec(delegate)
    // In Kotlin, type reads the Java getType().
    println("IdentityCodec: ${codec.apply("hello")}, kind ${codec.type}")
    val pair = IdentityPairCodec(delegate, Format.JSON)
    println("IdentityPairCodec: ${pair.apply(listOf(1, 2))}, kind ${pair.type}")
    try {
      // Null is refused with NullPointerException, which is caught here so its message can be
      // printed.
      codec.apply(null)
    } catch (e: NullPointerException) {
      println("IdentityCodec refuses null: ${e.message}")
    }
  }
}
