/*
 * Holds fixed German and English texts for error codes, notification types and a few notification
 * labels, all built into one nested map when an instance is created. Error keys come from
 * TranslationKeys.errorKey with an ErrorCode plus a CheckAction, or plus null for the text that
 * names no action. Notification keys come from notificationKey, and four more keys are written as
 * literals. getTranslations is the only way out and hands the map over whole. Tokens such as
 * %Stop%, %MaxDuration% or -time- stay in the texts unfilled, so filling them is up to whoever
 * reads the map.
 */
package app.messages2;

import java.util.Map;

import app.controller.ErrorCode;
import app.controller.NotificationType;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

/**
 * Text table for errors and notifications in German ("de") and English ("en"), handed out whole
 * through getTranslations. The outer key is the language code. The inner key is a translation key
 * string, either built by TranslationKeys or written as a literal.
 */
public final class NotificationMessages implements MessageSource {
    /**
     * Both inner maps list the same 51 entries in the same order: 30 error texts, 17 notification
     * texts and 4 literal keys. A key present for "de" is therefore also present for "en".
     * Kotlin's mapOf keeps the later value when two pairs share a key, so errorKey must give a
     * distinct key for each (code, action) pair, null included, or one text silently replaces
     * another. For example, in "en", (NoInternetConnection, CheckOut) maps to the check-out
     * sentence, while (NoInternetConnection, null) maps to "Could not connect to the Internet."
     */
    private final Map<String, Map<String, String>> messages = MapsKt.mapOf(
            TuplesKt.to("de", MapsKt.mapOf(
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.ActiveCheckIn, null), "Sie haben auf einem anderen Gerät eine gültige Fahrterlaubnis. Bitte checken Sie auf dem anderen Gerät zuerst aus um erneut hier einzuchecken"),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.DetectedMockLocation, null), "Es wird versucht, die GPS Position mittels Drittsoftware zu manipulieren. Dies ist aufgrund der Nutzungsbedingungen nicht gestattet."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.InvalidTrafficNetwork, CheckAction.CheckIn), "Die ausgewählte Haltestelle liegt außerhalb des Tarifgebietes. Ein Check-in Prozess ist daher nicht möglich."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.InvalidTrafficNetwork, null), "Die ausgewählte Haltestelle liegt außerhalb des Tarifgebietes."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.LocationServicesDisabled, null), "Ihre Position konnte nicht ermittelt werden, bitte aktivieren Sie die Ortungsfunktion ihres Smartphones."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.LocationServicesDisabled, CheckAction.CheckIn), "Ihre Position konnte nicht ermittelt werden, bitte aktivieren Sie die Ortungsfunktion ihres Smartphones, um einchecken zu können."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.LocationServicesDisabled, CheckAction.CheckOut), "Ihre Position konnte nicht ermittelt werden, bitte aktivieren Sie die Ortungsfunktion ihres Smartphones, um auschecken zu können."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.MissingLocationPermission, null), "Ihre Position konnte nicht ermittelt werden, bitte erteilen Sie die Standort-Berechtigung."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.MissingLocationPermission, CheckAction.CheckIn), "Ihre Position konnte nicht ermittelt werden, bitte erteilen Sie die Standort-Berechtigung, um einchecken zu können."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.MissingLocationPermission, CheckAction.CheckOut), "Ihre Position konnte nicht ermittelt werden, bitte erteilen Sie die Standort-Berechtigung, um auschecken zu können."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.NoActiveCheckIn, null), "Sie haben diese Fahrt bereits beendet."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.NoInternetConnection, null), "Es konnte keine Verbindung zum Internet hergestellt werden."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.NoInternetConnection, CheckAction.CheckIn), "Es konnte keine Verbindung zum Internet hergestellt werden. Ein Check-in Prozess ist daher nicht möglich."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.NoInternetConnection, CheckAction.CheckOut), "Es konnte keine Verbindung zum Internet hergestellt werden. Ein Check-out Prozess ist daher nicht möglich."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.NoOrderWindowAvailable, null), "Für diesen Anfragezeitraum stehen keine Daten bereit."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.NoPaymentProviderAvailable, null), "Kein Bezahlverfahren hinterlegt."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.NoPaymentProviderAvailableForUser, null), "Kein Bezahlverfahren hinterlegt."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.NoStopsNearby, null), "Sie befinden sich nicht in der Nähe einer Haltestelle."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.NoStopsNearby, CheckAction.CheckIn), "Sie befinden sich nicht in der Nähe einer Haltestelle. Um einzuchecken begeben Sie sich bitte zur Starthaltestelle."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.NoStopsNearby, CheckAction.CheckOut), "Sie befinden sich nicht in der Nähe einer Haltestelle. Um auszuchecken begeben Sie sich bitte zur Endhaltestelle."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.ReducedAccuracyLocations, null), "Bitte gewähren Sie den Zugriff auf Ihren genauen Standort."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.RequestFailed, null), "Ihre Anfrage ist fehlgeschlagen. Bitte versuchen Sie es erneut."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.RequestTimeOut, null), "Zeitüberschreitung der Anforderung. Bitte versuchen Sie es erneut."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.StopNotMatchingCoordinate, null), "Die Koordinaten der übergebenen Haltestelle sind nicht korrekt."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.UnknownError, null), "Bei der Bearbeitung Ihrer Anfrage ist ein Fehler aufgetreten. Bitte versuchen sie es zu einem späteren Zeitpunkt noch einmal."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.UserBlocked, null), "Sie sind im TicketShop gesperrt. Bitte kontaktieren Sie den Support."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.UserDataOrganizationNameNotAvailable, null), "Ihre Nutzerdaten können nicht vollständig geladen wurden. Bitte melden Sie sich in der App ab und erneut an. Hinweis: Sie benötigen dafür Ihr aktuelles Passwort."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.UserDataOrganizationNameNotAvailable, CheckAction.CheckIn), "Sie können sich nicht einchecken, weil Ihre Nutzerdaten nicht vollständig geladen wurden. Bitte melden Sie sich in der App ab und erneut an. Hinweis: Sie benötigen dafür Ihr aktuelles Passwort."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.UserNotLoggedIn, null), "Bitte melden Sie sich an."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.UserNotLoggedIn, CheckAction.CheckIn), "Bitte melden Sie sich an um einzuchecken."),
                    TuplesKt.to(TranslationKeys.INSTANCE.notificationKey(NotificationType.CheckOutFinished), "Sie wurden am %Date% um %Time% Uhr an der Haltestelle %Stop% erfolgreich ausgecheckt."),
                    TuplesKt.to(TranslationKeys.INSTANCE.notificationKey(NotificationType.CheckOutStarted), "Sie werden jetzt an der Haltestelle %Stop% ausgecheckt."),
                    TuplesKt.to(TranslationKeys.INSTANCE.notificationKey(NotificationType.DetectedMockLocation), "Es wurde versucht, die GPS Position mittels Drittsoftware zu manipulieren. Dies ist aufgrund der Nutzungsbedingungen nicht gestattet. Sie werden daher ausgecheckt. Ihre Ticketinformationen und Preise können Sie sich über \"Meine Fahrten\" ansehen."),
                    TuplesKt.to(TranslationKeys.INSTANCE.notificationKey(NotificationType.ExitVehicleNoTransitStationBeOut), "Sie haben Ihr Ziel erreicht, Sie werden ausgecheckt."),
                    TuplesKt.to(TranslationKeys.INSTANCE.notificationKey(NotificationType.ExitVehicleNoTransitStationSuggestion), "Sind Sie aus dem Fahrzeug ausgestiegen? Denken Sie daran sich am Ende der Fahrt auszuchecken."),
                    TuplesKt.to(TranslationKeys.INSTANCE.notificationKey(NotificationType.LeftValidTrafficNetwork), "Sie haben das Tarifgebiet verlassen. Sie haben kein gültiges Ticket mehr für diese Fahrt."),
                    TuplesKt.to(TranslationKeys.INSTANCE.notificationKey(NotificationType.MaxStopStayDurationExceeded), "Sie haben die maximale Wartezeit von %MaxDuration% Minuten überschritten. Sie werden jetzt ausgecheckt. Falls Sie Ihre Fahrt fortsetzen wollen, müssen Sie sich erneut einchecken."),
                    TuplesKt.to(TranslationKeys.INSTANCE.notificationKey(NotificationType.MaxStopStayDurationExceededLastWarning), "Sie haben seit %CurrentDuration% Minuten den Standort nicht verlassen. Nach %MaxDuration% Minuten endet die Gültigkeit Ihres Tickets und Sie werden automatisch ausgecheckt. Danach müssen Sie sich erneut einchecken!"),
                    TuplesKt.to(TranslationKeys.INSTANCE.notificationKey(NotificationType.MaxStopStayDurationExceededWarning), "Sie haben seit %CurrentDuration% Minuten den Standort nicht verlassen. Wollen Sie die Fahrt fortsetzen?"),
                    TuplesKt.to(TranslationKeys.INSTANCE.notificationKey(NotificationType.MaxTravelTimeExceeded), "Sie haben die maximale Fahrzeit von %MaxDuration% Minuten überschritten. Sie werden jetzt ausgecheckt. Falls Sie Ihre Fahrt fortsetzen wollen, müssen Sie sich erneut einchecken."),
                    TuplesKt.to(TranslationKeys.INSTANCE.notificationKey(NotificationType.MaxTravelTimeExceededLastWarning), "Sie sind seit %CurrentDuration% Minuten mit Bussen und Bahnen unterwegs. Nach %MaxDuration% Minuten endet die Gültigkeit Ihres Tickets und Sie werden automatisch ausgecheckt. Danach müssen Sie sich erneut einchecken!"),
                    TuplesKt.to(TranslationKeys.INSTANCE.notificationKey(NotificationType.MaxTravelTimeExceededWarning), "Sie sind seit %CurrentDuration% Minuten mit Bussen und Bahnen unterwegs. Nach %MaxDuration% Minuten endet die Gültigkeit Ihres Tickets."),
                    TuplesKt.to(TranslationKeys.INSTANCE.notificationKey(NotificationType.MissingLocationPermission), "Fehlende Zugriffsberechtigung auf die Ortungsdienste. Sie werden jetzt ausgecheckt."),
                    TuplesKt.to(TranslationKeys.INSTANCE.notificationKey(NotificationType.RemindToCheckOut), "Sind Sie noch mit Bus und Bahn unterwegs? Wollen Sie die Fahrt fortsetzen?"),
                    TuplesKt.to(TranslationKeys.INSTANCE.notificationKey(NotificationType.StoppedUsingPublicTransportBeOut), "Sie werden jetzt an der Haltestelle %Stop% ausgecheckt."),
                    TuplesKt.to(TranslationKeys.INSTANCE.notificationKey(NotificationType.StoppedUsingPublicTransportSuggestion), "Sind Sie aus dem Fahrzeug ausgestiegen? Denken Sie daran sich am Ende der Fahrt auszuchecken."),
                    TuplesKt.to(TranslationKeys.INSTANCE.notificationKey(NotificationType.StoppedUsingPublicTransportWarning), "Offensichtlich sind Sie nicht mehr mit Bus und Bahn unterwegs. Sie werden in 2 Minuten an der Haltestelle %Stop% ausgecheckt."),
                    TuplesKt.to("Notification.Action.CheckOut", "Auschecken"),
                    TuplesKt.to("Notification.Action.Continue", "Weiterfahren"),
                    TuplesKt.to("Notification.Service.Started", "Ihr Check-In wird verarbeitet..."),
                    TuplesKt.to("Notification.Service.CheckedIn", "Check-In aktiv seit -time- Uhr am -date- ab -from-")
            )),
            TuplesKt.to("en", MapsKt.mapOf(
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.ActiveCheckIn, null), "You have a valid ticket on another device. Please check out on the other device first to check in here again."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.DetectedMockLocation, null), "An attempt is being made to manipulate the GPS location using third party software. This is not allowed due to the terms of use."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.InvalidTrafficNetwork, CheckAction.CheckIn), "The selected stop is outside the fare area. Therefore, a check-in process is not possible."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.InvalidTrafficNetwork, null), "The selected stop is outside the fare area."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.LocationServicesDisabled, null), "Your location could not be determined, please enable the location feature of your smartphone."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.LocationServicesDisabled, CheckAction.CheckIn), "Your position could not be determined, please enable the location feature of your smartphone to check in."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.LocationServicesDisabled, CheckAction.CheckOut), "Your position could not be determined, please enable your smartphone's location feature to be able to check out."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.MissingLocationPermission, null), "Your location could not be determined, please grant location permission."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.MissingLocationPermission, CheckAction.CheckIn), "Your location could not be determined, please grant location permission to check in."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.MissingLocationPermission, CheckAction.CheckOut), "Your location could not be determined, please grant the location permission to be able to check out."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.NoActiveCheckIn, null), "You have already completed this trip."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.NoInternetConnection, null), "Could not connect to the Internet."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.NoInternetConnection, CheckAction.CheckIn), "No connection to the Internet could be established. Therefore, a check-in process is not possible."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.NoInternetConnection, CheckAction.CheckOut), "No connection to the Internet could be established. Therefore, a check-out process is not possible."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.NoOrderWindowAvailable, null), "No data available for this request period."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.NoPaymentProviderAvailable, null), "No payment method stored."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.NoPaymentProviderAvailableForUser, null), "No payment method stored."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.NoStopsNearby, null), "You are not near a stop."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.NoStopsNearby, CheckAction.CheckIn), "You are not near a stop. To check in, please proceed to the starting stop."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.NoStopsNearby, CheckAction.CheckOut), "You are not near a stop. To check out, please proceed to the final stop."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.ReducedAccuracyLocations, null), "Please grant access to your exact location."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.RequestFailed, null), "Your request has failed. Please try again."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.RequestTimeOut, null), "Request timed out. Please try again."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.StopNotMatchingCoordinate, null), "The coordinates of the specified stop are not correct."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.UnknownError, null), "An error occurred while processing your request. Please try again at a later time."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.UserBlocked, null), "You are blocked in the TicketShop. Please contact the support."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.UserDataOrganizationNameNotAvailable, null), "Your user data cannot be fully loaded. Please log out of the app and log in again. Note: You will need your current password to do this."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.UserDataOrganizationNameNotAvailable, CheckAction.CheckIn), "You cannot check in because your user data was not fully loaded. Please log out of the app and log in again. Note: You will need your current password to do this."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.UserNotLoggedIn, null), "Please log in."),
                    TuplesKt.to(TranslationKeys.INSTANCE.errorKey(ErrorCode.UserNotLoggedIn, CheckAction.CheckIn), "Please log in to check in."),
                    TuplesKt.to(TranslationKeys.INSTANCE.notificationKey(NotificationType.CheckOutFinished), "You were successfully checked out at %Date% at %Time% at %Stop%."),
                    TuplesKt.to(TranslationKeys.INSTANCE.notificationKey(NotificationType.CheckOutStarted), "You are now checked out at the %Stop% stop."),
                    TuplesKt.to(TranslationKeys.INSTANCE.notificationKey(NotificationType.DetectedMockLocation), "An attempt was made to manipulate the GPS location using third party software. This is not allowed due to the terms of use. You will therefore be checked out. You can view your ticket information and prices via \"My Rides\"."),
                    TuplesKt.to(TranslationKeys.INSTANCE.notificationKey(NotificationType.ExitVehicleNoTransitStationBeOut), "You have reached your destination, you have been checked out."),
                    TuplesKt.to(TranslationKeys.INSTANCE.notificationKey(NotificationType.ExitVehicleNoTransitStationSuggestion), "Did you exit the vehicle? Remember to check out at the end of the ride."),
                    TuplesKt.to(TranslationKeys.INSTANCE.notificationKey(NotificationType.LeftValidTrafficNetwork), "You have left the fare area. You no longer have a valid ticket for this trip."),
                    TuplesKt.to(TranslationKeys.INSTANCE.notificationKey(NotificationType.MaxStopStayDurationExceeded), "You have exceeded the maximum wait time of %MaxDuration% minutes. You will now be checked out. If you wish to continue your journey, you will need to check in again."),
                    TuplesKt.to(TranslationKeys.INSTANCE.notificationKey(NotificationType.MaxStopStayDurationExceededLastWarning), "You have not left the location for %CurrentDuration% minutes. After %MaxDuration% minutes, your ticket will expire and you will be automatically checked out. After that you will have to check in again!"),
                    TuplesKt.to(TranslationKeys.INSTANCE.notificationKey(NotificationType.MaxStopStayDurationExceededWarning), "You have not left the location for %CurrentDuration% minutes. Do you want to continue the trip?"),
                    TuplesKt.to(TranslationKeys.INSTANCE.notificationKey(NotificationType.MaxTravelTimeExceeded), "You have exceeded the maximum travel time of %MaxDuration% minutes. You are now checked out. If you want to continue your ride, you will need to check in again."),
                    TuplesKt.to(TranslationKeys.INSTANCE.notificationKey(NotificationType.MaxTravelTimeExceededLastWarning), "You have been traveling by buses and trains for %CurrentDuration% minutes. After %MaxDuration% minutes, your ticket expires and you are automatically checked out. After that you will have to check in again!"),
                    TuplesKt.to(TranslationKeys.INSTANCE.notificationKey(NotificationType.MaxTravelTimeExceededWarning), "You have been traveling on buses and trains for %CurrentDuration% minutes. After %MaxDuration% minutes, your ticket will expire."),
                    TuplesKt.to(TranslationKeys.INSTANCE.notificationKey(NotificationType.MissingLocationPermission), "Missing permission to access location services. You are now checked out."),
                    TuplesKt.to(TranslationKeys.INSTANCE.notificationKey(NotificationType.RemindToCheckOut), "Are you still traveling by bus or train? Do you want to continue your journey?"),
                    TuplesKt.to(TranslationKeys.INSTANCE.notificationKey(NotificationType.StoppedUsingPublicTransportBeOut), "You will be checked out at %Stop% now."),
                    TuplesKt.to(TranslationKeys.INSTANCE.notificationKey(NotificationType.StoppedUsingPublicTransportSuggestion), "Did you get out of the vehicle? Remember to check out at the end of the ride."),
                    TuplesKt.to(TranslationKeys.INSTANCE.notificationKey(NotificationType.StoppedUsingPublicTransportWarning), "Obviously, you are no longer traveling by bus or train. You will be checked out at %Stop% in 2 minutes."),
                    TuplesKt.to("Notification.Action.CheckOut", "Check out"),
                    TuplesKt.to("Notification.Action.Continue", "Continue"),
                    TuplesKt.to("Notification.Service.Started", "Your check-in is being processed..."),
                    TuplesKt.to("Notification.Service.CheckedIn", "Check-in active since -time- on -date- from -from-")
            ))
    );

    /**
     * Only some codes have action variants here. For example, (UserNotLoggedIn, CheckOut) and
     * (InvalidTrafficNetwork, CheckOut) have no entry, and the map gives no fallback to the
     * null-action text. A language code other than "de" or "en" makes the outer Map.get return
     * null.
     */
    @Override
    public Map<String, Map<String, String>> getTranslations() {
        // Returns the one map the field initializer built for this instance, not a copy, so every
        // caller of this instance shares it.
        return messages;
    }
}
