// Stand-in for React Native's package and native module interfaces (a host program, not rebuilt
// here): a package hands the React host the native modules it creates.
package com.facebook.react

fun interface ReactPackage {
  fun createNativeModules(reactHost: ReactHost): List<NativeModule>
}

fun interface NativeModule {
  fun invalidate()
}
