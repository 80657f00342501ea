/*
 * Turns Unix timestamps in seconds, passed as Double, into display strings. Fixed patterns go
 * through getDate using the device's default locale, and the ByLocale functions choose a Chinese
 * or English pattern from that same locale. The pretty-time functions measure how long ago the
 * timestamp was and return a relative phrase in minutes, hours or days, or the full yyyy-MM-dd
 * HH:mm:ss form once a week or more has passed. One variant reads its words from Android
 * resources, and the other uses fixed English text.
 */
package com.valvarix.android.util.time

import android.content.res.Resources
import com.valvarix.android.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

object DateUtils {

	/**
	 * Patterns for SimpleDateFormat, in which MMM and EEEE render month and weekday names in the
	 * formatter's locale; the _CN patterns add a literal character after the day number.
	 */
	const val DATE_FORMAT_EEEEddMMyyyy_EN = "MMM dd EEEE"
	const val DATE_FORMAT_EEEEddMMyyyy_CN = "MMMd号 EEEE"
	const val DATE_FORMAT_ddMon_CN = "MMMd号"
	const val DATE_FORMAT_EEEEddMMyyyy = "EEEE dd/MM/yyyy"
	const val DATE_FORMAT_ddMon_EN = "MMM dd"
	const val DATE_FORMAT_yyyyMMddHHmmss = "yyyy-MM-dd HH:mm:ss"
	const val DATE_FORMAT_ddMon = "d MMM"

	/**
	 * Treats timeStamp as seconds, and toLong drops the fraction before scaling to milliseconds,
	 * so 1.9 and 1.0 give the same instant. Any exception, such as one from an invalid pattern,
	 * yields an empty string.
	 */
	fun getDate(timeStamp: Double, format: String): String {
		try {
			// A new formatter is built on each call because SimpleDateFormat keeps mutable state
			// and is not thread-safe.
			val sdf = SimpleDateFormat(format, Locale.getDefault())
			val netDate = Date((timeStamp.toLong() * 1000))
			return sdf.format(netDate)
		} catch (ex: Exception) {
			return ""
		}

	}

	/**
	 * Returns the Unix time in seconds of the moment 90 days before now; for example, a now of
	 * 10,000,000 s gives 10,000,000 - 7,776,000 = 2,224,000.
	 */
	fun get90DaysTs(): Long {
		val nowTs = System.currentTimeMillis() / 1000
		val day90Ts = TimeUnit.DAYS.toSeconds(90)
		return nowTs - day90Ts
	}

	fun getDateDDMonByLocale(timeStamp: Double): String {
		// Matches only when the default locale equals Locale.CHINESE exactly, meaning language zh
		// with no country or variant; any other default locale gets the English pattern.
		return if (Locale.getDefault() == Locale.CHINESE) getDateDDMonCN(timeStamp)
		else getDateDDMonEN(timeStamp)
	}

	private fun getDateDDMonCN(timeStamp: Double): String {
		return getDate(timeStamp, DATE_FORMAT_ddMon_CN)
	}

	private fun getDateDDMonEN(timeStamp: Double): String {
		return getDate(timeStamp, DATE_FORMAT_ddMon_EN)
	}

	fun getDateEEEEddMMyyyyByLocale(timeStamp: Double): String {
		return if (Locale.getDefault() == Locale.CHINESE) getDateEEEEddMMyyyyCN(timeStamp)
		else getDateEEEEddMMyyyyEN(timeStamp)
	}

	private fun getDateEEEEddMMyyyyCN(timeStamp: Double): String {
		return getDate(timeStamp, DATE_FORMAT_EEEEddMMyyyy_CN)
	}

	private fun getDateEEEEddMMyyyyEN(timeStamp: Double): String {
		return getDate(timeStamp, DATE_FORMAT_EEEEddMMyyyy_EN)
	}

	fun getDateDDMon(timeStamp: Double): String {
		return getDate(timeStamp, DATE_FORMAT_ddMon)
	}

	fun getDateYYYYMMDDHHMMSS(timeStamp: Double): String {
		return getDate(timeStamp, DATE_FORMAT_yyyyMMddHHmmss)
	}

	fun getDateEEEEddMMyyyy(timeStamp: Double): String {
		return getDate(timeStamp, DATE_FORMAT_EEEEddMMyyyy)
	}

