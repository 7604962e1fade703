// Stand-in for the device's credential service (the Google sign-in provider behind Credential Manager,
// a sign-in service not rebuilt here). It answers from the accounts on this device: a Google ID token
// made from the request for the first account, "no credential" with none, and a cancellation when the
// user dismisses the account picker. Credential Manager loads it by name from the app's services.
package devicecredentials

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor

/** Credential Manager constructs it with the app's context, which it does not need. */
class DeviceCredentialProvider(
  context: Context,
) : CredentialProvider {
  override fun isAvailableOnDevice() = true

  override fun onGetCredential(
    context: Context,
    request: GetCredentialRequest,
    cancellationSignal: CancellationSignal?,
    executor: Executor,
    callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
  ) {
    val option = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().firstOrNull()
    val account = accounts.firstOrNull()
    executor.execute {
      when {
        option == null || account == null -> callback.onError(NoCredentialException())
        pickerDismissed -> callback.onError(GetCredentialCancellationException())
        else -> {
          val credential =
            GoogleIdTokenCredential.Builder().setId(account).setIdToken(idToken(option, account)).build()
          callback.onResult(GetCredentialResponse(credential))
        }
      }
    }
  }

  override fun onClearCredential(
    request: ClearCredentialStateRequest,
    cancellationSignal: CancellationSignal?,
    executor: Executor,
    callback: CredentialManagerCallback<Void?, ClearCredentialException>,
  ) = executor.execute { callback.onResult(null) }

  override fun onCreateCredential(
    context: Context,
    request: CreateCredentialRequest,
    cancellationSignal: CancellationSignal?,
    executor: Executor,
    callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
  ) = executor.execute { callback.onError(CreateCredentialUnsupportedException()) }

  companion object {
    /** The Google accounts on this device. */
    val accounts = mutableListOf<String>()

    /** Whether the user dismisses the account picker. */
    var pickerDismissed = false

    /** An unsigned JWT for the requesting web client, naming the account. */
    private fun idToken(option: GetSignInWithGoogleOption, account: String): String {
      val encoder = Base64.getUrlEncoder().withoutPadding()
      val header = encoder.encodeToString("""{"alg":"none"}""".toByteArray())
      val claims = encoder.encodeToString("""{"aud":"${option.serverClientId}","email":"$account"}""".toByteArray())
      return "$header.$claims."
    }
  }
}
