// Stand-in for the support library's context helper: the main-thread executor.
package E

import android.content.Context
import java.util.concurrent.Executor

object d_2 {
  fun a(context: Context): Executor = context.mainExecutor
}
