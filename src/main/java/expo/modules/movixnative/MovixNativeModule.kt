package expo.modules.movixnative

import android.content.Context
import android.content.Intent
import android.os.Build
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.lang.ref.WeakReference

class MovixNativeModule : Module() {
    /**
     * Uses the application context so no Activity is retained; every function that reads it throws
     * while there is no React context.
     */
    private val context: Context
        get() =
            appContext.reactContext?.applicationContext
                ?: throw IllegalStateException("No React context")

    override fun definition() = ModuleDefinition {
        Name("MovixNative")

        // Evento de desconexión que se emite hacia JS mientras el módulo está vivo.
        Events(DISCONNECT_EVENT)

        // Registra esta instancia como la activa para que emitDisconnectRequested()
        // pueda usarla.
        OnCreate {
            // The most recently created instance replaces any earlier one.
            instance = WeakReference(this@MovixNativeModule)
            // Restaura el estado del sonido de oferta tras un posible crash.
            appContext.reactContext?.let { OfferSound.restoreAfterCrash(it) }
        }
        OnDestroy {
            // Clears the slot only if it still points to this instance, so a newer module
            // registered in OnCreate is not wiped when an older one is destroyed.
            if (instance?.get() === this@MovixNativeModule) instance = null
        }

        // Actualiza el texto del Foreground Service si ya está activo; si no, lo
        // enciende con el texto dado.
        Function("startForegroundService") { text: String? ->
            if (text == null || !MovixForegroundService.updateText(context, text)) {
                // Reached when text is null or the update did not apply; a null text starts the
                // service without the "text" extra.
                val intent = Intent(context, MovixForegroundService::class.java)
                if (text != null) intent.putExtra(MovixForegroundService.EXTRA_TEXT, text)
                try {
                    // Context.startForegroundService only exists from API 26; older versions use
                    // startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(intent)
                    } else {
                        context.startService(intent)
                    }
                } catch (e: Exception) {
                    // Si falla el arranque del Service, se ignora.
                }
            }
        }

        Function("stopForegroundService") {
            context.stopService(Intent(context, MovixForegroundService::class.java))
            // Returns Unit so JS gets no value instead of stopService's boolean.
            Unit
        }

        // Muestra la alerta de oferta de viaje.
        Function("showRideOfferAlert") { expiresAt: Double, rideId: String? ->
            RideOfferAlert.showOnce(context, rideId, fareEstimate = null)
        }

        // Cierra la alerta de oferta.
        Function("dismissRideOfferAlert") {
            RideOfferAlert.dismiss(context)
            // Limpia cualquier oferta pendiente de la lock-screen.
            RideOfferLockScreen.clear()
        }

        // Detiene el sonido de la oferta.
        Function("stopOfferSound") {
            OfferSound.stop(context)
        }

        // Permiso de fullscreen-intent.
        Function("canUseFullScreenIntent") { RideOfferAlert.canUseFullScreenIntent(context) }
        Function("openFullScreenIntentSettings") { RideOfferAlert.openFullScreenIntentSettings(context) }

        // Permiso de overlay "draw over other apps" (SYSTEM_ALERT_WINDOW).
        Function("canDrawOverlays") { OfferOverlayLauncher.canDrawOverlays(context) }
        Function("openOverlaySettings") { OfferOverlayLauncher.openOverlaySettings(context) }

        // Token FCM del dispositivo vía Firebase Messaging; null si Firebase no
        // está inicializado o si falla.
        AsyncFunction("getPushToken") { promise: Promise ->
            try {
                // FirebaseMessaging.getInstance() throws when no FirebaseApp is initialized, so
                // this check resolves null first.
                if (FirebaseApp.getApps(context).isEmpty()) {
                    promise.resolve(null)
                } else {
                    FirebaseMessaging.getInstance().token
                        .addOnCompleteListener { task ->
                            promise.resolve(if (task.isSuccessful) task.result else null)
                        }
                }
            } catch (e: Exception) {
                // Synchronous failures also resolve null instead of rejecting, so JS never
                // receives an error from this call.
                promise.resolve(null)
            }
        }

        // Sign in with Google desde la Activity en primer plano.
        AsyncFunction("googleSignIn") { clientId: String, promise: Promise ->
            // Necesita la Activity en primer plano; si no hay, rechazamos.
            val activity = appContext.currentActivity
            if (activity == null) {
                promise.reject("FAILED", "La app no está en primer plano.", null)
            } else {
                GoogleSignIn.signIn(activity, clientId, promise)
            }
        }

        // Cierra la sesión de Google.
        AsyncFunction("googleSignOut") { promise: Promise ->
            GoogleSignIn.signOut(context, promise)
        }
    }

    companion object {
        const val DISCONNECT_EVENT = "movixForegroundDisconnect"

        // Referencia débil a la instancia viva del módulo, para no retenerlo si se
        // destruye. Asignada en OnCreate.
        private var instance: WeakReference<MovixNativeModule>? = null

        /**
         * Intenta emitir el evento de desconexión al JS. Devuelve true si pudo
         * entregarlo (módulo vivo + reactContext vivo), false si no.
         */
        fun emitDisconnectRequested(): Boolean {
            // Returns false when no module was registered or the registered one has been
            // garbage-collected.
            val module = instance?.get() ?: return false
            // sendEvent requiere el reactContext vivo.
            if (module.appContext.reactContext == null) return false
            module.sendEvent(DISCONNECT_EVENT, emptyMap<String, Any?>())
            return true
        }
    }
}