	fun getPrettyTimeStampString(timestamp: Double, resources: Resources): String {
		return getPrettyTimeStampStringNew(timestamp, resources)
	}

	private fun getPrettyTimeStampStringOld(timestamp: Double, resources: Resources): String {
		val currentCalendar = Calendar.getInstance()
		val otherCalendar = Calendar.getInstance()
		otherCalendar.time = Date((timestamp.toLong()) * 1000)
		val difYear = currentCalendar[Calendar.YEAR] - otherCalendar[Calendar.YEAR]
		val difMonth = currentCalendar[Calendar.MONTH] - otherCalendar[Calendar.MONTH]
		val difWeek = currentCalendar[Calendar.WEEK_OF_YEAR] - otherCalendar[Calendar.WEEK_OF_YEAR]
		val difDay = currentCalendar[Calendar.DAY_OF_MONTH] - otherCalendar[Calendar.DAY_OF_MONTH]
		val difHour = currentCalendar[Calendar.HOUR_OF_DAY] - otherCalendar[Calendar.HOUR_OF_DAY]
		val difMin = currentCalendar[Calendar.MINUTE] - otherCalendar[Calendar.MINUTE]
		return if (difYear >= 1) {
			standardTimestamp(timestamp)
		} else if (difMonth >= 1) {
			standardTimestamp(timestamp)
		} else if (difWeek >= 1) {
			standardTimestamp(timestamp)
		} else if (difDay >= 1) {
			val timeSpan = resources.getQuantityString(R.plurals.date_day, difDay)
			stringFromComponentValue(difDay, timeSpan, resources)
		} else if (difHour >= 1) {
			val timeSpan = resources.getQuantityString(R.plurals.date_hour, difHour)
			stringFromComponentValue(difHour, timeSpan, resources)
		} else if (difMin >= 1) {
			val timeSpan = resources.getQuantityString(R.plurals.date_min, difMin)
			stringFromComponentValue(difMin, timeSpan, resources)
		} else {
			resources.getString(R.string.just_now)
		}
	}

	/**
	 * Derives each unit from one millisecond difference by truncating division, so 90 minutes ago
	 * gives 90 minutes, 1 hour and 0 days and reads as 1 hour ago. Months and years are
	 * approximated as 30 and 365 days.
	 */
	private fun getPrettyTimeStampStringNew(timestamp: Double, resources: Resources): String {
		val currentCalendar = Calendar.getInstance()
		val otherCalendar = Calendar.getInstance()
		otherCalendar.time = Date((timestamp.toLong()) * 1000)
		// This is positive when the timestamp is in the past, while a future timestamp makes every
		// unit zero or negative.
		val diff = currentCalendar.timeInMillis - otherCalendar.timeInMillis
		val difMinutes = (TimeUnit.MILLISECONDS.toMinutes(diff)).toInt()
		val difHours = (TimeUnit.MILLISECONDS.toHours(diff)).toInt()
		val difDays = (TimeUnit.MILLISECONDS.toDays(diff)).toInt()
		val difWeeks = (TimeUnit.MILLISECONDS.toDays(diff) / 7).toInt()
		val difMonths = (TimeUnit.MILLISECONDS.toDays(diff) / 30).toInt()
		val difYears = (TimeUnit.MILLISECONDS.toDays(diff) / 365).toInt()
		// Any gap of 7 days or more already makes difWeeks at least 1, so the first three branches
		// all return the full date and time.
		return if (difYears >= 1) {
			standardTimestamp(timestamp)
		} else if (difMonths >= 1) {
			standardTimestamp(timestamp)
		} else if (difWeeks >= 1) {
			standardTimestamp(timestamp)
		} else if (difDays >= 1) {
			// getQuantityString picks the plural form of the unit word that matches the count,
			// such as one day versus several days.
			val timeSpan = resources.getQuantityString(R.plurals.date_day, difDays)
			stringFromComponentValue(difDays, timeSpan, resources)
		} else if (difHours >= 1) {
			val timeSpan = resources.getQuantityString(R.plurals.date_hour, difHours)
			stringFromComponentValue(difHours, timeSpan, resources)
		} else if (difMinutes >= 1) {
			val timeSpan = resources.getQuantityString(R.plurals.date_min, difMinutes)
			stringFromComponentValue(difMinutes, timeSpan, resources)
		} else {
			// Reached for gaps under one minute, including timestamps in the future.
			resources.getString(R.string.just_now)
		}
	}

