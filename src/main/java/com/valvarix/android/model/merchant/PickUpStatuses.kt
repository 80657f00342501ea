/*
 * Two pickup states, active and inactive, with no data attached.
 */
package com.valvarix.android.model.merchant

enum class PickUpStatuses {
    STATUS_ACTIVE,
    STATUS_INACTIVE
}
