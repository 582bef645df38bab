// Stand-in for the support library's crypto-object factory of the prompt.
package Y2

import android.hardware.biometrics.BiometricPrompt
import javax.crypto.Cipher

object a_2 {
  fun d() = BiometricPrompt.CryptoObject(Cipher.getInstance("AES/GCM/NoPadding"))
}
