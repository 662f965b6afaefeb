/*
 * Holds an optional enable flag and converts it to and from a one-element list, reading only index
 * 0.
 */
package unnamed

data class ToggleMessage (
  val enable: Boolean? = null

)
{
  companion object {
    @Suppress("LocalVariableName")
    fun fromList(list: List<Any>): ToggleMessage {
      val enable = list[0] as Boolean?
      return ToggleMessage(enable)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      enable
    )
  }
}
