// Stand-in for Expo's Module base class (a host program, not rebuilt here).
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.emit(this, name, body)
}
