// Stand-in for the support library's view-model provider and biometric manager.
package K0

import android.hardware.biometrics.BiometricManager
import kotlin.reflect.KClass

class i_2(
  private val store: MutableMap<String, Any>,
  private val factory: (KClass<*>) -> Any,
  extras: Any?,
) {
  /** The model kept under key, created first if there is none. */
  fun d(modelClass: KClass<*>, key: String): Any = store.getOrPut(key) { factory(modelClass) }
}

class t_2(
  private val context: A0.e_2,
) {
  /** 0 when the authenticators can be used. */
  fun e(authenticators: Int) =
    context.context.getSystemService(BiometricManager::class.java).canAuthenticate(authenticators)
}
