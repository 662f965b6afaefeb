/*
 * Builds a translation table from a new SkylarkMessages and overwrites the German and English
 * texts for UnknownError and UserBlocked, each keyed with no check action. All merging is done in
 * the constructor, and getTranslations just returns the finished table. Other keys and languages
 * keep the values SkylarkMessages gave them.
 */
package messages;

import java.util.Map;

import app.controller.ErrorCode;

import static entries.MessageFactory.create;

import util.Maps;

import app.messages2.MessageSource;
import app.messages2.TranslationKeys;

/**
 * {@link SkylarkMessages} with its own support contact.
 */
public final class ValleyTransitMessages implements MessageSource {
    private final Map<String, Map<String, String>> translations;

    /**
     * Constructs a new {@link ValleyTransitMessages} instance.
     */
    public ValleyTransitMessages() {
        // A new SkylarkMessages, and with it a new NotificationMessages, is constructed for every
        // ValleyTransitMessages instance.
        final Map<String, Map<String, String>> messages = Maps.mutableCopy(new SkylarkMessages().getTranslations());
        final Map<String, String> existingDe = messages.get("de");
        // With no inherited "de" map, German starts empty and ends up containing only the two
        // texts below.
        final Map<String, String> de = Maps.mutableCopy(existingDe == null ? Maps.emptyMap() : existingDe);
        final TranslationKeys keys = TranslationKeys.INSTANCE;
        // putAll replaces just these two German values and keeps the remaining inherited keys.
        de.putAll(Maps.fromEntries(create(keys.errorKey(ErrorCode.UnknownError, null),
                "Hoppla! Hier ist leider ein Fehler aufgetreten. Bitte versuchen Sie es erneut. Sollte das Problem dauerhaft bestehen "
                        + "kontaktieren Sie den Support unter support@valley-transit.example oder 0800 1 23 45 67 (kostenlos aus allen deutschen Netzen)."),
                create(keys.errorKey(ErrorCode.UserBlocked, null),
                        "Sie sind im TicketShop gesperrt. Bitte kontaktieren Sie den Support unter "
                                + "support@valley-transit.example oder 0800 1 23 45 67 (kostenlos aus allen deutschen Netzen).")
        ));
        messages.put("de", de);

        final Map<String, String> existingEn = messages.get("en");
        // English mirrors the German steps, falling back to an empty map if "en" is absent.
        final Map<String, String> en = Maps.mutableCopy(existingEn == null ? Maps.emptyMap() : existingEn);
        en.putAll(Maps.fromEntries(create(keys.errorKey(ErrorCode.UnknownError, null),
                "Oops! Sorry, an error has occurred here. Please try again. If the problem persists, "
                        + "please contact support at support@valley-transit.example or 0800 1 23 45 67 (free from all German networks)."),
                create(keys.errorKey(ErrorCode.UserBlocked, null),
                        "You are blocked in TicketShop. Please contact support at support@valley-transit.example "
                                + "or 0800 1 23 45 67 (free from all German networks).")));
        messages.put("en", en);
        translations = messages;
    }

    @Override
    public Map<String, Map<String, String>> getTranslations() {
        // Returns the same stored table on every call.
        return translations;
    }
}
