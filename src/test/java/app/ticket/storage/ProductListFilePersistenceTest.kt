package app.ticket.storage

import app.device.Environment
import app.ticket.ContextHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProductListFilePersistenceTest {

    @Test
    fun theLatestSavedListIsWhatTheNextStartReads() {
        ContextHolder.context = Environment(RuntimeEnvironment.getApplication())
        ProductListFilePersistence(isDigitalVoucher = false).apply {
            updateProductList(emptyList())
            updateProductList(emptyList())
        }
        assertEquals(emptyList<Any>(), ProductListFilePersistence(isDigitalVoucher = false).getProductList())
    }
}
