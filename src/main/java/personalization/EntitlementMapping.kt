package personalization

import app.ticketing.api.EntitlementUploadData

/**
 * Copies key, name and tariff into the annotation's ticket data.
 */
internal fun EntitlementUploadData.TicketData.toEntitlementData(): AnnotationTicketData {
    return AnnotationTicketData(
        key = key,
        name = this.name,
        tariff = tariff
    )
}
