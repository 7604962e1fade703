package expo.modules

import expo.modules.core.interfaces.Package
import expo.modules.kotlin.modules.Module
import expo.modules.movixnative.MovixNativeModule
import expo.modules.movixnative.MovixNativePackage

/**
 * Paquetes y módulos de Expo de la app, como los enlaza el autolinking.
 */
object ExpoModulesPackageList {
  fun getPackageList(): List<Package> = listOf(MovixNativePackage())

  fun getModulesList(): List<Class<out Module>> = listOf(MovixNativeModule::class.java)
}
