package shop.provider

import app.logging.LoggerFactory
import kotlinx.serialization.Serializable

@Serializable
abstract class ShopNetworkProvider {
    /**
     * One logger tag shared by all subclasses.
     */
    protected val logger = LoggerFactory.getLogger("ShopNetworkProvider")
}
