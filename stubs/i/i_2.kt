// Stand-in for the support library's app-compat activity: it hosts the fragments, keeps the view
// models and hands activity results to whoever started the activity.
package i

import android.app.Activity
import android.content.Intent
import kotlin.reflect.KClass

open class i_2 : Activity() {
  val y = c0.Controller(c0.s_2(this))
  private val models = HashMap<String, Any>()
  private val results = HashMap<Int, (e.a_2) -> Unit>()
  private var requests = 0

  fun d(): MutableMap<String, Any> = models

  fun i(): (KClass<*>) -> Any = { it.java.getDeclaredConstructor().newInstance() }

  fun c(): Any? = intent?.extras

  fun launch(intent: Intent, onResult: (e.a_2) -> Unit) {
    val code = ++requests
    results[code] = onResult
    startActivityForResult(intent, code)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    results.remove(requestCode)?.invoke(e.a_2(resultCode))
  }
}
