// Stand-in for Expo's module runtime (a host program, not rebuilt here): it creates the app's modules
// with this context and runs their OnCreate, lets the JS side call their functions by name, hands the
// events they send to the JS-side listener, and runs OnDestroy when the React host invalidates it.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import com.facebook.react.NativeModule
import com.facebook.react.ReactHost
import expo.modules.kotlin.modules.Module

class AppContext(
  private val reactHost: ReactHost,
  moduleClasses: List<Class<out Module>>,
) : NativeModule {
  val reactContext: Context?
    get() = reactHost.context
  val currentActivity: Activity?
    get() = reactHost.currentActivity

  /** The JS side's listener for module events: name and body. */
  var jsEventListener: ((String, Map<String, Any?>) -> Unit)? = null

  private val modules =
    moduleClasses.associate { moduleClass ->
      val module = moduleClass.getDeclaredConstructor().newInstance().also { it.appContext = this }
      module to module.definition()
    }

  init {
    modules.values.forEach { it.onCreate() }
  }

  /** Calls a module's function as JS does: arguments in order, a [Promise] last for async ones. */
  fun callFunction(moduleName: String, functionName: String, vararg args: Any?): Any? {
    val definition = modules.values.single { it.name == moduleName }
    val function = definition.functions[functionName] ?: error("$moduleName has no function $functionName")
    return function(args.toList())
  }

  internal fun emit(module: Module, name: String, body: Map<String, Any?>) {
    if (name in modules.getValue(module).events) jsEventListener?.invoke(name, body)
  }

  override fun invalidate() = modules.values.forEach { it.onDestroy() }
}
