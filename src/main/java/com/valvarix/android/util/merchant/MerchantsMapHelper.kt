/*
 * Replaces the items of a merchant cluster manager: it clears the manager, adds each merchant
 * whose latitude and longitude are both nonzero, then reclusters.
 */
package com.valvarix.android.util.merchant

import com.google.maps.android.clustering.ClusterManager
import com.valvarix.android.model.merchant.MerchantModel

object MerchantsMapHelper {
    fun filterMerchantMarkersCluster(
        clusterManager: ClusterManager<MerchantModel>, merchantModels: List<MerchantModel>
    ) {
        clusterManager.clearItems()
        for (merchantModel in merchantModels) {
            if (merchantModel.location?.locationLat != 0.0 && merchantModel.location?.locationLon != 0.0) {
                clusterManager.addItem(merchantModel)
            }
        }
        // Recomputes the clusters once after all additions, rather than once per item.
        clusterManager.cluster()
    }
}
