/*
 * Keeps the app password in shared preferences, encrypted with an AES-GCM key held in the Android
 * Keystore, so the web side can get it back without typing it. configure sets the mode: "password"
 * wipes the stored data and key, "auto" encrypts at once, and "device" first asks for device
 * unlock before encrypting. unlock reads the stored mode and then either decrypts at once,
 * decrypts after device authentication, or rejects the call. Only one request runs at a time, held
 * in pending. Every path ends in finish or fail, which reset the shared state before answering.
 */
package de.midevo.app

import K0.t_2

import Q0.V_2
import Q0.h0_2

import a1.j

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG
import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_WEAK
import android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import android.os.Build
import android.os.Handler
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.text.TextUtils
import android.util.Base64
import android.util.Log

import app.tauri.annotation.ActivityCallback
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin

import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.Executor

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import q.m_2
import q.p_2
import q.q_2
import q.u_2

@TauriPlugin
class UnlockPlugin(
  private val activity: Activity,
) : Plugin(activity) {
  /**
   * Strong biometrics or PIN, pattern or password. The combination check and credentialAllowed in
   * authenticate both depend on this value.
   */
  private val authenticators = BIOMETRIC_STRONG or DEVICE_CREDENTIAL
  /**
   * The request being served. While it is set, new configure and unlock calls are rejected, and
   * prompt callbacks compare against it by identity so that results of an older request are
   * dropped.
   */
  private var pending: Invoke? = null
  /**
   * UTF-8 password bytes during configure. When set, complete() encrypts; when null, it decrypts.
   * cleanup zeroes it.
   */
  private var secret: ByteArray? = null
  /**
   * Alias of a key generated during configure but not yet saved to prefs. complete() prefers it
   * over the stored alias, and cleanup deletes that key if it is still set, so a failed setup
   * leaves no unused key behind.
   */
  private var newAlias: String? = null
  /**
   * Mode of the open request. configure and complete save it, and unlock dispatches on it.
   */
  private var pendingMode = "password"
  private var prompt: q_2? = null

  /**
   * Opens the Keystore on each call. load(null) must run before the store can be used.
   */
  private fun store() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

  /**
   * Holds the mode, alias, iv and key entries, where key is the Base64 ciphertext.
   */
  private fun prefs() =
    activity.getSharedPreferences("mindmailer-unlock", Context.MODE_PRIVATE)

  private fun keyguard() = activity.getSystemService(KeyguardManager::class.java)

  @Command
  fun configure(invoke: Invoke) {
    // Runs on the UI thread, as unlock does, so request state and prompt setup happen on one
    // thread.
    activity.runOnUiThread { runConfigure(invoke) }
  }

  private fun runConfigure(invoke: Invoke) {
    if (pending != null) {
      invoke.b("Eine Entsperrabfrage ist bereits geöffnet.")
      return
    }

    val args = invoke.d.j(UnlockArgs::class.java, invoke.c)
    if (args.mode !in listOf("password", "auto", "device")) {
      invoke.b("Unbekannte Entsperrmethode.")
      return
    }

    // Set before the try so that fail() in the catch answers this invoke.
    pending = invoke
    pendingMode = args.mode
    try {
      if (args.mode == "password") {
        val oldAlias = prefs().getString("alias", null)
        // check throws when commit returns false, and the catch turns that into fail. After the
        // clear, status reads the default mode "password".
        check(prefs().edit().clear().commit())
        if (oldAlias != null) {
          store().deleteEntry(oldAlias)
        }
        finish(status())
        return
      }

      // A password shorter than 8 characters, for example 7, throws here and ends in the catch's
      // fail message.
      require(args.password.length >= 8)
      secret = args.password.toByteArray(Charsets.UTF_8)
      args.password = ""

      // Device mode needs a secure lock screen, or the key could not be bound to user
      // authentication.
      if (pendingMode == "device") {
        require(keyguard().isDeviceSecure)
      }

      // A fresh random alias keeps the previously saved key usable until complete() has committed
      // the new one and deleted the old entry.
      val alias = "mindmailer-unlock-${UUID.randomUUID()}"
      newAlias = alias
      val spec =
        KeyGenParameterSpec.Builder(
          alias,
          KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      // In device mode the key works only within 30 seconds after a strong biometric or credential
      // check.
      if (pendingMode == "device") {
        spec.setUserAuthenticationRequired(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          // The prompt carries no crypto object, so the key needs the same 30-second window as
          // below.
          spec.setUserAuthenticationParameters(
            30,
            KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL,
          )
        } else {
          // Before API 30 only the validity duration can be set.
          @Suppress("DEPRECATION")
          spec.setUserAuthenticationValidityDurationSeconds(30)
        }
      }
      KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore").run {
        init(spec.build())
        generateKey()
      }

      // A device-bound key cannot encrypt until the user authenticates, so device mode opens the
      // prompt and the success callback calls complete().
      if (pendingMode == "device") authenticate(invoke) else complete()
    } catch (_: Exception) {
      fail("Entsperrmethode konnte nicht gespeichert werden. Bitte die Android-Gerätesperre prüfen.")
    }
  }

  /**
   * Opens a biometric-or-credential prompt on API 30 and later, or the confirm-credential activity
   * below that. Both routes end in complete() on success or fail() otherwise.
   */
  private fun authenticate(invoke: Invoke) {
    // Throws into the caller's catch, which turns it into fail().
    require(keyguard().isDeviceSecure)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // Any other activity type throws ClassCastException into the caller's catch.
      val compatActivity = activity as i.i_2
      val executor: Executor? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          E.d_2.a(activity)
        } else {
          L.e_2(0, Handler(activity.mainLooper))
        }
      val callback =
        object : h0_2(0) {
          // Errors and cancellation fail the request only if it is still the one this prompt was
          // opened for.
          override fun k(error: CharSequence) {
            if (pending === invoke) {
              fail("Geräteentsperrung abgebrochen oder nicht verfügbar. Du kannst das App-Passwort verwenden.")
            }
          }

          // On success the key's 30-second window is open, so complete() can use it.
          override fun l(result: p_2) {
            if (pending === invoke) {
              complete()
            }
          }
        }

      // Set up the prompt with the activity's fragment manager and view model.
      val biometricPrompt = q_2()
      requireNotNull(executor) { "Executor must not be null." }
      val fragmentManager = (compatActivity.y.f as c0.s_2).l
      val provider = K0.i_2(compatActivity.d(), compatActivity.i(), compatActivity.c())
      val modelClass = u_2::class
      val modelName =
        modelClass.qualifiedName
          ?: throw IllegalArgumentException("Local and anonymous classes can not be ViewModels")
      val viewModel =
        provider.d(modelClass, "androidx.lifecycle.ViewModelProvider.DefaultKey:$modelName") as u_2
      biometricPrompt.a = fragmentManager
      viewModel.b = executor
      viewModel.c = callback
      // Kept so onDestroy can cancel a prompt that is still showing.
      prompt = biometricPrompt

      // Validate the prompt settings.
      val title = "MindMailer entsperren"
      if (TextUtils.isEmpty(title)) {
        throw IllegalArgumentException("Title must be set and non-empty.")
      }
      // Rejects combinations not accepted on this API level and names them in the message. The
      // value used here maps to "BIOMETRIC_STRONG | DEVICE_CREDENTIAL".
      if (!V_2.v(authenticators)) {
        val combination =
          when (authenticators) {
            BIOMETRIC_STRONG -> "BIOMETRIC_STRONG"
            BIOMETRIC_WEAK -> "BIOMETRIC_WEAK"
            DEVICE_CREDENTIAL -> "DEVICE_CREDENTIAL"
            BIOMETRIC_STRONG or DEVICE_CREDENTIAL -> "BIOMETRIC_STRONG | DEVICE_CREDENTIAL"
            BIOMETRIC_WEAK or DEVICE_CREDENTIAL -> "BIOMETRIC_WEAK | DEVICE_CREDENTIAL"
            else -> authenticators.toString()
          }
        throw IllegalArgumentException(
          "Authenticator combination is unsupported on API ${Build.VERSION.SDK_INT}: $combination",
        )
      }
      // With device credential allowed, negative text must stay null or the check below
      // throws.
      val credentialAllowed = if (authenticators != 0) V_2.s(authenticators) else false
      val negativeText: CharSequence? = null
      if (TextUtils.isEmpty(negativeText) && !credentialAllowed) {
        throw IllegalArgumentException("Negative text must be set and non-empty.")
      }
      if (!TextUtils.isEmpty(negativeText) && credentialAllowed) {
        throw IllegalArgumentException("Negative text must not be set if device credential authentication is allowed.")
      }
      val promptInfo = j(title, authenticators)

      // Attach the biometric fragment and launch the prompt.
      val manager = biometricPrompt.a
      if (manager == null) {
        Log.e("BiometricPromptCompat", "Unable to start authentication. Client fragment manager was null.")
        // Throws like the checks above so the caller's catch turns it into fail().
        throw IllegalStateException()
      }
      if (manager.M()) {
        Log.e("BiometricPromptCompat", "Unable to start authentication. Called after onSaveInstanceState().")
        throw IllegalStateException()
      }
      // Reuses a fragment found by tag. Otherwise it adds one and runs the pending transactions at
      // once, so the fragment exists before it is used below.
      var fragment: m_2? = manager.B("androidx.biometric.BiometricFragment") as m_2?
      if (fragment == null) {
        fragment = m_2()
        val transaction = c0.a_2(manager)
        transaction.e(0, fragment, "androidx.biometric.BiometricFragment", 1)
        transaction.d(true)
        manager.y(true)
        manager.C()
      }
      val host = fragment.g()
      if (host == null) {
        Log.e("BiometricFragment", "Not launching prompt. Client activity was null.")
        throw IllegalStateException()
      }
      val model = fragment.Y
      // The prompt info goes into the fragment's model, which the launch reads.
      model.d = promptInfo
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
        (if (authenticators == 0) BIOMETRIC_WEAK else authenticators) == BIOMETRIC_STRONG
      ) {
        model.e = Y2.a_2.d()
      } else {
        model.e = null
      }
      if (fragment.N()) {
        fragment.Y.i = fragment.l(2131820591)
      } else {
        fragment.Y.i = null
      }
      if (fragment.N()) {
        if (t_2(A0.e_2(host, 3)).e(BIOMETRIC_WEAK) != 0) {
          fragment.Y.l = true
          fragment.P()
          return
        }
      }
      // When the model's n flag is set, the launch is posted 600 ms later instead of running now.
      if (fragment.Y.n) {
        fragment.X.postDelayed(q.l_2(fragment), 600L)
        return
      }
      fragment.U()
    } else {
      // Below API 30 the result comes back through credentialResult, matched by that name at 267.
      @Suppress("DEPRECATION")
      val intent = keyguard().createConfirmDeviceCredentialIntent("MindMailer entsperren", "Android-PIN, Muster oder Gerätepasswort verwenden")
      // The intent is null when no secure lock is set. The throw reaches the caller's catch.
      if (intent == null) {
        throw IllegalStateException()
      }
      startActivityForResult(invoke, intent, "credentialResult")
    }
  }

  @ActivityCallback
  fun credentialResult(
    invoke: Invoke,
    result: e.a_2,
  ) {
    // Drops results for a request that has already ended, for example one failed by onDestroy.
    if (pending !== invoke) return
    // Any result other than RESULT_OK, such as the back button, fails the request.
    if (result.e == Activity.RESULT_OK) complete() else {
      fail("Geräteentsperrung abgebrochen. Du kannst das App-Passwort verwenden.")
    }
  }

  @Command
  fun status(invoke: Invoke) {
    // Reads only prefs and keyguard, so it works while another request is open.
    invoke.d(status())
  }

  @Command
  fun unlock(invoke: Invoke) {
    activity.runOnUiThread { runUnlock(invoke) }
  }

  private fun runUnlock(invoke: Invoke) {
    if (pending != null) {
      invoke.b("Eine Entsperrabfrage ist bereits geöffnet.")
      return
    }

    pending = invoke
    // A missing mode defaults to "password", and an unknown stored mode falls to the rejecting
    // else branch.
    pendingMode = prefs().getString("mode", "password") ?: "password"
    try {
      when (pendingMode) {
        "auto" -> complete()
        "device" -> authenticate(invoke)
        else -> fail("Bitte das App-Passwort verwenden.")
      }
    } catch (_: Exception) {
      fail("Geräteentsperrung nicht verfügbar. Bitte das App-Passwort verwenden und die Methode erneut einrichten.")
    }
  }

  private fun complete() {
    // Returns silently when the request already ended, for example when a late callback arrives.
    if (pending == null) return
    try {
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      // Uses the new alias during configure and the stored alias during unlock. With neither, it
      // throws into the catch.
      val alias = newAlias ?: prefs().getString("alias", null) ?: throw IllegalStateException()
      // For a device key, an expired authentication window makes cipher.init throw, and that also
      // lands in the catch.
      val key = store().getKey(alias, null) as SecretKey
      val secret = secret
      if (secret != null) {
        // No IV is passed, so the Keystore chooses one. cipher.iv reads it back so it can be saved
        // beside the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val encrypted = cipher.doFinal(secret)
        val oldAlias = prefs().getString("alias", null)
        val saved =
          prefs().edit()
            .putString("mode", pendingMode)
            .putString("alias", alias)
            .putString("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .putString("key", Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .commit()
        check(saved)
        // Cleared only after the commit succeeds, so cleanup no longer deletes the key that is now
        // in use. The old key is removed after that.
        newAlias = null
        if (oldAlias != null) {
          store().deleteEntry(oldAlias)
        }
        finish(status())
      } else {
        // Missing or damaged iv or key entries make init or doFinal throw, and the catch reports
        // that setup must be redone.
        val iv = Base64.decode(prefs().getString("iv", ""), Base64.NO_WRAP)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
        val bytes =
          cipher.doFinal(Base64.decode(prefs().getString("key", ""), Base64.NO_WRAP))
        try {
          // Returns the plaintext as "password". The byte array is zeroed afterwards, but the
          // String passed to put is a separate copy.
          finish(JSObject().apply { put("password", String(bytes, Charsets.UTF_8)) })
        } finally {
          bytes.fill(0)
        }
      }
    } catch (_: Exception) {
      fail("Geräteschlüssel konnte nicht geöffnet werden. Bitte das App-Passwort verwenden und die Methode erneut einrichten.")
    }
  }

  private fun status() =
    JSObject().apply {
      put("supported", true)
      put("mode", prefs().getString("mode", "password"))
      put("deviceAvailable", keyguard().isDeviceSecure)
      // True only on API 30 and later, and only when the check for BIOMETRIC_STRONG returns 0.
      put(
        "biometricAvailable",
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
          t_2(A0.e_2(activity, 3)).e(BIOMETRIC_STRONG) == 0,
      )
    }

  /**
   * Reads pending before cleanup nulls it, then answers after the state is reset.
   */
  private fun finish(value: JSObject) {
    val current = pending
    cleanup()
    current?.d(value)
  }

  /**
   * Same order as finish, but rejects with the message.
   */
  private fun fail(message: String) {
    val current = pending
    cleanup()
    current?.b(message)
  }

  private fun cleanup() {
    secret?.fill(0)
    secret = null
    // runCatching keeps a failed key deletion from stopping the rest of the reset.
    newAlias?.let { alias -> runCatching { store().deleteEntry(alias) } }
    newAlias = null
    pending = null
    prompt = null
  }

  override fun onDestroy(owner: i.i_2) {
    // Read before fail(), because cleanup clears prompt.
    val active = prompt
    fail("Entsperrung unterbrochen.")
    if (active != null) {
      // Cancel a prompt that is still showing.
      val manager = active.a
      if (manager == null) {
        Log.e("BiometricPromptCompat", "Unable to start authentication. Client fragment manager was null.")
        return
      }
      val fragment = manager.B("androidx.biometric.BiometricFragment") as m_2?
      if (fragment == null) {
        Log.e("BiometricPromptCompat", "Unable to cancel authentication. BiometricFragment not found.")
        return
      }
      fragment.K(3)
    }
  }
}
