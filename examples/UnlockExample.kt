// Does the app runtime's and the device's part for UnlockPlugin under Robolectric, which runs
// Android here: mvn -q test -Dtest=UnlockExample
import android.app.KeyguardManager
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import app.tauri.plugin.Invoke
import de.midevo.app.UnlockPlugin
import java.security.Security
import keystore.AndroidKeyStoreProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class UnlockExample {
  /**
   * setup() creates, starts and resumes the activity before the plugin is built on it.
   */
  private val activity = Robolectric.buildActivity(i.i_2::class.java).setup().get()
  private val plugin = UnlockPlugin(activity)

  // Sends a command as the runtime does, by its name, and prints what it resolves with.
  private fun send(command: String, args: String = "{}") {
    val invoke = Invoke(args) { value, error -> println("$command $args -> ${value ?: "refused: $error"}") }
    // Calls the public method with the command's name, as the runtime would.
    UnlockPlugin::class.java.getMethod(command, Invoke::class.java).invoke(plugin, invoke)
    // Runs posted work, so requests that need no user print now; device-mode requests print only
    // after touchSensor.
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun touchSensor() {
    println("(the user touches the sensor)")
    // Completes the open prompt successfully, which resolves whichever configure or unlock is
    // waiting.
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun run() {
    // Must come first, so the plugin finds an AndroidKeyStore provider.
    Security.addProvider(AndroidKeyStoreProvider())
    // A secure device and biometrics that can authenticate let device mode be set up.
    shadowOf(activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
    Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java)).apply {
      setCanAuthenticate(true)
      setAuthenticatorType(15)
    }

    send("status")
    send("configure", """{"mode":"auto","password":"correct horse"}""")
    // In auto mode, unlock prints the stored password without any prompt.
    send("unlock")
    send("configure", """{"mode":"device","password":"battery staple"}""")
    // The device-mode configure only completes on this touch.
    touchSensor()
    send("unlock")
    touchSensor()
    send("configure", """{"mode":"auto","password":"short"}""")
    send("unlock")
    println("(the activity goes while the prompt shows)")
    // Any request still waiting is rejected and its prompt canceled, as the matching test checks.
    plugin.onDestroy(activity)
    // Password mode drops the stored password, so the unlock after it is refused.
    send("configure", """{"mode":"password"}""")
    send("unlock")
  }
}