	fun getPrettyTimeStampStringWithoutResources(timestamp: Double): String {
		return getPrettyTimeStampStringWithoutResourcesNew(timestamp)
	}

	private fun getPrettyTimeStampStringWithoutResourcesOld(timestamp: Double): String {
		val currentCalendar = Calendar.getInstance()
		val otherCalendar = Calendar.getInstance()
		otherCalendar.time = Date((timestamp.toLong()) * 1000)
		val difYear = currentCalendar[Calendar.YEAR] - otherCalendar[Calendar.YEAR]
		val difMonth = currentCalendar[Calendar.MONTH] - otherCalendar[Calendar.MONTH]
		val difWeek = currentCalendar[Calendar.WEEK_OF_YEAR] - otherCalendar[Calendar.WEEK_OF_YEAR]
		val difDay = currentCalendar[Calendar.DAY_OF_MONTH] - otherCalendar[Calendar.DAY_OF_MONTH]
		val difHour = currentCalendar[Calendar.HOUR_OF_DAY] - otherCalendar[Calendar.HOUR_OF_DAY]
		val difMin = currentCalendar[Calendar.MINUTE] - otherCalendar[Calendar.MINUTE]
		return when {
			difYear >= 1 -> standardTimestamp(timestamp)
			difMonth >= 1 -> standardTimestamp(timestamp)
			difWeek >= 1 -> standardTimestamp(timestamp)
			difDay >= 1 -> stringFromComponentValueWithoutResource(difDay, "day")
			difHour >= 1 -> stringFromComponentValueWithoutResource(difHour, "hour")
			difMin >= 1 -> stringFromComponentValueWithoutResource(difMin, "min")
			else -> "now"
		}
	}

	/**
	 * Uses the same thresholds as the resource version, but the unit words are fixed English and
	 * never pluralised, so 3 days back yields 3 day ago.
	 */
	private fun getPrettyTimeStampStringWithoutResourcesNew(timestamp: Double): String {
		val currentCalendar = Calendar.getInstance()
		val otherCalendar = Calendar.getInstance()
		otherCalendar.time = Date((timestamp.toLong()) * 1000)
		val diff = currentCalendar.timeInMillis - otherCalendar.timeInMillis
		val difMinutes = (TimeUnit.MILLISECONDS.toMinutes(diff)).toInt()
		val difHours = (TimeUnit.MILLISECONDS.toHours(diff)).toInt()
		val difDays = (TimeUnit.MILLISECONDS.toDays(diff)).toInt()
		val difWeeks = (TimeUnit.MILLISECONDS.toDays(diff) / 7).toInt()
		val difMonths = (TimeUnit.MILLISECONDS.toDays(diff) / 30).toInt()
		val difYears = (TimeUnit.MILLISECONDS.toDays(diff) / 365).toInt()
		return when {
			difYears >= 1 -> standardTimestamp(timestamp)
			difMonths >= 1 -> standardTimestamp(timestamp)
			difWeeks >= 1 -> standardTimestamp(timestamp)
			difDays >= 1 -> stringFromComponentValueWithoutResource(difDays, "day")
			difHours >= 1 -> stringFromComponentValueWithoutResource(difHours, "hour")
			difMinutes >= 1 -> stringFromComponentValueWithoutResource(difMinutes, "min")
			else -> "now"
		}
	}

	private fun standardTimestamp(timestamp: Double): String {
		return getDateYYYYMMDDHHMMSS(timestamp)
	}

	/**
	 * Joins the count, a space and the unit word, then appends the ago string with no space in
	 * between, so any separator has to come from that resource.
	 */
	private fun stringFromComponentValue(componentValue: Int, timespan: String, resources: Resources): String {
		return componentValue.toString() + " " + timespan + resources.getString(R.string.ago)
	}

	private fun stringFromComponentValueWithoutResource(componentValue: Int, timespan: String): String {
		return "$componentValue $timespan ago"
	}

	// Formats a duration in milliseconds as hours:minutes
	fun stringFromTs(ts: Long) : String {
		// Hours are not wrapped at 24, while minutes are taken modulo 60: 5,400,000 ms gives 01:30
		// and 90,000,000 ms gives 25:00.
		return String.format(Locale.getDefault(), "%02d:%02d",
			TimeUnit.MILLISECONDS.toHours(ts),
			TimeUnit.MILLISECONDS.toMinutes(ts) % 60
		)
	}
}
