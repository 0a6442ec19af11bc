/*
 * Carries wizard drawing options through a Parcel, with the companion CREATOR as the factory
 * Android uses to rebuild instances.
 */
package com.jalvivex.core.presentation.ui.monthbyweek.wizard

import support.WizardDtoCreator

import android.os.Parcel
import android.os.Parcelable

import kotlin.jvm.JvmField

data class WizardDTO(
    val viewDirection: Int,
    val drawTimedEventsAsAllDay: Boolean,
    val eventTextSize: Int,
    val dateTextSize: Int,
    val timedEventTextColor: Int,
    val wordWrapOption: Int,
    val calendarPriorities: String?,
) : Parcelable {
    /**
     * Writes fields in declaration order, the boolean as 1 or 0 and the string possibly null; a
     * reader must consume them in this same order or every later value shifts.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(viewDirection)
        dest.writeInt(if (drawTimedEventsAsAllDay) 1 else 0)
        dest.writeInt(eventTextSize)
        dest.writeInt(dateTextSize)
        dest.writeInt(timedEventTextColor)
        dest.writeInt(wordWrapOption)
        dest.writeString(calendarPriorities)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WizardDTO> = WizardDtoCreator(1)
    }
}
