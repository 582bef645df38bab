// Stand-in for the support library's prompt settings.
package a1

class j(
  val title: CharSequence,
  val authenticators: Int,
)
