package com.ixvavan.cameraprivacycontrol.tools

import org.threeten.bp.Instant
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter

class Tools {
    companion object {

        /**
         * Current instant. Independent on zone/time offset.
         */
        fun now(): Instant = Instant.now()

        /**
         * Current date and time for the device's default time zone.
         */
        fun hereAndNow(): ZonedDateTime = ZonedDateTime.ofInstant(now(), ZoneId.systemDefault())

        fun getCurrentDateTimeAsString(): String {
            val formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
            return formatter.format(hereAndNow())
        }
    }
}
