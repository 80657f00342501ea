/*
 * Maps banner type strings to constants, and toString gives back the raw string.
 */
package com.valvarix.android.model.post

enum class BannerType(val value: String) {

    URL("url"),
    POST("post");

    override fun toString(): String = value

    fun equals(another: BannerType): Boolean = value == another.value

    companion object {
        /**
         * Any string that matches no constant falls back to URL instead of failing.
         */
        fun fromValue(findValue: String): BannerType = values().find { it.value == findValue } ?: URL
    }
}
