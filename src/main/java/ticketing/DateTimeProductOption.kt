/*
 * Models one configurable date/time option of a product: a kind chosen from DateTimeOptionType,
 * the value the user picked (actualData), and optional fixed parts and date and time bounds. The
 * companion factories build each kind with the fields it needs. resolveDateTime turns the option
 * into the effective value, and isValid checks the picked value against only the bounds that apply
 * to that kind. setEarliestDate changes the lower bound and moves a stored value that falls before
 * it up to the new bound.
 */
package ticketing

import app.device.DateTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name keeps the serialized type tag independent of the Kotlin package, so renaming or
 * moving the class does not change the encoded form.
 */
@Serializable
@SerialName("net.belteria.ticketing.DateTimeProductOption")
data class DateTimeProductOption(
    override val optionKey: String = "DateTime",
    override val optionSubType: String = "",
    val type: DateTimeOptionType = DateTimeOptionType.DATE_TIME,
    override val isVisible: Boolean = true,
    override val isFixed: Boolean = false,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    override val initialData: DateTime? = null,
    private var fixedTime: DateTime? = null,
    private var fixedDate: DateTime? = null,
    private var earliestDate: DateTime? = null,
    private val latestDate: DateTime? = null,
    private val earliestTime: DateTime? = null,
    private val latestTime: DateTime? = null,
    override var actualData: DateTime? = null,
) : ProductOption {

  /**
   * The type decides what resolveDateTime returns and which bounds isValid checks.
   */
  @SerialName("net.belteria.ticketing.DateTimeProductOption.Type")
  enum class DateTimeOptionType {
    DATE_TIME,
    MONTH_YEAR,
    FIXED_TIME,
    FIXED_DATE,
    FIXED_DATE_TIME,
    FIXED_NOW,
    WEEK,
  }

  val actualDateTime: DateTime?
    get() = actualData

  fun getEarliestDate() = earliestDate

  fun getFixedDate() = fixedDate

  fun getFixedTime() = fixedTime

  /** The time a FIXED_TIME option is fixed to. */
  var fixedDateTime: DateTime?
    get() = fixedTime
    set(value) { fixedTime = value }

  val initialDataValue: DateTime?
    get() = initialData

  /**
   * Only FIXED_NOW and FIXED_DATE_TIME build a new value; every other type hands back the stored
   * actualData as is.
   */
  fun resolveDateTime(): DateTime? =
      when (type) {
        DateTimeOptionType.FIXED_NOW -> DateTime()
        // Takes year, month and day from fixedDate and hour and minute from fixedTime, so a
        // fixedDate on day 5 and a fixedTime of 14:30 give day 5 at 14:30; a null fixedDate or
        // fixedTime throws NullPointerException here.
        DateTimeOptionType.FIXED_DATE_TIME ->
            DateTime(
                fixedDate!!.year,
                fixedDate!!.month,
                fixedDate!!.day,
                fixedTime!!.hour,
                fixedTime!!.minute)
        // fixedTime and fixedDate are not merged in for these types, even for FIXED_TIME.
        DateTimeOptionType.DATE_TIME,
        DateTimeOptionType.MONTH_YEAR,
        DateTimeOptionType.FIXED_DATE,
        DateTimeOptionType.WEEK,
        DateTimeOptionType.FIXED_TIME -> actualData
      }

  /**
   * The check reads actualData, not resolveDateTime, so a FIXED_NOW option with no stored value is
   * invalid.
   */
  val isValid: Boolean get() {
    // Copying the mutable properties into locals lets the null checks smart-cast the values used
    // below.
    val actualDateTime = actualData
    if (actualDateTime == null) {
      return false
    }
    val earliestDate = earliestDate
    val latestDate = latestDate

    // A fixed time leaves only the date bounds to check, a fixed date only the time bounds.
    if (type in arrayOf(DateTimeOptionType.DATE_TIME, DateTimeOptionType.FIXED_TIME, DateTimeOptionType.FIXED_DATE_TIME) &&
        earliestDate != null &&
        earliestDate.date(null) > actualDateTime.date(null)) {
      return false
    }

    if (type in arrayOf(DateTimeOptionType.DATE_TIME, DateTimeOptionType.FIXED_TIME, DateTimeOptionType.FIXED_DATE_TIME) &&
        latestDate != null &&
        latestDate.date(null) < actualDateTime.date(null)) {
      return false
    }

    if (type in arrayOf(DateTimeOptionType.DATE_TIME, DateTimeOptionType.FIXED_DATE, DateTimeOptionType.FIXED_DATE_TIME) &&
        earliestTime != null &&
        earliestTime.time(null) > actualDateTime.time(null)) {
      return false
    }

    if (type in arrayOf(DateTimeOptionType.DATE_TIME, DateTimeOptionType.FIXED_DATE, DateTimeOptionType.FIXED_DATE_TIME) &&
        latestTime != null &&
        latestTime.time(null) < actualDateTime.time(null)) {
      return false
    }

    // Bounds are compared as "yyyyMM" strings, so only year and month count: with earliestDate in
    // 2023-11, a value in 2024-03 passes because "202403" > "202311". The ordering holds as long
    // as the strings have equal width.
    if (type == DateTimeOptionType.MONTH_YEAR) {
      val currentFormattedMonth = actualDateTime.format("yyyyMM")
      if (earliestDate != null && earliestDate.format("yyyyMM") > currentFormattedMonth) {
        return false
      }
      if (latestDate != null && latestDate.format("yyyyMM") < currentFormattedMonth) {
        return false
      }
    }
    // WEEK and FIXED_NOW have no bound checks, so any non-null value reaches this line.
    return true
  }

  fun setActualDateTime(value: DateTime?) {
    this.actualData = value
  }

  /**
   * The cast accepts null, but any other value that is not a DateTime throws ClassCastException.
   */
  override fun setActualData(value: Any?) {
    this.actualData = value as DateTime?
  }

  /**
   * Keeps a stored value from sitting below the new bound. If actualData is the 3rd and dt is the
   * 10th, actualData becomes the 10th. A null actualData stays null.
   */
  fun setEarliestDate(dt: DateTime) {
    earliestDate = dt
    if (actualData != null && (actualData!! < dt)) {
      actualData = dt
    }
  }

  fun setFixedDate(fixedDate: DateTime?) {
    this.fixedDate = fixedDate
  }

  fun setFixedTime(fixedTime: DateTime?) {
    this.fixedTime = fixedTime
  }

  companion object {
    /**
     * The only factory that sets time bounds; the option is free date-and-time entry.
     */
    fun createDateTimeOption(
        key: String = "DateTime",
        isVisible: Boolean = true,
        initialData: DateTime? = null,
        earliestDate: DateTime? = null,
        latestDate: DateTime? = null,
        earliestTime: DateTime? = null,
        latestTime: DateTime? = null,
        isEnabled: Boolean = true,
    ) =
        DateTimeProductOption(
            optionKey = key,
            type = DateTimeOptionType.DATE_TIME,
            isVisible = isVisible,
            initialData = initialData,
            earliestDate = earliestDate,
            latestDate = latestDate,
            earliestTime = earliestTime,
            latestTime = latestTime,
            isEnabled = isEnabled,
        )

    /**
     * Unlike the others, it sets isFixed and is disabled by default, and both fixed parts are
     * non-null so resolveDateTime can merge them.
     */
    fun createFixedDateTimeOption(
        key: String = "DateTime",
        fixedDate: DateTime,
        fixedTime: DateTime,
        earliestDate: DateTime? = null,
        latestDate: DateTime? = null,
        actualData: DateTime? = null,
        isVisible: Boolean = true,
        isEnabled: Boolean = false,
    ) =
        DateTimeProductOption(
            optionKey = key,
            type = DateTimeOptionType.FIXED_DATE_TIME,
            isFixed = true,
            isVisible = isVisible,
            fixedDate = fixedDate,
            fixedTime = fixedTime,
            earliestDate = earliestDate,
            latestDate = latestDate,
            isEnabled = isEnabled,
            actualData = actualData,
        )

    /**
     * No bounds or data are set, so isValid stays false until actualData is assigned.
     */
    fun createFixedNowOption(key: String = "DateTime", isVisible: Boolean = true) =
        DateTimeProductOption(
            optionKey = key,
            type = DateTimeOptionType.FIXED_NOW,
            isFixed = true,
            isVisible = isVisible,
        )

    /**
     * isFixed is left false even though the type is FIXED_TIME.
     */
    fun createFixedTimeOption(
        key: String = "DateTime",
        fixedTime: DateTime,
        isVisible: Boolean = true,
        initialData: DateTime? = null,
        earliestDate: DateTime? = null,
        latestDate: DateTime? = null,
        isEnabled: Boolean = true,
    ) =
        DateTimeProductOption(
            optionKey = key,
            type = DateTimeOptionType.FIXED_TIME,
            isVisible = isVisible,
            initialData = initialData,
            fixedTime = fixedTime,
            earliestDate = earliestDate,
            latestDate = latestDate,
            isEnabled = isEnabled,
        )

    /**
     * Only the month of earliestDate and latestDate matters here, per the checks in isValid.
     */
    fun createMonthYearOption(
        key: String = "DateTime",
        isVisible: Boolean = true,
        fixedTime: DateTime,
        initialData: DateTime? = null,
        earliestDate: DateTime? = null,
        latestDate: DateTime? = null,
        actualData: DateTime? = null,
        isEnabled: Boolean = true,
    ) =
        DateTimeProductOption(
            optionKey = key,
            type = DateTimeOptionType.MONTH_YEAR,
            isVisible = isVisible,
            initialData = initialData,
            fixedTime = fixedTime,
            earliestDate = earliestDate,
            latestDate = latestDate,
            isEnabled = isEnabled,
            actualData = actualData,
        )

    /**
     * earliestDate and latestDate are stored, but isValid checks no bounds for WEEK.
     */
    fun createWeekOption(
        key: String = "DateTime",
        isVisible: Boolean = true,
        fixedTime: DateTime,
        initialData: DateTime? = null,
        earliestDate: DateTime? = null,
        latestDate: DateTime? = null,
        actualData: DateTime? = null,
        isEnabled: Boolean = true,
    ) =
        DateTimeProductOption(
            optionKey = key,
            type = DateTimeOptionType.WEEK,
            isVisible = isVisible,
            initialData = initialData,
            fixedTime = fixedTime,
            earliestDate = earliestDate,
            latestDate = latestDate,
            isEnabled = isEnabled,
            actualData = actualData,
        )
  }
}
