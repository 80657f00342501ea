/*
 * Holds integer codes for field validation results and two maximum-length limits.
 */
package com.valvarix.android.constant

object EditTextValidationStatus {
    val DEFAULT_0 = 0
    val WITHIN_RANGE = 1
    val OVER_RANGE = -1
    val INVALID_EMAIL = 2

    val MAX_ADDRESS = 200
    val MAX_POST_NUMBER = 6
}
