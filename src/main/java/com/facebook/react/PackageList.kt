package com.facebook.react

import android.app.Application
import expo.modules.ExpoModulesPackage

/**
 * Paquetes de React Native de la app, como los enlaza el autolinking: el de los módulos de Expo.
 */
class PackageList(
  application: Application,
) {
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(ExpoModulesPackage())
}
