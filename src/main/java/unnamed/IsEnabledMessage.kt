/*
 * Holds an optional enabled flag and converts it to and from a one-element list, reading only
 * index 0.
 */
package unnamed

data class IsEnabledMessage (
  val enabled: Boolean? = null

)
{
  companion object {
    @Suppress("LocalVariableName")
    fun fromList(list: List<Any>): IsEnabledMessage {
      val enabled = list[0] as Boolean?
      return IsEnabledMessage(enabled)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      enabled
    )
  }
}
