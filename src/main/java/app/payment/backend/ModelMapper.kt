package app.payment.backend

import app.payment.ConfirmProviderRequest
import app.payment.ConfirmProviderResponse
import app.payment.DeletePaymethodIdRequest
import app.payment.DeletePaymethodIdResponse
import app.payment.FavourPaymentMethodRequest
import app.payment.FavourPaymentMethodResponse
import app.payment.PaymentInfoResponse
import app.payment.PaymentProviderResponse
import app.payment.ReactivateProviderRequest
import app.payment.ReactivateProviderResponse
import app.payment.TokenizeResponse
import app.payment.UpdateProviderRequest
import payment.PaymentException
import payment.data.AddressData
import app.device.OperatingSystem
import app.device.toPlatform
import payment.data.AllCustomerResult as AllCustomerResultData
import payment.data.CreditDetail as CreditDetailData
import payment.data.CustomerResult as CustomerResultData
import payment.data.PayMethod as PayMethodData
import payment.data.PaymentAgreementInfo as PaymentAgreementInfoData
import payment.data.PaymentMethod as PaymentMethodData
import payment.data.Status
import payment.failure
import payment.http.Address
import payment.http.AllCustomerResult
import payment.http.ConfirmPayload
import payment.http.ConfirmResponse
import payment.http.CreditDetail
import payment.http.CustomerPaymentInfoResponse
import payment.http.CustomerResult
import payment.http.CustomerTokenizeResponse
import payment.http.CustomerUpdatePayload
import payment.http.CustomerUpdateResponse
import payment.http.DeletePaymethodIdPayload
import payment.http.FavourPaymentMethodPayload
import payment.http.PayMethod
import payment.http.PaymentAgreementInfo
import payment.http.PaymentMethod
import payment.http.PaymentResponse
import payment.http.ReactivatePayload
import payment.http.ReactivateResponse

/**
 * Every map*Result function here expects a success holding a non-null value of its backend
 * response type, and a failure holding a PaymentException. Anything else makes the cast throw
 * instead of returning a Result.
 */
internal fun mapPaymentInfoResult(result: Result<Any?>): Result<ConfirmProviderResponse> {
    return if (result.isSuccess) {
        val backendResponse: ConfirmResponse = result.getOrNull() as ConfirmResponse
        Result.success(
            ConfirmProviderResponse(
                unknownPaymentProvider = backendResponse.unknownPaymentProvider,
                success = backendResponse.success
            )
        )
    } else {
        // Only the PaymentException's error is kept. The exception itself and its stack trace are
        // not carried into the returned failure.
        Result.failure(
            error = (result.exceptionOrNull() as PaymentException).error
        )
    }
}

internal fun mapTokenResult(result: Result<Any?>): Result<DeletePaymethodIdResponse> {
    return if (result.isSuccess) {
        val backendResponse: PaymentResponse = result.getOrNull() as PaymentResponse
        Result.success(
            DeletePaymethodIdResponse(
                success = backendResponse.success ?: false
            )
        )
    } else {
        Result.failure(
            error = (result.exceptionOrNull() as PaymentException).error
        )
    }
}

internal fun mapBasketResult(result: Result<Any?>): Result<PaymentInfoResponse> {
    return if (result.isSuccess) {
        val backendResponse: CustomerPaymentInfoResponse =
            result.getOrNull() as CustomerPaymentInfoResponse
        // A missing address stays null rather than becoming an empty AddressData.
        val address: AddressData? = backendResponse.address?.toBasketDto()
        // A missing customer list becomes an empty list, so callers cannot tell it from an empty
        // one. A missing ticket list stays null, so callers can.
        Result.success(
            PaymentInfoResponse(
                address = address,
                allCustomerResults = backendResponse.allCustomerResults?.map { it.toBasketItemDto() } ?: emptyList(),
                paymentAgreementInfos = backendResponse.paymentAgreementInfos?.map { it.toTicketGroupDto() }
            )
        )
    } else {
        Result.failure(
            error = (result.exceptionOrNull() as PaymentException).error
        )
    }
}

