/*
 * Holds one merchant record mapped from Firestore. Unknown document fields are ignored, and id is
 * excluded from mapping, so withId sets it afterwards. The same object is also a map clustering
 * item: its position comes from location, and its title and snippet stay empty.
 */
package com.valvarix.android.model.merchant

import com.google.android.gms.maps.model.LatLng
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.maps.android.clustering.ClusterItem
import com.valvarix.android.model.post.Location
import com.valvarix.android.model.post.Media

@IgnoreExtraProperties
data class MerchantModel(
    @field:Exclude var id: String? = null,

    var coverImageUrl: String? = null,
    var info: String? = null,
    var name: String? = null,
    var phoneNumber: String? = null,
    var swishNumber: String? = null,
    var icon: String? = null,
    var location: Location? = null,

    var medias: List<Media>? = null,

    var sectionId: String? = null,
    var shipping: Shipping? = null,
    var currency: String? = null,

    var owners: Map<String, Boolean>? = null
) : ClusterItem {
    var index: Int = 0
    /**
     * Kept as a public field with no getter, so its mapped name stays isActive.
     */
    @JvmField
    var isActive: Boolean = false
    var order: Int = 0
    var rating: Double = 0.0
    var totalRatings: Int = 0
    var allowOrderNotes: Boolean = false
    var viewCount: Int = 0
    var hasShoppingButton: Boolean = false
    var shouldUseSwishMerchant: Boolean = false

    /**
     * Mutates this instance rather than copying it, then returns it so the call can be chained.
     */
    fun withId(id: String): MerchantModel {
        this.id = id
        return this
    }

    override fun getSnippet(): String {
        return ""
    }

    override fun getTitle(): String {
        return ""
    }

    override fun getPosition(): LatLng {
        // A null location or a null coordinate falls back to 0.0 on that axis, so a merchant with
        // no location sits at LatLng(0.0, 0.0).
        return LatLng(location?.locationLat ?: 0.0, location?.locationLon ?: 0.0)
    }

    fun hasActiveDiscount(): Boolean {
        return false
    }

    fun hasActiveShipping(): Boolean {
        // A null shipping counts as inactive.
        return shipping?.isEnabled ?: false
    }

    fun hasSwishMerchant(): Boolean {
        return shouldUseSwishMerchant
    }

    // First owner whose flag is set
    fun findOwnerId(): String? {
        // Owners are checked in the map's iteration order, so {a=false, b=true} yields b. A null
        // map, or one with no true flag, yields null.
        return owners?.filter { it.value }?.keys?.firstOrNull()
    }
}
