// Stand-in for the support library's executor that posts to a handler.
package L

import android.os.Handler
import java.util.concurrent.Executor

class e_2(
  flags: Int,
  private val handler: Handler,
) : Executor {
  override fun execute(command: Runnable) {
    handler.post(command)
  }
}
