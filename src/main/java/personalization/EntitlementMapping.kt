package personalization

import app.ticketing.api.EntitlementUploadData

/**
 * Maps key to id and tariff to typeId, with name copied as is.
 */
internal fun EntitlementUploadData.TicketData.toEntitlementData(): AnnotationTicketData {
    return AnnotationTicketData(
        id = key,
        name = this.name,
        typeId = tariff
    )
}
