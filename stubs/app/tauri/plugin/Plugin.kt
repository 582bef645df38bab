// Stand-in for the app runtime's plug-in classes: a request with its JSON arguments, the JSON
// value it resolves with, and the base class that the runtime creates a plug-in from.
package app.tauri.plugin

import android.app.Activity
import android.content.Intent
import com.fasterxml.jackson.databind.ObjectMapper
import org.json.JSONObject

class JSObject : JSONObject()

/** Reads a request's JSON arguments into a new object of the given type. */
class ArgParser {
  fun <T> j(type: Class<T>, json: String): T = ObjectMapper().readValue(json, type)
}

class Invoke(
  val c: String,
  private val result: (JSObject?, String?) -> Unit,
) {
  val d = ArgParser()

  fun d(value: JSObject) = result(value, null)

  fun b(message: String) = result(null, message)
}

abstract class Plugin(
  private val activity: Activity,
) {
  /** Starts intent; its result goes to this plug-in's method callbackName with invoke. */
  fun startActivityForResult(invoke: Invoke, intent: Intent, callbackName: String) {
    (activity as i.i_2).launch(intent) { result ->
      javaClass.getMethod(callbackName, Invoke::class.java, e.a_2::class.java).invoke(this, invoke, result)
    }
  }

  /** The runtime calls this when the activity goes. */
  open fun onDestroy(owner: i.i_2) {}
}
