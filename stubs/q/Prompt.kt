// Stand-in for the support library's biometric prompt: the prompt, its result, its view model and
// the fragment that shows the framework's BiometricPrompt or the confirm-credential screen.
package q

import android.app.Activity
import android.app.Fragment
import android.app.KeyguardManager
import android.content.Intent
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

class q_2 {
  var a: c0.Manager? = null
}

class p_2

class u_2 {
  var b: Executor? = null
  var c: Q0.h0_2? = null
  var d: a1.j? = null
  var e: BiometricPrompt.CryptoObject? = null
  var i: CharSequence? = null
  var l = false
  var n = false
}

class l_2(
  private val fragment: m_2,
) : Runnable {
  override fun run() = fragment.U()
}

class m_2 : Fragment() {
  val X = Handler(Looper.getMainLooper())
  private var cancel: CancellationSignal? = null

  /** The view model kept by the activity under the key that its callers use. */
  val Y: u_2
    get() {
      val host = activity as i.i_2
      return K0.i_2(host.d(), host.i(), host.c())
        .d(u_2::class, "androidx.lifecycle.ViewModelProvider.DefaultKey:q.u_2") as u_2
    }

  fun g(): Activity? = activity

  fun l(id: Int): String = getString(id)

  /** Below API 30 the prompt cannot offer device credential, so the keyguard screen does. */
  fun N() = Build.VERSION.SDK_INT < Build.VERSION_CODES.R && Q0.V_2.s(Y.d!!.authenticators)

  fun P() {
    @Suppress("DEPRECATION")
    val intent =
      activity.getSystemService(KeyguardManager::class.java)
        .createConfirmDeviceCredentialIntent(Y.d!!.title, Y.i)
    startActivityForResult(intent, 1)
  }

  @Deprecated("Deprecated in Java")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (resultCode == Activity.RESULT_OK) Y.c?.l(p_2()) else Y.c?.k("Canceled")
  }

  fun U() {
    val model = Y
    val settings = model.d!!
    val prompt =
      BiometricPrompt.Builder(activity)
        .setTitle(settings.title)
        .setAllowedAuthenticators(settings.authenticators)
        .build()
    val callback =
      object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationError(code: Int, message: CharSequence) {
          model.c?.k(message)
        }

        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
          model.c?.l(p_2())
        }
      }
    val signal = CancellationSignal()
    cancel = signal
    val crypto = model.e
    if (crypto != null) {
      prompt.authenticate(crypto, signal, model.b!!, callback)
    } else {
      prompt.authenticate(signal, model.b!!, callback)
    }
  }

  /** Cancels the prompt this fragment shows. */
  fun K(reason: Int) {
    cancel?.cancel()
  }
}
