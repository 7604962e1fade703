// Stand-in for React Native's DefaultNewArchitectureEntryPoint (a host program, not rebuilt here):
// the release level to load React Native with; the new architecture is always on.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  @JvmStatic var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE

  @JvmStatic val fabricEnabled: Boolean = true
}
