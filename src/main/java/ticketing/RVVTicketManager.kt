package ticketing

import kotlin.math.ceil

import shop.provider.DefaultShopNetworkProvider
import ticketing.shop.ShoppingCartItem
import ticketing.error.TicketingError
import ticketing.error.ErrorCode
import ticketing.validator.RVVTariffValidator
import time.Timestamp

class RVVTicketManager(
  service: ShopBackendDir,
  efaBackend: EfaBackend?,
  personalizationBackend: PersonalizationBackend
): TicketManager(
  service, efaBackend, personalizationBackend,
  cart = ShoppingCart(), validators = listOf(RVVTariffValidator())
) {

  /**
   * Adds undeletable quota items so each quota group's required amount is covered by held quota
   * plus added items. Returns the request's error, or null once the cart is saved.
   */
  override suspend fun adjustShoppingCartItems(): TicketingError? {
    // Without a session no quota is requested, so every held count is zero.
    val cart = if (getSession() == null) null else DefaultShopNetworkProvider(backend = backend!!)
      .requestQuotaTicketInfo(getSession()!!.accountId)

    // A failed quota request returns before the cart is touched.
    cart?.second?.let { return it }

    // quota tickets the account already holds, per product id
    val quotaCounts = LinkedHashMap<String, Int>()
    // quota required by the cart, per joined group of product ids
    val requiredCounts = LinkedHashMap<String, Int>()

    cart?.first?.forEach { info ->
      val id = info.productId
      quotaCounts[id] = if (quotaCounts.containsKey(id)) quotaCounts[id]!! + info.count else info.count
    }

    //adjust cart
    getCart().items.filter { it.isUndeletable }.forEach { getCart().removeItem(it) }

    for (item in getCart().items) {
      if (item.product.quantity > 1) {
        // Sorting and de-duplicating makes the key independent of order, so ids 7, 3, 7 give
        // "3#7". Without quota ids, the product name is the key.
        val productIds = item.product.details?.quotaTicket?.quota?.includedProducts
          ?.plus(item.product.details?.quotaTicket?.quota?.additionalProducts ?: emptyList())
          ?.map { it.productId }
          ?.distinct()
          ?.sorted()
        val key = productIds?.joinToString("#") ?: item.product.name

        var count = item.product.details?.quotaTicket?.quota?.amount ?: 0
        if (requiredCounts.containsKey(key)) {
          count += requiredCounts[key]!!
        }
        requiredCounts[key] = count
      }
    }

    for ((key, requiredCount) in requiredCounts) {
      val product = getCart().items.map { it.product }
        .first { key.contains(it.details?.activeChildProduct?.id.toString()) }

      var available = 0
      product.details!!.quotaTicket!!.quota.includedProducts?.forEach {
        available += quotaCounts[it.productId] ?: 0
      }
      product.details!!.quotaTicket!!.quota.additionalProducts?.forEach {
        available += quotaCounts[it.productId] ?: 0
      }

      // With 10 required and 4 held, 6 are missing. With quantity 4, ceil(6 / 4) = 2 items are
      // added.
      val missing = requiredCount.toDouble() - available
      if (missing <= 0.0) continue

      val activeChildProduct = product.details?.activeChildProduct
        ?: return TicketingError(ErrorCode.InternalError.code, "ActiveChildProduct or QuotaTicket information missing")

      // add the missing quota as a separate, automatically managed cart item
      val quotaProduct = Product(
        productId = product.productId,
        tariffId = product.tariffId,
        childProductId = activeChildProduct.id,
        childProductName = activeChildProduct.name,
        prices = emptyList(),
        zones = emptyList(),
        discounts = emptyList(),
        extras = emptyList(),
        quotaTicket = activeChildProduct.quotaTicket,
        quantity = product.quantity,
        details = ProductDetails(
          quotaTicket = activeChildProduct.quotaTicket,
          description = product.description,
          name = product.name,
          price = activeChildProduct.price
        )
      )
      val itemCount = ceil(missing / product.quantity).toInt()
      getCart().addItem(
        ShoppingCartItem(id = Timestamp().millis + 1, count = itemCount, product = quotaProduct, isUndeletable = true)
      )
    }

    getCart().save()
    return null
  }

  override suspend fun adjustCartItems(item: ShoppingCartItem) {
    // Auto-added quota items never cause other items to be removed.
    if (item.isUndeletable) return

    if (item.product.quantity > 1) {
      val multiQuantityItems = getCart().items.filter { it.product.quantity > 1 }
      val hasOtherName = multiQuantityItems.any { it.product.quantity > 1 && it.product.name != item.product.name }
      // Only one multi-quantity product name stays in the cart. Another name clears every
      // multi-quantity item first.
      if (hasOtherName) {
        multiQuantityItems.forEach { getCart().removeItem(it) }
      }
    }

    super.adjustCartItems(item)
  }

  override suspend fun processOrderItems(list: List<ShoppingCartItem>) {
    if (list.any { it.isUndeletable }) return

    list.forEach { item ->
      if (item.product.quantity > 1) {
        val multiQuantityItems = getCart().items.filter { it.product.quantity > 1 }
        val hasOtherName = multiQuantityItems.any { it.product.quantity > 1 && it.product.name != item.product.name }
        if (hasOtherName) {
          multiQuantityItems.forEach { getCart().removeItem(it) }
        }
      }
    }

    super.processOrderItems(list)
  }
}
