package com.rensara.widgets

import android.os.Parcel
import android.os.Parcelable

/**
 * A portfolio that a widget can be tied to, passed between the configuration screens.
 */
data class Portfolio(
    val id: String,
    val name: String
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(name)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Portfolio> {
            override fun createFromParcel(source: Parcel) = Portfolio(source.readString()!!, source.readString()!!)

            override fun newArray(size: Int) = arrayOfNulls<Portfolio>(size)
        }
    }
}
