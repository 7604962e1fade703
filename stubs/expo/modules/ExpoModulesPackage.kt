// Stand-in for Expo's ExpoModulesPackage (a host program, not rebuilt here): the React package that
// gives the React host Expo's module runtime, holding the app's Expo modules.
package expo.modules

import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import expo.modules.kotlin.AppContext

class ExpoModulesPackage : ReactPackage {
  override fun createNativeModules(reactHost: ReactHost) =
    listOf(AppContext(reactHost, ExpoModulesPackageList.getModulesList()))
}
