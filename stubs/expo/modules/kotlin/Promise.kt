// Stand-in for Expo's Promise (a host program, not rebuilt here): what an async function settles.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
