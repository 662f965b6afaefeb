/*
 * Saves product lists through one ProductListFilePersistence and reads them back through a second
 * instance with the same voucher flag, as the next app start would. ContextHolder gets its context
 * before either persistence object is built.
 */
package app.ticket.storage

import app.device.Environment
import app.ticket.ContextHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ticketing.DateTimeProductOption
import ticketing.Product

@RunWith(RobolectricTestRunner::class)
class ProductListFilePersistenceTest {

    @Test
    fun theLatestSavedListIsWhatTheNextStartReads() {
        ContextHolder.context = Environment(RuntimeEnvironment.getApplication())
        // a product with a date option, whose own "type" the list's file keeps
        val product = Product(efaId = "EZ", configurableOptions = emptyList(), customRequiredOptions = listOf(DateTimeProductOption()),
            customOptionalOptions = emptyList(), childProducts = emptyList())
        ProductListFilePersistence(isDigitalVoucher = false).apply {
            updateProductList(emptyList())
            // The second save is the one the fresh reader must see.
            updateProductList(listOf(product))
        }
        // Equality covers the product's date option, so the option and its own type must survive
        // the file round trip.
        assertEquals(listOf(product), ProductListFilePersistence(isDigitalVoucher = false).getProductList())
    }
}
