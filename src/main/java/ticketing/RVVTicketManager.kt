/*
 * Keeps quota charging tickets in step with the cart, and clears multi-unit items whenever one
 * with a different name meets the incoming item. adjustShoppingCartItems first drops the
 * artificial items. It then totals the quota the account holds and the quota that multi-unit items
 * need for each charging ticket, adds artificial items for any shortfall and saves the cart.
 * adjustCartItems and processOrderItems run the name check and then pass control to the base
 * class.
 */
package ticketing

import kotlin.math.ceil

import app.device.DateTime
import http.EfaBackend
import http.PersonalizationBackend
import http.ShopBackend
import shop.provider.DefaultShopNetworkProvider
import ticketing.shop.ShoppingCart
import ticketing.shop.ShoppingCartItem
import ticketing.error.TicketingError
import ticketing.error.ErrorCode
import ticketing.validator.RVVTariffValidator

/** The units a multi-unit product holds. */
private val Product.quantity: Int get() = totalCredit

/** An item the manager added and the user can't remove. */
private val ShoppingCartItem.isUndeletable: Boolean get() = isArtificial

class RVVTicketManager(
  service: ShopBackend,
  efaBackend: EfaBackend?,
  personalizationBackend: PersonalizationBackend
): TicketManager(
  service, efaBackend, personalizationBackend,
  cart = ShoppingCart.load(), validators = listOf(RVVTariffValidator())
) {

  override suspend fun adjustShoppingCartItems(): TicketingError? {
    // Without a session no quota is fetched, so every required quota counts as missing.
    val cart = if (getSession() == null) null else DefaultShopNetworkProvider(backend = backend!!)
      .requestQuotaTicketInfo(getSession()!!.accessToken)

    // A fetch error is returned before the cart is touched.
    cart?.second?.let { return it }

    // quota tickets the account already holds, per product id
    val quotaCounts = LinkedHashMap<String, Int>()
    // quota required by the cart, per joined group of product ids
    val requiredCounts = LinkedHashMap<String, Int>()

    cart?.first?.forEach { info ->
      val id = info.basicTicketId
      // Credits add up per ticket id, so entries of 3 and 2 for one id give 5.
      quotaCounts[id] = if (quotaCounts.containsKey(id)) quotaCounts[id]!! + info.quotaCredit else info.quotaCredit
    }

    //adjust cart
    getCart().items.filter { it.isUndeletable }.forEach { getCart().removeItem(it) }

    for (item in getCart().items) {
      if (item.product.quantity > 1) {
        // The quota is charged through the charging ticket of the active child; without one, the
        // product name is the key.
        val quota = item.product.activeChildProduct?.quotaPurchaseInfo
        val key = quota?.chargingTicketId ?: item.product.name

        // Example: a required quota of 2 per unit and an item quantity of 3 give 6, which is added
        // to what other items with the same key already need.
        var count = (quota?.requiredQuota ?: 0) * item.quantity
        if (requiredCounts.containsKey(key)) {
          count += requiredCounts[key]!!
        }
        requiredCounts[key] = count
      }
    }

    var addedCount = 0
    for ((key, requiredCount) in requiredCounts) {
      val product = getCart().items.map { it.product }
        .first { (it.activeChildProduct?.quotaPurchaseInfo?.chargingTicketId ?: it.name) == key }

      // Quota the account holds under the same key is subtracted, and a key the account doesn't
      // hold counts as 0.
      val available = quotaCounts[key] ?: 0

      val missing = requiredCount.toDouble() - available
      if (missing <= 0.0) continue

      val activeChildProduct = product.activeChildProduct
        ?: return TicketingError(ErrorCode.InternalError.code, "ActiveChildProduct or QuotaTicket information missing")

      val quota = activeChildProduct.quotaPurchaseInfo
        ?: return TicketingError(ErrorCode.InternalError.code, "ActiveChildProduct or QuotaTicket information missing")

      // add the missing quota as a separate, automatically managed cart item: the charging ticket
      val quotaProduct = product.copy(
        name = quota.chargingTicketName,
        mainTicketDetail = quota.chargingTicketDetails,
        activeChildProduct = activeChildProduct.copy(
          efaId = quota.chargingTicketId,
          name = quota.chargingTicketName,
          price = quota.pricePerCharge,
          ticketDetail = quota.chargingTicketDetails
        )
      )
      // The count is rounded up to whole items, so 5 missing with 4 units per product gives 2
      // items.
      val itemCount = ceil(missing / product.quantity).toInt()
      // The running counter keeps ids apart for items added within the same millisecond.
      getCart().addItem(
        ShoppingCartItem(id = System.currentTimeMillis() + 1.0 + addedCount++, quantity = itemCount, product = quotaProduct, isArtificial = true)
      )
    }

    // The error returns above skip this save.
    getCart().save()
    return null
  }

  override suspend fun adjustCartItems(item: ShoppingCartItem) {
    // Artificial items skip both the name check and the base handling.
    if (item.isUndeletable) return

    if (item.product.quantity > 1) {
      val multiQuantityItems = getCart().items.filter { it.product.quantity > 1 }
      val hasOtherName = multiQuantityItems.any { it.product.quantity > 1 && it.product.name != item.product.name }
      if (hasOtherName) {
        multiQuantityItems.forEach { getCart().removeItem(it) }
      }
    }

    super.adjustCartItems(item)
  }

  override suspend fun processOrderItems(list: List<ShoppingCartItem>) {
    // A single artificial item in the list skips the whole list, base processing included.
    if (list.any { it.isUndeletable }) return

    list.forEach { item ->
      if (item.product.quantity > 1) {
        // Each item is checked against the cart as earlier removals in this loop have left it.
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
