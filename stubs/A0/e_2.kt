// Stand-in for the support library's biometric-manager injector, which carries the context.
package A0

import android.content.Context

class e_2(
  val context: Context,
  flags: Int,
)