internal fun mapOrderResult(result: Result<Any?>): Result<ReactivateProviderResponse> {
    return if (result.isSuccess) {
        val backendResponse: ReactivateResponse = result.getOrNull() as ReactivateResponse
        Result.success(
            ReactivateProviderResponse(
                unknownPaymentProvider = backendResponse.unknownPaymentProvider,
                redirectUrl = backendResponse.redirectUrl,
                httpRedirect = backendResponse.httpRedirect,
                requiresDob = backendResponse.requiresDob,
                success = backendResponse.success
            )
        )
    } else {
        Result.failure(
            error = (result.exceptionOrNull() as PaymentException).error
        )
    }
}

internal fun mapReceiptResult(result: Result<Any?>): Result<PaymentProviderResponse> {
    return if (result.isSuccess) {
        val backendResponse: CustomerUpdateResponse =
            result.getOrNull() as CustomerUpdateResponse
        Result.success(
            PaymentProviderResponse(
                unknownPaymentProvider = backendResponse.unknownPaymentProvider,
                redirectUrl = backendResponse.redirectUrl,
                httpRedirect = backendResponse.httpRedirect,
                requiresDob = backendResponse.requiresDob,
                success = backendResponse.success
            )
        )
    } else {
        Result.failure(
            error = (result.exceptionOrNull() as PaymentException).error
        )
    }
}

internal fun mapBooleanResult(result: Result<Any?>): Result<FavourPaymentMethodResponse> {
    return if (result.isSuccess) {
        val backendResponse: PaymentResponse = result.getOrNull() as PaymentResponse
        // A null success from the backend is reported as false, so this response never carries an
        // unknown state.
        Result.success(
            FavourPaymentMethodResponse(
                success = backendResponse.success ?: false
            )
        )
    } else {
        Result.failure(
            error = (result.exceptionOrNull() as PaymentException).error
        )
    }
}

internal fun mapCardResult(result: Result<Any?>): Result<TokenizeResponse> {
    return if (result.isSuccess) {
        val backendResponse: CustomerTokenizeResponse =
            result.getOrNull() as CustomerTokenizeResponse
        // Unlike the reactivate and update mappings, httpRedirect is not carried over into
        // TokenizeResponse.
        Result.success(
            TokenizeResponse(
                unknownPaymentProvider = backendResponse.unknownPaymentProvider,
                redirectUrl = backendResponse.redirectUrl,
                requiresDob = backendResponse.requiresDob,
                success = backendResponse.success
            )
        )
    } else {
        Result.failure(
            error = (result.exceptionOrNull() as PaymentException).error
        )
    }
}

// region Basket

internal fun Address.toBasketDto(): AddressData {
    return AddressData(
        firstName = firstName,
        lastName = lastName,
        gender = gender,
        streetAddress = streetAddress,
        countryCode = countryCode,
        postalCode = postalCode,
        locality = locality,
        email = email,
        dob = dob
    )
}

internal fun AllCustomerResult.toBasketItemDto(): AllCustomerResultData {
    return AllCustomerResultData(
        paymentProvider = paymentProvider,
        active = active,
        customerResult = customerResult?.toTicketDto()
    )
}

internal fun CreditDetail.toProductDto(): CreditDetailData {
    return CreditDetailData(
        creditLimit = creditLimit,
        creditType = creditType,
        creditObject = creditObject,
        validFrom = validFrom,
        validUntil = validUntil,
        creditValidFrom = creditValidFrom,
        creditValidUntil = creditValidUntil,
        creditPeriod = creditPeriod,
        ticketClass = ticketClass,
        ticketName = ticketName,
        tariff = tariff,
        usedCredit = usedCredit,
        paymentAgreementCreditId = paymentAgreementCreditId
    )
}

internal fun CustomerResult.toTicketDto(): CustomerResultData {
    // Status and PaymentMethodData are chosen by ordinal, so the backend enums and the data enums
    // must declare their constants in the same order.
    return CustomerResultData(
        status = status?.let { Status.findByOrdinal(it.ordinal) },
        statusDate = statusDate,
        balance = balance,
        paymentMethod = paymentMethod?.let { PaymentMethodData.findByOrdinal(it.ordinal) },
        paymentMethodLabel = paymentMethodLabel,
        customerId = customerId,
        pairingKey = pairingKey,
        paymethods = paymethods?.map { it.toEntitlementDto() },
        integratedPaymentPossible = integratedPaymentPossible,
        error = error
    )
}

