// Stand-in for React Native's ReactApplication (a host program, not rebuilt here).
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost
}
