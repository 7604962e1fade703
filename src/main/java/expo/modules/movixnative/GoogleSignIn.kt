/*
 * Wraps Credential Manager for Google sign-in and sign-out, settling an Expo promise from each
 * asynchronous callback. signIn sends a request with one Sign in with Google option and resolves
 * with the account's ID token string, or rejects with CANCELLED, NO_ACCOUNT or FAILED. signOut
 * clears the stored credential state and resolves with null whether or not that works. Callbacks
 * run on the main executor of the given context.
 */
package expo.modules.movixnative

import android.app.Activity
import android.content.Context
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialRequest
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import expo.modules.kotlin.Promise

/**
 * Inicio de sesión con Google usando Credential Manager.
 *
 * 1. Se arma un `GetSignInWithGoogleOption` con el Web Client ID.
 * 2. `CredentialManager.getCredentialAsync` muestra el selector nativo con las
 *    cuentas del dispositivo.
 * 3. La respuesta se verifica antes de resolverla.
 */
object GoogleSignIn {
  /**
   * The activity hosts the account picker and supplies the main executor; webClientId goes to the
   * option builder unchanged.
   */
  fun signIn(
    activity: Activity,
    webClientId: String,
    promise: Promise,
  ) {
    // Opción de Sign in with Google para Credential Manager.
    val signInWithGoogleOption =
      GetSignInWithGoogleOption.Builder(webClientId)
        .build()

    val request =
      GetCredentialRequest.Builder()
        .addCredentialOption(signInWithGoogleOption)
        .build()

    // A new CancellationSignal is created and not kept, so this code cannot cancel the request;
    // each outcome settles the promise once, through onResult or onError.
    CredentialManager.create(activity).getCredentialAsync(
      activity,
      request,
      CancellationSignal(),
      ContextCompat.getMainExecutor(activity),
      object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
        override fun onResult(result: GetCredentialResponse) {
          val credential = result.credential
          // Only a custom credential of the Google ID token type is accepted; any other credential
          // rejects with FAILED and no cause.
          if (credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
          ) {
            try {
              // createFrom parses the credential's data bundle; if it throws, the exception
              // becomes the rejection cause.
              val token = GoogleIdTokenCredential.createFrom(credential.data).idToken
              promise.resolve(token)
            } catch (e: Exception) {
              promise.reject("FAILED", "Respuesta de Google no válida.", e)
            }
          } else {
            promise.reject("FAILED", "Respuesta de Google no válida.", null)
          }
        }

        override fun onError(e: GetCredentialException) {
          // Cancellation and a missing account get their own codes; any other error rejects with
          // FAILED, using the exception message or a fixed text when the message is null.
          when (e) {
            is GetCredentialCancellationException ->
              promise.reject("CANCELLED", "Cancelado.", e)
            is NoCredentialException ->
              promise.reject("NO_ACCOUNT", "No hay una cuenta de Google en este teléfono.", e)
            else ->
              promise.reject("FAILED", e.message ?: "No se pudo iniciar sesión con Google.", e)
          }
        }
      },
    )
  }

  /**
   * Limpia el estado de credenciales guardado por Credential Manager.
   */
  fun signOut(
    context: Context,
    promise: Promise,
  ) {
    CredentialManager.create(context).clearCredentialStateAsync(
      ClearCredentialStateRequest(),
      CancellationSignal(),
      ContextCompat.getMainExecutor(context),
      object : CredentialManagerCallback<Void?, ClearCredentialException> {
        override fun onResult(result: Void?) {
          promise.resolve(null)
        }

        // A failed clear still resolves with null, so callers of signOut never see a rejection.
        override fun onError(e: ClearCredentialException) {
          promise.resolve(null)
        }
      },
    )
  }
}
