/*
 * Checks three server-side rules of DefaultPersonalizationNetworkProvider against a Backend
 * started for each test. The rules are: expired saved products are deleted when the list is
 * requested, entitlement documents come back only when asked for, and an upload containing an
 * undecodable image posts nothing. Each test calls the provider directly, then reads backend.log
 * to see which HTTP requests actually went out.
 */
package shop.provider

import app.device.DateTime
import app.ticket.CacheRegistry
import app.ticketing.api.EntitlementUploadData
import app.ticketing.data.personalization.TicketEntitlementFileType
import backend.Backend
import http.PersonalizationBackend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import personalization.PersonalizationTicket
import ticketing.http.PersonalizationModule
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class PersonalizationRulesTest {
    private val backend = Backend()
    private val base = backend.baseUrl + "/personalization"
    private val provider = DefaultPersonalizationNetworkProvider(PersonalizationBackend("p", base))

    /**
     * CacheRegistry.cache is shared across the process, so clearing it at construction keeps
     * responses cached by an earlier test from answering this one.
     */
    init { CacheRegistry.cache.clear() }

    @After
    fun close() = backend.close()

    private fun image(bytes: ByteArray) = EntitlementUploadData.Image(Base64.getEncoder().encodeToString(bytes), TicketEntitlementFileType.Jpeg)

    @Test
    fun expiredSavedProductsAreDeletedOnTheServer() = runBlocking {
        // The local helper is not a suspend function, so it opens its own runBlocking to call
        // saveExternalProduct, and getOrThrow fails the test if the save failed.
        fun saved(name: String, validUntil: DateTime) = runBlocking {
            PersonalizationModule.saveExternalProduct(PersonalizationTicket(userId = 7, name = name, usage = 2, validUntil = validUntil), base, "tok").getOrThrow()
        }
        // The first product's validUntil lies in the past and the second's lies one day (86 400 s)
        // after now, so only the second may survive the list request.
        val expired = saved("old", DateTime(2020, 1, 1, 0, 0))
        saved("current", DateTime(DateTime().epochSeconds + 86_400.0))
        // The reply is a pair of list and error: the list must hold only the unexpired product,
        // and the log must show a DELETE for the expired one's id.
        val (list, error) = provider.requestSavedExternalProducts("tok")
        assertNull(error)
        assertEquals(listOf("current"), list!!.map { it.name })
        assertTrue(backend.log.contains("DELETE /personalization/OData/Ticket(${expired.id})"))
        // Clearing the cache forces the next read to reach the server, which shows the deletion
        // happened there and not only in the filtered reply.
        CacheRegistry.cache.clear()
        assertEquals(listOf("current"), PersonalizationModule.requestSavedExternalProducts(base, "tok").getOrThrow().items.map { it.name })
    }

    @Test
    fun entitlementDocumentsOnlyWithTheDocumentOption() = runBlocking {
        // Any bytes serve here, since only their Base64 text is compared after the round trip.
        val jpeg = byteArrayOf(-1, -40, -1, 0, 1, 2)
        val ids = provider.uploadPermitImage(EntitlementUploadData(listOf(image(jpeg)), annotationValue = "Schüler"), "tok").first!!
        // With the second argument false the entitlement's documents are empty; with true and the
        // uploaded id as the fourth argument, they hold the uploaded image and documentText holds
        // the annotation.
        val plain = provider.requestTicketEntitlements("tok", false, null, null, false).first!!.single()
        val withDocument = provider.requestTicketEntitlements("tok", true, null, "${ids.single()}", false).first!!.single()
        assertEquals(emptyList<String>(), plain.documents)
        assertEquals(listOf(Base64.getEncoder().encodeToString(jpeg)), withDocument.documents)
        assertEquals("Schüler", withDocument.documentText)
    }

    @Test
    fun uploadDecodesEveryImageAndStopsAtUndecodableOne() = runBlocking {
        // Two valid images in one upload yield a single id, and the stored entitlement lists both
        // images in upload order.
        val (ids, error) = provider.uploadPermitImage(EntitlementUploadData(listOf(image(byteArrayOf(1, 2)), image(byteArrayOf(3)))), "tok")
        assertNull(error)
        val stored = provider.requestTicketEntitlements("tok", true, null, "${ids!!.single()}", true).first!!.single()
        assertEquals(listOf(byteArrayOf(1, 2), byteArrayOf(3)).map { Base64.getEncoder().encodeToString(it) }, stored.documents)

        // The second image's data has characters outside the Base64 alphabet, so the result is an
        // empty id list plus an error. The log still holds only the POST from the earlier upload,
        // so the failed upload sent nothing.
        val bad = provider.uploadPermitImage(EntitlementUploadData(listOf(image(byteArrayOf(4)), EntitlementUploadData.Image("not base64!", TicketEntitlementFileType.Jpeg))), "tok")
        assertEquals(emptyList<Long>(), bad.first)
        assertNotNull(bad.second)
        assertEquals(1, backend.log.count { it == "POST /personalization/TicketEntitlement" })
    }
}
