/*
 * Layers German and English error texts over the translation table of a fresh
 * NotificationMessages, keyed by an error code together with an optional check action. The
 * constructor passes the base table through Maps.mutableCopy, merges 20 entries into each of the
 * "de" and "en" maps, puts those maps back and keeps the result, which getTranslations then
 * returns. Languages other than de and en are left as the base returned them.
 * CountyTransitMessages, HarborTransitMessages and ValleyTransitMessages each start from this
 * table and replace only the UnknownError and UserBlocked texts, so any other key changed here
 * reaches them as well.
 */
package messages;

import java.util.Map;

import app.controller.ErrorCode;

import static entries.MessageFactory.create;

import util.Maps;

import app.messages2.CheckAction;
import app.messages2.MessageSource;
import app.messages2.NotificationMessages;
import app.messages2.TranslationKeys;

/**
 * Error messages layered over the entries of {@link NotificationMessages}.
 */
public final class SkylarkMessages implements MessageSource {
    /**
     * Maps a language code to a map from translation key to text; being final, it is assigned once
     * at the end of the constructor.
     */
    private final Map<String, Map<String, String>> translations;

    /**
     * Constructs a new {@link SkylarkMessages} instance.
     */
    public SkylarkMessages() {
        // Constructing NotificationMessages here means each SkylarkMessages instance, and each
        // message source built on one, builds its own base table rather than sharing one.
        final Map<String, Map<String, String>> messages = Maps.mutableCopy(new NotificationMessages().getTranslations());
        final Map<String, String> existingDe = messages.get("de");
        // A missing "de" entry falls back to Maps.emptyMap(), so German then holds just the 20
        // texts below and the null is never passed to mutableCopy.
        final Map<String, String> de = Maps.mutableCopy(existingDe == null ? Maps.emptyMap() : existingDe);
        // Both languages build their keys through this same TranslationKeys instance and the same
        // errorKey calls.
        final TranslationKeys keys = TranslationKeys.INSTANCE;
        // Each key comes from errorKey with an ErrorCode and either null or a CheckAction, and
        // putAll replaces any value the base already held under that key. InvalidTrafficNetwork,
        // LocationServicesDisabled, NoInternetConnection and MissingLocationPermission get three
        // keys each (null, CheckIn, CheckOut), while NoStopsNearby gets only CheckIn and CheckOut,
        // so its null-action key keeps whatever the base supplied, if anything. The three German
        // LocationServicesDisabled texts are word for word the same, so a change to one usually
        // belongs in all three.
        de.putAll(Maps.fromEntries(create(keys.errorKey(ErrorCode.ActiveCheckIn, null),
                "Stopp! Wir haben schon eine gültige Fahrerlaubnis von Ihnen – möglicherweise auf einem anderen Gerät!? "
                        + "Bitte checken Sie dort erst aus, damit Sie hier wieder einchecken können."),
                create(keys.errorKey(ErrorCode.DetectedMockLocation, null),
                        "Achtung! Es wird versucht, die GPS-Position Ihres Smartphones mittels Drittsoftware zu manipulieren. "
                                + "Das ist - gemäß unserer Nutzungsbedingungen - nicht erlaubt!"),
                create(keys.errorKey(ErrorCode.InvalidTrafficNetwork, null),
                        "Uups! Die ausgewählte Haltestelle liegt leider außerhalb des Skylark-Tarifgebietes."),
                create(keys.errorKey(ErrorCode.InvalidTrafficNetwork, CheckAction.CheckIn),
                        "Uups! Die ausgewählte Haltestelle liegt leider außerhalb des Skylark-Tarifgebietes. "
                                + "Ein Check-in ist damit nicht möglich."),
                create(keys.errorKey(ErrorCode.InvalidTrafficNetwork, CheckAction.CheckOut),
                        "Uups! Die ausgewählte Haltestelle liegt leider außerhalb des Skylark-Tarifgebietes. "
                                + "Ein Check-out ist damit nicht möglich."),
                create(keys.errorKey(ErrorCode.LocationServicesDisabled, null),
                        "Stopp! Bitte aktivieren Sie die Ortungsfunktion Ihres Smartphones, um Skylark nutzen zu können."),
                create(keys.errorKey(ErrorCode.LocationServicesDisabled, CheckAction.CheckIn),
                        "Stopp! Bitte aktivieren Sie die Ortungsfunktion Ihres Smartphones, um Skylark nutzen zu können."),
                create(keys.errorKey(ErrorCode.LocationServicesDisabled, CheckAction.CheckOut),
                        "Stopp! Bitte aktivieren Sie die Ortungsfunktion Ihres Smartphones, um Skylark nutzen zu können."),
                create(keys.errorKey(ErrorCode.MissingLocationPermission, null),
                        "Uups! Bitte aktivieren Sie die Ortungsfunktion Ihres Smartphones, um Skylark nutzen zu können."),
                create(keys.errorKey(ErrorCode.MissingLocationPermission, CheckAction.CheckIn),
                        "Stopp! Bitte aktivieren Sie die Ortungsfunktion Ihres Smartphones, um einchecken zu können."),
                create(keys.errorKey(ErrorCode.MissingLocationPermission, CheckAction.CheckOut),
                        "Stopp! Bitte aktivieren Sie die Ortungsfunktion Ihres Smartphones, um auschecken zu können."),
                create(keys.errorKey(ErrorCode.NoActiveCheckIn, null),
                        "Achtung! Diese Fahrt wurde bereits beendet. Wenn Sie Ihre Fahrt fortsetzen "
                                + "möchten, checken Sie bitte erneut ein. Ihre Fahrten werden in der Bestpreisabrechnung "
                                + "zusammengefasst, wenn möglich."),
                create(keys.errorKey(ErrorCode.NoInternetConnection, null),
                        "Uups! Es konnte leider keine Verbindung zum Internet hergestellt werden. Bitte prüfen Sie Ihre Datenverbindung."),
                create(keys.errorKey(ErrorCode.NoInternetConnection, CheckAction.CheckIn),
                        "Uups! Es konnte leider keine Verbindung zum Internet hergestellt werden. Ein Check-in ist daher nicht möglich. "
                                + "Bitte prüfen Sie Ihre Datenverbindung."),
                create(keys.errorKey(ErrorCode.NoInternetConnection, CheckAction.CheckOut),
                        "Uups! Es konnte leider keine Verbindung zum Internet hergestellt werden. Ein Check-out ist daher nicht möglich. "
                                + "Bitte prüfen Sie Ihre Datenverbindung."),
                create(keys.errorKey(ErrorCode.NoStopsNearby, CheckAction.CheckIn),
                        "Hoppla! Check-in ist nicht möglich, da keine Haltestelle in Ihrer Nähe ist. Gehen Sie bitte zur Haltestelle, an der Sie Ihre Fahrt beginnen möchten."),
                create(keys.errorKey(ErrorCode.NoStopsNearby, CheckAction.CheckOut),
                        "Hoppla! Es befindet sich keine Haltestelle in Ihrer Nähe. Um auschecken zu können, wählen Sie die nächstgelegene Haltestelle aus."),
                create(keys.errorKey(ErrorCode.RegistrationIncomplete, null),
                        "Stopp! Die Registrierung ist noch nicht abgeschlossen. Bitte hinterlegen Sie ein Abrechnungskonto."),
                create(keys.errorKey(ErrorCode.UnknownError, null),
                        "Hoppla! Hier ist leider ein Fehler aufgetreten. Bitte versuchen Sie es erneut. Sollte das Problem dauerhaft bestehen "
                                + "kontaktieren Sie den Support unter support@skylark.example oder 0800 000 111 0."),
                create(keys.errorKey(ErrorCode.UserBlocked, null),
                        "Sie sind im TicketShop gesperrt. Bitte kontaktieren Sie den Support unter 0800 000 111 0 oder support@skylark.example.")
        ));
        // Puts the merged German map under "de" in the table that becomes translations.
        messages.put("de", de);

        // English follows the same steps as German, including the empty-map fallback when the base
        // table has no "en" entry.
        final Map<String, String> existingEn = messages.get("en");
        final Map<String, String> en = Maps.mutableCopy(existingEn == null ? Maps.emptyMap() : existingEn);
        // The English list passes the same 20 error-code and action combinations in the same order
        // as the German one, so a key added to one language should be added to the other too.
        // Unlike German, the null-action LocationServicesDisabled text differs slightly in wording
        // from its CheckIn and CheckOut texts, which match each other.
        en.putAll(Maps.fromEntries(create(keys.errorKey(ErrorCode.ActiveCheckIn, null),
                "Stop! We already have a valid ticket from you - possibly on another device!? "
                        + "Please check out there first so you can check back in here."),
                create(keys.errorKey(ErrorCode.DetectedMockLocation, null),
                        "Attention! An attempt is being made to manipulate the GPS location of your smartphone using third-party software. "
                                + "This is - according to our terms of use - not allowed!"),
                create(keys.errorKey(ErrorCode.InvalidTrafficNetwork, null),
                        "Oops! Sorry, the selected stop is outside the Skylark fare area."),
                create(keys.errorKey(ErrorCode.InvalidTrafficNetwork, CheckAction.CheckIn),
                        "Oops! Sorry, the selected stop is outside the Skylark fare area. Check-in is thus not possible."),
                create(keys.errorKey(ErrorCode.InvalidTrafficNetwork, CheckAction.CheckOut),
                        "Oops! Sorry, the selected stop is outside the Skylark fare area. Check-out is thus not possible."),
                create(keys.errorKey(ErrorCode.LocationServicesDisabled, null),
                        "Stop! Please enable your smartphone's location feature to use Skylark."),
                create(keys.errorKey(ErrorCode.LocationServicesDisabled, CheckAction.CheckIn),
                        "Stop! Please enable the location feature on your smartphone to use Skylark."),
                create(keys.errorKey(ErrorCode.LocationServicesDisabled, CheckAction.CheckOut),
                        "Stop! Please enable the location feature on your smartphone to use Skylark."),
                create(keys.errorKey(ErrorCode.MissingLocationPermission, null),
                        "Oops! Please enable your smartphone's location feature to use Skylark."),
                create(keys.errorKey(ErrorCode.MissingLocationPermission, CheckAction.CheckIn),
                        "Stop! Please enable the location feature on your smartphone to be able to check in."),
                create(keys.errorKey(ErrorCode.MissingLocationPermission, CheckAction.CheckOut),
                        "Stop! Please enable the location feature on your smartphone to be able to check out."),
                create(keys.errorKey(ErrorCode.NoActiveCheckIn, null),
                        "Attention! This ride has already ended. If you want to continue your ride, please check in again. "
                                + "Your rides will be combined in the best price check-in, if possible."),
                create(keys.errorKey(ErrorCode.NoInternetConnection, null),
                        "Oops! Sorry, no connection to the Internet could be established. Please check your data connection."),
                create(keys.errorKey(ErrorCode.NoInternetConnection, CheckAction.CheckIn),
                        "Oops! Sorry, no connection to the Internet could be established. "
                                + "Therefore, check-in is not possible. Please check your data connection."),
                create(keys.errorKey(ErrorCode.NoInternetConnection, CheckAction.CheckOut),
                        "Oops! Sorry, no connection to the Internet could be established. "
                                + "Therefore, check-out is not possible. Please check your data connection."),
                create(keys.errorKey(ErrorCode.NoStopsNearby, CheckAction.CheckIn),
                        "Oops! Check-in is not possible because there is no stop near you. "
                                + "Please go to the stop where you want to start your journey."),
                create(keys.errorKey(ErrorCode.NoStopsNearby, CheckAction.CheckOut),
                        "Oops! There is no stop near you. To check out, select the nearest stop."),
                create(keys.errorKey(ErrorCode.RegistrationIncomplete, null),
                        "Stop! Registration is not yet complete. Please deposit a billing account."),
                create(keys.errorKey(ErrorCode.UnknownError, null),
                        "Oops! Sorry, an error has occurred here. Please try again. If the problem persists, "
                                + "contact support at support@skylark.example or 0800 000 111 0."),
                create(keys.errorKey(ErrorCode.UserBlocked, null),
                        "You are blocked in TicketShop. Please contact support at 0800 000 111 0 or support@skylark.example.")
        ));
        // Stores the merged English map under "en"; entries for any other language in messages are
        // not touched.
        messages.put("en", en);
        // The table is assigned only after both languages are merged, so getTranslations always
        // sees both sets of texts.
        translations = messages;
    }

    /**
     * Hands back the stored table itself, the same instance on every call; the other message
     * classes in this package read it through this method when they build their own tables.
     */
    @Override
    public Map<String, Map<String, String>> getTranslations() {
        return translations;
    }
}
