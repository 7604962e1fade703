// Stand-in for React Native's ReleaseLevel (a host program, not rebuilt here).
package com.facebook.react.common

enum class ReleaseLevel {
  EXPERIMENTAL,
  CANARY,
  STABLE,
}
