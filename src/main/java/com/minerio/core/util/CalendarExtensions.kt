package com.minerio.core.util

import java.util.Calendar

/**
 * A calendar set to the current time, in the default time zone and locale.
 */
fun calendarNow(): Calendar = Calendar.getInstance()
