/*
 * Converts a payment-info response into the shop's CustomerInfo by copying fields. toCart is the
 * entry point: it passes the address, the list of customer results and the agreement info to three
 * companion extensions. Each extension returns null when its source part is absent, so the
 * resulting CustomerInfo can hold null parts.
 */
package ticketing.shop

import app.payment3.PaymentInfoResponse

fun CustomerInfo.PaymentAgreementInfo.Companion.toDetails(
	info: PaymentInfoResponse.PaymentAgreementInfo?
): CustomerInfo.PaymentAgreementInfo? {
	if (info == null)
		return null
	// Arguments are positional, so their order must match the parameter order of
	// CustomerInfo.PaymentAgreementInfo.
	return CustomerInfo.PaymentAgreementInfo(
		info.payerEmail,
		info.confirmedOn,
		info.validUntil,
		info.creditLimit,
		info.creditUsed,
		info.creditPeriod,
		info.isActive
	)
}

/**
 * Private and used only by toCart below, where a null address yields a null address part.
 */
private fun CustomerInfo.Address.Companion.toInfo(
	address: PaymentInfoResponse.Address?
): CustomerInfo.Address? {
	if (address == null)
		return null
	return CustomerInfo.Address(
		address.firstName,
		address.lastName,
		address.gender,
		address.streetAddress,
		address.countryCode,
		address.postalCode,
		address.locality,
		address.email,
		address.dob
	)
}

// Maps the first active entry; null when there is none or it has no customer result
fun CustomerInfo.PaymentInfo.Companion.toVoucher(
	list: List<PaymentInfoResponse.PaymentInfo>?
): CustomerInfo.PaymentInfo? {
	// The first entry whose isActive is true wins. For example, [inactive, active A, active B]
	// maps A, and a null list or no active entry returns null.
	val info = list?.firstOrNull(PaymentInfoResponse.PaymentInfo::isActive) ?: return null
	if (info.customerResult == null)
		return null
	return CustomerInfo.PaymentInfo(
		info.paymentProvider,
		info.customerResult!!.status,
		info.customerResult!!.statusDate,
		info.customerResult!!.paymentMethod,
		info.customerResult!!.paymentMethodLabel
	)
}

fun CustomerInfo.Companion.toCart(response: PaymentInfoResponse) = CustomerInfo(
	CustomerInfo.Address.toInfo(response.address),
	CustomerInfo.PaymentInfo.toVoucher(response.allCustomerResults),
	CustomerInfo.PaymentAgreementInfo.toDetails(response.paymentAgreementInfo)
)
