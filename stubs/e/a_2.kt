// Stand-in for the support library's activity result.
package e

class a_2(
  val e: Int,
)