internal fun PayMethod.toEntitlementDto(): PayMethodData {
    // Same ordinal mapping as in toTicketDto: reordering either side of Status or
    // PaymentMethodData silently changes the mapped value.
    return PayMethodData(
        paymethodId = paymethodId,
        isSettlement = isSettlement,
        isFavorite = isFavorite,
        paymethodLabel = paymethodLabel,
        status = status?.let { Status.findByOrdinal(it.ordinal) },
        paymentMethod = paymentMethod?.let { PaymentMethodData.findByOrdinal(it.ordinal) }
    )
}

internal fun PaymentAgreementInfo.toTicketGroupDto(): PaymentAgreementInfoData {
    return PaymentAgreementInfoData(
        payerName = payerName,
        payerEmail = payerEmail,
        paymentAgreementRelation = paymentAgreementRelation,
        confirmedOn = confirmedOn,
        validUntil = validUntil,
        creditDetail = creditDetail?.map { it.toProductDto() },
        active = active
    )
}

// endregion

// region Models

internal fun ConfirmProviderRequest.toPaymentInfo(): ConfirmPayload {
    // transactionType is sent as its ordinal, so reordering that enum changes the number sent. The
    // device OS comes from the platform running this code, not from the request.
    return ConfirmPayload(
        organization = organization,
        organizationId = organizationId,
        client = client,
        clientId = clientId,
        subjectId = subjectId,
        paymentMethod = paymentMethod,
        paymentProviderName = paymentProviderName,
        sendEmail = sendEmail,
        isAuthenticated = isAuthenticated,
        transactionType = this.transactionType?.ordinal,
        operatingSystem = OperatingSystem.ANDROID.toPlatform().name
    )
}

internal fun DeletePaymethodIdRequest.toTokenModel(): DeletePaymethodIdPayload {
    // Unlike the other payloads, this one carries no transactionType or device OS.
    return DeletePaymethodIdPayload(
        organization = organization,
        organizationId = organizationId,
        client = client,
        clientId = clientId,
        paymethodId = paymethodId,
        providerName = providerName,
    )
}

internal fun ReactivateProviderRequest.toCardModel(): ReactivatePayload {
    // transactionType is sent as its ordinal, and the device OS is filled in from the current
    // platform, as in toPaymentInfo.
    return ReactivatePayload(
        organization = organization,
        organizationId = organizationId,
        client = client,
        clientId = clientId,
        paymentMethod = paymentMethod,
        transactionType = this.transactionType?.ordinal,
        operatingSystem = OperatingSystem.ANDROID.toPlatform().name
    )
}

internal fun UpdateProviderRequest.toOrderModel(): CustomerUpdatePayload {
    // Same ordinal encoding of transactionType and platform-derived device OS as the other
    // provider payloads.
    return CustomerUpdatePayload(
        organization = organization,
        organizationId = organizationId,
        client = client,
        clientId = clientId,
        subjectId = subjectId,
        paymentMethod = paymentMethod,
        paymentProviderName = paymentProviderName,
        sendEmail = sendEmail,
        isAuthenticated = isAuthenticated,
        transactionType = transactionType?.ordinal,
        address = address,
        paymethod = paymethod,
        operatingSystem = OperatingSystem.ANDROID.toPlatform().name
    )
}

internal fun FavourPaymentMethodRequest.toBasketItemModel(): FavourPaymentMethodPayload {
    // paymentMethod is read without a null check here and mapped by ordinal, so both PaymentMethod
    // enums must keep the same constant order.
    return FavourPaymentMethodPayload(
        customerId = customerId,
        paymentMethod = PaymentMethod.fromOrdinal(paymentMethod.ordinal),
        paymethodId = paymethodId,
        providerName = providerName,
        userId = userId,
    )
}

// endregion
