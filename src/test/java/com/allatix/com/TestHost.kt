package com.allatix.com

import android.content.Intent
import android.os.Looper
import com.facebook.react.ReactApplication
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the app as the launcher does: the application from the manifest, then its launch activity. */
fun startApp(extras: Intent.() -> Unit = {}): ActivityController<MainActivity> {
  val app = RuntimeEnvironment.getApplication()
  val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.apply(extras)
  return Robolectric.buildActivity(MainActivity::class.java, launch).setup()
}

/** Expo's module runtime as the running app's React host holds it. */
fun expoHost(): AppContext =
  (RuntimeEnvironment.getApplication() as ReactApplication).reactHost.nativeModules.filterIsInstance<AppContext>().single()

/** Calls a MovixNative function as the JS side does. */
fun callModule(name: String, vararg args: Any?): Any? = expoHost().callFunction("MovixNative", name, *args)

/** The JS side's promise for an async call, settled once the main thread has run. */
class JsPromise : Promise {
  var settled = false
  var value: Any? = null
  var code: String? = null

  override fun resolve(value: Any?) {
    settled = true
    this.value = value
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    settled = true
    this.code = code
  }
}

fun callModuleAsync(name: String, vararg args: Any?): JsPromise =
  JsPromise().also {
    callModule(name, *args, it)
    shadowOf(Looper.getMainLooper()).idle()
  }
