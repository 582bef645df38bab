/*
 * Drives UnlockPlugin under Robolectric by calling its commands by name with JSON arguments, the
 * way the runtime does, and compares each reply as text. Every test starts from device(): an empty
 * in-memory key store, a secure device and biometrics that can authenticate. Prompts are answered
 * through ShadowBiometricPrompt, or below API 30 by handing a result to the activity that was
 * started for result. The main looper must be idled after each step so that work posted to it
 * runs. Requests that wait for the user stay empty until they are answered.
 */
package de.midevo.app

import android.app.Activity
import android.app.Instrumentation
import android.app.KeyguardManager
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import app.tauri.plugin.Invoke
import java.security.KeyStore
import java.security.Security
import keystore.AndroidKeyStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.util.ReflectionHelpers

/**
 * JUnit builds a new instance for each test, so every test gets its own activity and plugin.
 */
@RunWith(RobolectricTestRunner::class)
class UnlockPluginTest {
  private val activity = Robolectric.buildActivity(i.i_2::class.java).setup().get()
  private val plugin = UnlockPlugin(activity)
  private val biometric =
    Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java))
  /**
   * Lazy because the constructor runs before device() has registered the provider, and
   * getInstance("AndroidKeyStore") would fail without it.
   */
  private val keys by lazy { KeyStore.getInstance("AndroidKeyStore").apply { load(null) } }

  private val busy = "refused: Eine Entsperrabfrage ist bereits geöffnet."
  private val notSaved =
    "refused: Entsperrmethode konnte nicht gespeichert werden. Bitte die Android-Gerätesperre prüfen."

  /**
   * Keys live in a static map that outlives each test, so every alias is deleted here. Adding the
   * provider again in later tests is a no-op, since Security.addProvider skips a name that is
   * already installed.
   */
  @Before
  fun device() {
    Security.addProvider(AndroidKeyStoreProvider())
    keys.aliases().toList().forEach(keys::deleteEntry)
    secure(true)
    biometric.setCanAuthenticate(true)
    biometric.setAuthenticatorType(15)
  }

  private fun secure(on: Boolean) =
    shadowOf(activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(on)

  /** Sends a command as the runtime does; the reply fills in when the request resolves. */
  private fun send(command: String, args: String = "{}"): StringBuilder {
    val reply = StringBuilder()
    // A resolved value is appended as its JSON text and a refusal as "refused: " plus the message;
    // an unresolved request leaves the builder empty.
    val invoke = Invoke(args) { value, error -> reply.append(value ?: "refused: $error") }
    // getMethod finds only a public method that takes exactly one Invoke; an unknown command
    // throws NoSuchMethodException.
    UnlockPlugin::class.java.getMethod(command, Invoke::class.java).invoke(plugin, invoke)
    // Idling makes requests that finish without the user resolve before the reply is returned.
    idle()
    return reply
  }

  private fun configure(mode: String, password: String = "correct horse") =
    send("configure", """{"mode":"$mode","password":"$password"}""")

  private fun touch() {
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
    idle()
  }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /**
   * The default argument sends status at call time. For example,
   * {"supported":true,"mode":"auto",...} becomes auto",... after substringAfter and then auto
   * after substringBefore; an empty reply gives an empty string.
   */
  private fun mode(reply: Any = send("status")) = "$reply".substringAfter("\"mode\":\"").substringBefore('"')

  /**
   * Before any configure the mode is password. Configuring auto still works with an insecure
   * device and no biometrics, and status then reports both as unavailable.
   */
  @Test
  fun statusReportsTheModeAndTheDeviceLock() {
    assertEquals(
      """{"supported":true,"mode":"password","deviceAvailable":true,"biometricAvailable":true}""",
      send("status").toString(),
    )
    secure(false)
    biometric.setCanAuthenticate(false)
    configure("auto")
    assertEquals(
      """{"supported":true,"mode":"auto","deviceAvailable":false,"biometricAvailable":false}""",
      send("status").toString(),
    )
  }

  @Test
  fun autoModeStoresThePasswordAndUnlocksWithIt() {
    // The second configure uses the default password, so one key remains and unlock returns that
    // later password.
    configure("auto", "first password")
    assertEquals("auto", mode(configure("auto")))
    // The second setup replaced the first key.
    assertEquals(1, keys.size())
    assertEquals("""{"password":"correct horse"}""", send("unlock").toString())
  }

  @Test
  fun deviceModeStoresAndUnlocksOnlyAfterTheUserAuthenticates() {
    // The setup reply and the mode stay unchanged until the user touches the sensor; the unlock
    // request also waits for a second touch.
    val setup = configure("device")
    assertEquals("", setup.toString())
    assertEquals("password", mode())
    touch()
    assertEquals("device", mode())
    val unlock = send("unlock")
    assertEquals("", unlock.toString())
    touch()
    assertEquals("""{"password":"correct horse"}""", unlock.toString())
    // Once the activity has saved its state no prompt can open, so the request fails at once.
    Instrumentation().callActivityOnSaveInstanceState(activity, Bundle())
    // Device mode can no longer open a prompt at this point, so the request fails at once.
    assertEquals(notSaved, configure("device").toString())
  }

  @Test
  fun passwordModeForgetsThePasswordAndItsKey() {
    configure("auto")
    configure("password")
    assertEquals("password", mode())
    assertEquals(0, keys.size())
    assertEquals("refused: Bitte das App-Passwort verwenden.", send("unlock").toString())
  }

  @Test
  fun belowApi30DeviceModeUsesTheConfirmCredentialScreen() {
    // Forces SDK_INT to 29, where device mode is expected to go through the confirm-credential
    // screen rather than the prompt.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
    // Takes the next intent started for result and returns code for it to the activity; each
    // answer needs a new started activity.
    val answer = { code: Int ->
      shadowOf(activity).run { receiveResult(nextStartedActivityForResult.intent, code, null) }
    }
    val setup = configure("device")
    answer(Activity.RESULT_OK)
    assertEquals("device", mode(setup))
    val unlock = send("unlock")
    answer(Activity.RESULT_OK)
    assertEquals("""{"password":"correct horse"}""", unlock.toString())
    val canceled = send("unlock")
    // A canceled screen refuses the unlock rather than returning the password.
    answer(Activity.RESULT_CANCELED)
    assertEquals("refused: Geräteentsperrung abgebrochen. Du kannst das App-Passwort verwenden.", canceled.toString())
  }

  @Test
  fun theActivityGoingRejectsTheRequestAndCancelsThePrompt() {
    val setup = configure("device")
    // The activity goes before the user answers. The open request must be rejected, and no prompt
    // may remain current.
    plugin.onDestroy(activity)
    idle()
    assertEquals("refused: Entsperrung unterbrochen.", setup.toString())
    assertNull(ShadowBiometricPrompt.getCurrentPrompt())
  }

  @Test
  fun aSecondRequestWhileOneIsOpenIsRefused() {
    // While the device-mode prompt is open, both unlock and configure are refused at once with the
    // busy message, and the first request still completes on touch.
    val setup = configure("device")
    assertEquals(busy, send("unlock").toString())
    assertEquals(busy, configure("auto").toString())
    touch()
    assertEquals("device", mode(setup))
  }

  @Test
  fun badSettingsAreRefusedAndLeaveNoKey() {
    // An unknown mode and an empty mode are refused alike. A request with no mode field leaves the
    // mode empty, because UnlockArgs starts with empty fields.
    assertEquals("refused: Unbekannte Entsperrmethode.", configure("pin").toString())
    assertEquals("refused: Unbekannte Entsperrmethode.", send("configure", "{}").toString())
    // The seven-character password gets the same refusal as a failed save.
    assertEquals(notSaved, configure("auto", "seven77").toString())
    secure(false)
    assertEquals(notSaved, configure("device").toString())
    // None of the refused requests stored a key or changed the mode.
    assertEquals(0, keys.size())
    assertEquals("password", mode())
  }

  @Test
  fun aPromptErrorRefusesAndStoresNothing() {
    val setup = configure("device")
    // The prompt ends with an error instead of success, so no password is kept and the mode stays
    // password.
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Abgebrochen")
    idle()
    assertEquals(
      "refused: Geräteentsperrung abgebrochen oder nicht verfügbar. Du kannst das App-Passwort verwenden.",
      setup.toString(),
    )
    assertEquals(0, keys.size())
    assertEquals("password", mode())
  }

  @Test
  fun alteredStoredDataIsRefused() {
    configure("auto")
    // Overwrites the stored value under "key" in the plugin's preferences; commit writes at once,
    // so unlock reads the altered data.
    activity.getSharedPreferences("mindmailer-unlock", Context.MODE_PRIVATE).edit()
      .putString("key", "AAAAAAAAAAAAAAAAAAAAAAAA").commit()
    assertEquals(
      "refused: Geräteschlüssel konnte nicht geöffnet werden. Bitte das App-Passwort verwenden und die Methode erneut einrichten.",
      send("unlock").toString(),
    )
  }
}
