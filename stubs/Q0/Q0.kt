// Stand-in for the support library's authenticator rules and prompt callback.
package Q0

object V_2 {
  /** Whether the combination is one that the prompt supports. */
  fun v(authenticators: Int) = authenticators in setOf(15, 255, 32768, 32783, 33023)

  /** Whether device credential (32768) is among the authenticators. */
  fun s(authenticators: Int) = authenticators and 32768 != 0
}

abstract class h0_2(
  flags: Int,
) {
  open fun k(error: CharSequence) {}

  open fun l(result: q.p_2) {}
}
