// Stand-in for Expo's module definition DSL (a host program, not rebuilt here): a module's name, its
// events, its lifecycle blocks and its functions, each taking JS-style arguments in order.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

class ModuleDefinitionData(
  val name: String,
  val events: Set<String>,
  val onCreate: () -> Unit,
  val onDestroy: () -> Unit,
  val functions: Map<String, (List<Any?>) -> Any?>,
)

class ModuleDefinitionBuilder {
  private var name = ""
  private val events = mutableSetOf<String>()
  private var onCreate: () -> Unit = {}
  private var onDestroy: () -> Unit = {}

  @PublishedApi internal val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  /**
   * Arguments past the ones a body takes are ignored in this stub, and too few fail on the list
   * index, unlike Expo, which checks the argument count and rejects the call.
   */
  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  inline fun <reified R, reified P0> Function(name: String, crossinline body: (P0) -> R) {
    functions[name] = { args -> body(args[0] as P0) }
  }

  inline fun <reified R, reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> R) {
    functions[name] = { args -> body(args[0] as P0, args[1] as P1) }
  }

  fun AsyncFunction(name: String, body: (Promise) -> Unit) {
    functions[name] = { args -> body(args[0] as Promise) }
  }

  inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0, Promise) -> Unit) {
    functions[name] = { args -> body(args[0] as P0, args[1] as Promise) }
  }

  fun build() = ModuleDefinitionData(name, events, onCreate, onDestroy, functions)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
