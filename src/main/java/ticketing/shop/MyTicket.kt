/*
 * Declares the common shape of a purchased ticket as a sealed serializable class, so each concrete
 * kind is a subclass supplying display text, a barcode, a validity window and order references.
 */
package ticketing.shop

import app.device.DateTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.TermsAndConditions

@Serializable
@SerialName("net.belteria.ticketing.data.shop.MyTicket")
public sealed class MyTicket {
    public abstract val title: String

    public abstract val subtitle: String

    public abstract val description: String

    public abstract var extras: Map<String, String>

    public abstract var barcode: String

    public abstract val url: String

    public abstract val validFrom: DateTime

    public abstract val validTo: DateTime

    public abstract val orderTicketDetailId: String

    public abstract val tariff: String

    /**
     * Only declared here; each subclass decides how the given terms are kept.
     */
    public abstract fun setItems(items: List<TermsAndConditions>)
}
