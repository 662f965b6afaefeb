package app.messages2;

import java.util.Map;

import controller.ErrorCode;
import app.controller.NotificationType;

import sb.x_2;

import tb.j0_2;

/**
 * Text table for errors and notifications in German ("de") and English ("en"), handed out whole
 * through getMessages. The outer key is the language code. The inner key is a translation key
 * string, either built by TranslationKeys or written as a literal.
 */
public final class NotificationMessages implements MessageSource {
    /**
     * Both language maps list the same keys in the same order. When an entry is added, renamed or
     * removed in one language, do the same in the other, or that language has no text for the key.
     */
    private final Map<String, Map<String, String>> messages = j0_2.g(
            x_2.a("de", j0_2.g(
                    x_2.a(TranslationKeys.errorKeyDefault(TranslationKeys.INSTANCE, ErrorCode.ActiveCheckIn, null, 2, null), "Sie haben auf einem anderen Gerät eine gültige Fahrterlaubnis. Bitte checken Sie auf dem anderen Gerät zuerst aus um erneut hier einzuchecken"),
                    x_2.a(TranslationKeys.errorKeyDefault(TranslationKeys.INSTANCE, ErrorCode.DetectedMockLocation, null, 2, null), "Es wird versucht, die GPS Position mittels Drittsoftware zu manipulieren. Dies ist aufgrund der Nutzungsbedingungen nicht gestattet."),
                    x_2.a(TranslationKeys.INSTANCE.errorKey(ErrorCode.InvalidTrafficNetwork, CheckAction.CheckIn), "Die ausgewählte Haltestelle liegt außerhalb des Tarifgebietes. Ein Check-in Prozess ist daher nicht möglich."),
                    x_2.a(TranslationKeys.errorKeyDefault(TranslationKeys.INSTANCE, ErrorCode.InvalidTrafficNetwork, null, 2, null), "Die ausgewählte Haltestelle liegt außerhalb des Tarifgebietes."),
                    x_2.a(TranslationKeys.errorKeyDefault(TranslationKeys.INSTANCE, ErrorCode.LocationServicesDisabled, null, 2, null), "Ihre Position konnte nicht ermittelt werden, bitte aktivieren Sie die Ortungsfunktion ihres Smartphones."),
                    x_2.a(TranslationKeys.INSTANCE.errorKey(ErrorCode.LocationServicesDisabled, CheckAction.CheckIn), "Ihre Position konnte nicht ermittelt werden, bitte aktivieren Sie die Ortungsfunktion ihres Smartphones, um einchecken zu können."),
                    x_2.a(TranslationKeys.INSTANCE.errorKey(ErrorCode.LocationServicesDisabled, CheckAction.CheckOut), "Ihre Position konnte nicht ermittelt werden, bitte aktivieren Sie die Ortungsfunktion ihres Smartphones, um auschecken zu können."),
                    x_2.a(TranslationKeys.errorKeyDefault(TranslationKeys.INSTANCE, ErrorCode.MissingLocationPermission, null, 2, null), "Ihre Position konnte nicht ermittelt werden, bitte erteilen Sie die Standort-Berechtigung."),
                    x_2.a(TranslationKeys.INSTANCE.errorKey(ErrorCode.MissingLocationPermission, CheckAction.CheckIn), "Ihre Position konnte nicht ermittelt werden, bitte erteilen Sie die Standort-Berechtigung, um einchecken zu können."),
                    x_2.a(TranslationKeys.INSTANCE.errorKey(ErrorCode.MissingLocationPermission, CheckAction.CheckOut), "Ihre Position konnte nicht ermittelt werden, bitte erteilen Sie die Standort-Berechtigung, um auschecken zu können."),
                    x_2.a(TranslationKeys.errorKeyDefault(TranslationKeys.INSTANCE, ErrorCode.NoActiveCheckIn, null, 2, null), "Sie haben diese Fahrt bereits beendet."),
                    x_2.a(TranslationKeys.errorKeyDefault(TranslationKeys.INSTANCE, ErrorCode.NoInternetConnection, null, 2, null), "Es konnte keine Verbindung zum Internet hergestellt werden."),
                    x_2.a(TranslationKeys.INSTANCE.errorKey(ErrorCode.NoInternetConnection, CheckAction.CheckIn), "Es konnte keine Verbindung zum Internet hergestellt werden. Ein Check-in Prozess ist daher nicht möglich."),
                    x_2.a(TranslationKeys.INSTANCE.errorKey(ErrorCode.NoInternetConnection, CheckAction.CheckOut), "Es konnte keine Verbindung zum Internet hergestellt werden. Ein Check-out Prozess ist daher nicht möglich."),
                    x_2.a(TranslationKeys.errorKeyDefault(TranslationKeys.INSTANCE, ErrorCode.NoOrderWindowAvailable, null, 2, null), "Für diesen Anfragezeitraum stehen keine Daten bereit."),
                    x_2.a(TranslationKeys.errorKeyDefault(TranslationKeys.INSTANCE, ErrorCode.NoPaymentProviderAvailable, null, 2, null), "Kein Bezahlverfahren hinterlegt."),
                    x_2.a(TranslationKeys.errorKeyDefault(TranslationKeys.INSTANCE, ErrorCode.NoPaymentProviderAvailableForUser, null, 2, null), "Kein Bezahlverfahren hinterlegt."),
                    x_2.a(TranslationKeys.errorKeyDefault(TranslationKeys.INSTANCE, ErrorCode.NoStopsNearby, null, 2, null), "Sie befinden sich nicht in der Nähe einer Haltestelle."),
                    x_2.a(TranslationKeys.INSTANCE.errorKey(ErrorCode.NoStopsNearby, CheckAction.CheckIn), "Sie befinden sich nicht in der Nähe einer Haltestelle. Um einzuchecken begeben Sie sich bitte zur Starthaltestelle."),
                    x_2.a(TranslationKeys.INSTANCE.errorKey(ErrorCode.NoStopsNearby, CheckAction.CheckOut), "Sie befinden sich nicht in der Nähe einer Haltestelle. Um auszuchecken begeben Sie sich bitte zur Endhaltestelle."),
                    x_2.a(TranslationKeys.errorKeyDefault(TranslationKeys.INSTANCE, ErrorCode.ReducedAccuracyLocations, null, 2, null), "Bitte gewähren Sie den Zugriff auf Ihren genauen Standort."),
                    x_2.a(TranslationKeys.errorKeyDefault(TranslationKeys.INSTANCE, ErrorCode.RequestFailed, null, 2, null), "Ihre Anfrage ist fehlgeschlagen. Bitte versuchen Sie es erneut."),
                    x_2.a(TranslationKeys.errorKeyDefault(TranslationKeys.INSTANCE, ErrorCode.RequestTimeOut, null, 2, null), "Zeitüberschreitung der Anforderung. Bitte versuchen Sie es erneut."),
                    x_2.a(TranslationKeys.errorKeyDefault(TranslationKeys.INSTANCE, ErrorCode.StopNotMatchingCoordinate, null, 2, null), "Die Koordinaten der übergebenen Haltestelle sind nicht korrekt."),
                    x_2.a(TranslationKeys.errorKeyDefault(TranslationKeys.INSTANCE, ErrorCode.UnknownError, null, 2, null), "Bei der Bearbeitung Ihrer Anfrage ist ein Fehler aufgetreten. Bitte versuchen sie es zu einem späteren Zeitpunkt noch einmal."),
                    x_2.a(TranslationKeys.errorKeyDefault(TranslationKeys.INSTANCE, ErrorCode.UserBlocked, null, 2, null), "Sie sind im TicketShop gesperrt. Bitte kontaktieren Sie den Support."),
                    x_2.a(TranslationKeys.errorKeyDefault(TranslationKeys.INSTANCE, ErrorCode.UserDataOrganizationNameNotAvailable, null, 2, null), "Ihre Nutzerdaten können nicht vollständig geladen wurden. Bitte melden Sie sich in der App ab und erneut an. Hinweis: Sie benötigen dafür Ihr aktuelles Passwort."),
                    x_2.a(TranslationKeys.INSTANCE.errorKey(ErrorCode.UserDataOrganizationNameNotAvailable, CheckAction.CheckIn), "Sie können sich nicht einchecken, weil Ihre Nutzerdaten nicht vollständig geladen wurden. Bitte melden Sie sich in der App ab und erneut an. Hinweis: Sie benötigen dafür Ihr aktuelles Passwort."),
                    x_2.a(TranslationKeys.errorKeyDefault(TranslationKeys.INSTANCE, ErrorCode.UserNotLoggedIn, null, 2, null), "Bitte melden Sie sich an."),
                    x_2.a(TranslationKeys.INSTANCE.errorKey(ErrorCode.UserNotLoggedIn, CheckAction.CheckIn), "Bitte melden Sie sich an um einzuchecken."),
                    x_2.a(TranslationKeys.INSTANCE.notificationKey(NotificationType.CheckOutFinished), "Sie wurden am %Date% um %Time% Uhr an der Haltestelle %Stop% erfolgreich ausgecheckt."),
                    x_2.a(TranslationKeys.INSTANCE.notificationKey(NotificationType.CheckOutStarted), "Sie werden jetzt an der Haltestelle %Stop% ausgecheckt."),
                    x_2.a(TranslationKeys.INSTANCE.notificationKey(NotificationType.DetectedMockLocation), "Es wurde versucht, die GPS Position mittels Drittsoftware zu manipulieren. Dies ist aufgrund der Nutzungsbedingungen nicht gestattet. Sie werden daher ausgecheckt. Ihre Ticketinformationen und Preise können Sie sich über \"Meine Fahrten\" ansehen."),
                    x_2.a(TranslationKeys.INSTANCE.notificationKey(NotificationType.ExitVehicleNoTransitStationBeOut), "Sie haben Ihr Ziel erreicht, Sie werden ausgecheckt."),
                    x_2.a(TranslationKeys.INSTANCE.notificationKey(NotificationType.ExitVehicleNoTransitStationSuggestion), "Sind Sie aus dem Fahrzeug ausgestiegen? Denken Sie daran sich am Ende der Fahrt auszuchecken."),
                    x_2.a(TranslationKeys.INSTANCE.notificationKey(NotificationType.LeftValidTrafficNetwork), "Sie haben das Tarifgebiet verlassen. Sie haben kein gültiges Ticket mehr für diese Fahrt."),
                    x_2.a(TranslationKeys.INSTANCE.notificationKey(NotificationType.MaxStopStayDurationExceeded), "Sie haben die maximale Wartezeit von %MaxDuration% Minuten überschritten. Sie werden jetzt ausgecheckt. Falls Sie Ihre Fahrt fortsetzen wollen, müssen Sie sich erneut einchecken."),
                    x_2.a(TranslationKeys.INSTANCE.notificationKey(NotificationType.MaxStopStayDurationExceededLastWarning), "Sie haben seit %CurrentDuration% Minuten den Standort nicht verlassen. Nach %MaxDuration% Minuten endet die Gültigkeit Ihres Tickets und Sie werden automatisch ausgecheckt. Danach müssen Sie sich erneut einchecken!"),
                    x_2.a(TranslationKeys.INSTANCE.notificationKey(NotificationType.MaxStopStayDurationExceededWarning), "Sie haben seit %CurrentDuration% Minuten den Standort nicht verlassen. Wollen Sie die Fahrt fortsetzen?"),
                    x_2.a(TranslationKeys.INSTANCE.notificationKey(NotificationType.MaxTravelTimeExceeded), "Sie haben die maximale Fahrzeit von %MaxDuration% Minuten überschritten. Sie werden jetzt ausgecheckt. Falls Sie Ihre Fahrt fortsetzen wollen, müssen Sie sich erneut einchecken."),
                    x_2.a(TranslationKeys.INSTANCE.notificationKey(NotificationType.MaxTravelTimeExceededLastWarning), "Sie sind seit %CurrentDuration% Minuten mit Bussen und Bahnen unterwegs. Nach %MaxDuration% Minuten endet die Gültigkeit Ihres Tickets und Sie werden automatisch ausgecheckt. Danach müssen Sie sich erneut einchecken!"),
                    x_2.a(TranslationKeys.INSTANCE.notificationKey(NotificationType.MaxTravelTimeExceededWarning), "Sie sind seit %CurrentDuration% Minuten mit Bussen und Bahnen unterwegs. Nach %MaxDuration% Minuten endet die Gültigkeit Ihres Tickets."),
                    x_2.a(TranslationKeys.INSTANCE.notificationKey(NotificationType.MissingLocationPermission), "Fehlende Zugriffsberechtigung auf die Ortungsdienste. Sie werden jetzt ausgecheckt."),
                    x_2.a(TranslationKeys.INSTANCE.notificationKey(NotificationType.RemindToCheckOut), "Sind Sie noch mit Bus und Bahn unterwegs? Wollen Sie die Fahrt fortsetzen?"),
                    x_2.a(TranslationKeys.INSTANCE.notificationKey(NotificationType.StoppedUsingPublicTransportBeOut), "Sie werden jetzt an der Haltestelle %Stop% ausgecheckt."),
                    x_2.a(TranslationKeys.INSTANCE.notificationKey(NotificationType.StoppedUsingPublicTransportSuggestion), "Sind Sie aus dem Fahrzeug ausgestiegen? Denken Sie daran sich am Ende der Fahrt auszuchecken."),
                    x_2.a(TranslationKeys.INSTANCE.notificationKey(NotificationType.StoppedUsingPublicTransportWarning), "Offensichtlich sind Sie nicht mehr mit Bus und Bahn unterwegs. Sie werden in 2 Minuten an der Haltestelle %Stop% ausgecheckt."),
                    x_2.a("Notification.Action.CheckOut", "Auschecken"),
                    x_2.a("Notification.Action.Continue", "Weiterfahren"),
                    x_2.a("Notification.Service.Started", "Ihr Check-In wird verarbeitet..."),
                    x_2.a("Notification.Service.CheckedIn", "Check-In aktiv seit -time- Uhr am -date- ab -from-")
            )),
            x_2.a("en", j0_2.g(
                    x_2.a(TranslationKeys.errorKeyDefault(TranslationKeys.INSTANCE, ErrorCode.ActiveCheckIn, null, 2, null), "You have a valid ticket on another device. Please check out on the other device first to check in here again."),
                    x_2.a(TranslationKeys.errorKeyDefault(TranslationKeys.INSTANCE, ErrorCode.DetectedMockLocation, null, 2, null), "An attempt is being made to manipulate the GPS location using third party software. This is not allowed due to the terms of use."),
                    x_2.a(TranslationKeys.INSTANCE.errorKey(ErrorCode.InvalidTrafficNetwork, CheckAction.CheckIn), "The selected stop is outside the fare area. Therefore, a check-in process is not possible."),
                    x_2.a(TranslationKeys.errorKeyDefault(TranslationKeys.INSTANCE, ErrorCode.InvalidTrafficNetwork, null, 2, null), "The selected stop is outside the fare area."),
                    x_2.a(TranslationKeys.errorKeyDefault(TranslationKeys.INSTANCE, ErrorCode.LocationServicesDisabled, null, 2, null), "Your location could not be determined, please enable the location feature of your smartphone."),
                    x_2.a(TranslationKeys.INSTANCE.errorKey(ErrorCode.LocationServicesDisabled, CheckAction.CheckIn), "Your position could not be determined, please enable the location feature of your smartphone to check in."),
                    x_2.a(TranslationKeys.INSTANCE.errorKey(ErrorCode.LocationServicesDisabled, CheckAction.CheckOut), "Your position could not be determined, please enable your smartphone's location feature to be able to check out."),
                    x_2.a(TranslationKeys.errorKeyDefault(TranslationKeys.INSTANCE, ErrorCode.MissingLocationPermission, null, 2, null), "Your location could not be determined, please grant location permission."),
                    x_2.a(TranslationKeys.INSTANCE.errorKey(ErrorCode.MissingLocationPermission, CheckAction.CheckIn), "Your location could not be determined, please grant location permission to check in."),
                    x_2.a(TranslationKeys.INSTANCE.errorKey(ErrorCode.MissingLocationPermission, CheckAction.CheckOut), "Your location could not be determined, please grant the location permission to be able to check out."),
                    x_2.a(TranslationKeys.errorKeyDefault(TranslationKeys.INSTANCE, ErrorCode.NoActiveCheckIn, null, 2, null), "You have already completed this trip."),
                    x_2.a(TranslationKeys.errorKeyDefault(TranslationKeys.INSTANCE, ErrorCode.NoInternetConnection, null, 2, null), "Could not connect to the Internet."),
                    x_2.a(TranslationKeys.INSTANCE.errorKey(ErrorCode.NoInternetConnection, CheckAction.CheckIn), "No connection to the Internet could be established. Therefore, a check-in process is not possible."),
                    x_2.a(TranslationKeys.INSTANCE.errorKey(ErrorCode.NoInternetConnection, CheckAction.CheckOut), "No connection to the Internet could be established. Therefore, a check-out process is not possible."),
                    x_2.a(TranslationKeys.errorKeyDefault(TranslationKeys.INSTANCE, ErrorCode.NoOrderWindowAvailable, null, 2, null), "No data available for this request period."),
                    x_2.a(TranslationKeys.errorKeyDefault(TranslationKeys.INSTANCE, ErrorCode.NoPaymentProviderAvailable, null, 2, null), "No payment method stored."),
                    x_2.a(TranslationKeys.errorKeyDefault(TranslationKeys.INSTANCE, ErrorCode.NoPaymentProviderAvailableForUser, null, 2, null), "No payment method stored."),
                    x_2.a(TranslationKeys.errorKeyDefault(TranslationKeys.INSTANCE, ErrorCode.NoStopsNearby, null, 2, null), "You are not near a stop."),
                    x_2.a(TranslationKeys.INSTANCE.errorKey(ErrorCode.NoStopsNearby, CheckAction.CheckIn), "You are not near a stop. To check in, please proceed to the starting stop."),
                    x_2.a(TranslationKeys.INSTANCE.errorKey(ErrorCode.NoStopsNearby, CheckAction.CheckOut), "You are not near a stop. To check out, please proceed to the final stop."),
                    x_2.a(TranslationKeys.errorKeyDefault(TranslationKeys.INSTANCE, ErrorCode.ReducedAccuracyLocations, null, 2, null), "Please grant access to your exact location."),
                    x_2.a(TranslationKeys.errorKeyDefault(TranslationKeys.INSTANCE, ErrorCode.RequestFailed, null, 2, null), "Your request has failed. Please try again."),
                    x_2.a(TranslationKeys.errorKeyDefault(TranslationKeys.INSTANCE, ErrorCode.RequestTimeOut, null, 2, null), "Request timed out. Please try again."),
                    x_2.a(TranslationKeys.errorKeyDefault(TranslationKeys.INSTANCE, ErrorCode.StopNotMatchingCoordinate, null, 2, null), "The coordinates of the specified stop are not correct."),
                    x_2.a(TranslationKeys.errorKeyDefault(TranslationKeys.INSTANCE, ErrorCode.UnknownError, null, 2, null), "An error occurred while processing your request. Please try again at a later time."),
                    x_2.a(TranslationKeys.errorKeyDefault(TranslationKeys.INSTANCE, ErrorCode.UserBlocked, null, 2, null), "You are blocked in the TicketShop. Please contact the support."),
                    x_2.a(TranslationKeys.errorKeyDefault(TranslationKeys.INSTANCE, ErrorCode.UserDataOrganizationNameNotAvailable, null, 2, null), "Your user data cannot be fully loaded. Please log out of the app and log in again. Note: You will need your current password to do this."),
                    x_2.a(TranslationKeys.INSTANCE.errorKey(ErrorCode.UserDataOrganizationNameNotAvailable, CheckAction.CheckIn), "You cannot check in because your user data was not fully loaded. Please log out of the app and log in again. Note: You will need your current password to do this."),
                    x_2.a(TranslationKeys.errorKeyDefault(TranslationKeys.INSTANCE, ErrorCode.UserNotLoggedIn, null, 2, null), "Please log in."),
                    x_2.a(TranslationKeys.INSTANCE.errorKey(ErrorCode.UserNotLoggedIn, CheckAction.CheckIn), "Please log in to check in."),
                    x_2.a(TranslationKeys.INSTANCE.notificationKey(NotificationType.CheckOutFinished), "You were successfully checked out at %Date% at %Time% at %Stop%."),
                    x_2.a(TranslationKeys.INSTANCE.notificationKey(NotificationType.CheckOutStarted), "You are now checked out at the %Stop% stop."),
                    x_2.a(TranslationKeys.INSTANCE.notificationKey(NotificationType.DetectedMockLocation), "An attempt was made to manipulate the GPS location using third party software. This is not allowed due to the terms of use. You will therefore be checked out. You can view your ticket information and prices via \"My Rides\"."),
                    x_2.a(TranslationKeys.INSTANCE.notificationKey(NotificationType.ExitVehicleNoTransitStationBeOut), "You have reached your destination, you have been checked out."),
                    x_2.a(TranslationKeys.INSTANCE.notificationKey(NotificationType.ExitVehicleNoTransitStationSuggestion), "Did you exit the vehicle? Remember to check out at the end of the ride."),
                    x_2.a(TranslationKeys.INSTANCE.notificationKey(NotificationType.LeftValidTrafficNetwork), "You have left the fare area. You no longer have a valid ticket for this trip."),
                    x_2.a(TranslationKeys.INSTANCE.notificationKey(NotificationType.MaxStopStayDurationExceeded), "You have exceeded the maximum wait time of %MaxDuration% minutes. You will now be checked out. If you wish to continue your journey, you will need to check in again."),
                    x_2.a(TranslationKeys.INSTANCE.notificationKey(NotificationType.MaxStopStayDurationExceededLastWarning), "You have not left the location for %CurrentDuration% minutes. After %MaxDuration% minutes, your ticket will expire and you will be automatically checked out. After that you will have to check in again!"),
                    x_2.a(TranslationKeys.INSTANCE.notificationKey(NotificationType.MaxStopStayDurationExceededWarning), "You have not left the location for %CurrentDuration% minutes. Do you want to continue the trip?"),
                    x_2.a(TranslationKeys.INSTANCE.notificationKey(NotificationType.MaxTravelTimeExceeded), "You have exceeded the maximum travel time of %MaxDuration% minutes. You are now checked out. If you want to continue your ride, you will need to check in again."),
                    x_2.a(TranslationKeys.INSTANCE.notificationKey(NotificationType.MaxTravelTimeExceededLastWarning), "You have been traveling by buses and trains for %CurrentDuration% minutes. After %MaxDuration% minutes, your ticket expires and you are automatically checked out. After that you will have to check in again!"),
                    x_2.a(TranslationKeys.INSTANCE.notificationKey(NotificationType.MaxTravelTimeExceededWarning), "You have been traveling on buses and trains for %CurrentDuration% minutes. After %MaxDuration% minutes, your ticket will expire."),
                    x_2.a(TranslationKeys.INSTANCE.notificationKey(NotificationType.MissingLocationPermission), "Missing permission to access location services. You are now checked out."),
                    x_2.a(TranslationKeys.INSTANCE.notificationKey(NotificationType.RemindToCheckOut), "Are you still traveling by bus or train? Do you want to continue your journey?"),
                    x_2.a(TranslationKeys.INSTANCE.notificationKey(NotificationType.StoppedUsingPublicTransportBeOut), "You will be checked out at %Stop% now."),
                    x_2.a(TranslationKeys.INSTANCE.notificationKey(NotificationType.StoppedUsingPublicTransportSuggestion), "Did you get out of the vehicle? Remember to check out at the end of the ride."),
                    x_2.a(TranslationKeys.INSTANCE.notificationKey(NotificationType.StoppedUsingPublicTransportWarning), "Obviously, you are no longer traveling by bus or train. You will be checked out at %Stop% in 2 minutes."),
                    x_2.a("Notification.Action.CheckOut", "Check out"),
                    x_2.a("Notification.Action.Continue", "Continue"),
                    x_2.a("Notification.Service.Started", "Your check-in is being processed..."),
                    x_2.a("Notification.Service.CheckedIn", "Check-in active since -time- on -date- from -from-")
            ))
    );

    /**
     * The table is built once per NotificationMessages instance because the field is not static.
     * Every call returns that same map, and nothing is copied or rebuilt here.
     */
    @Override
    public Map<String, Map<String, String>> getMessages() {
        return messages;
    }
}
