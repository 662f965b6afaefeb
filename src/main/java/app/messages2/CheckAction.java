package app.messages2;

import zb.a_2;
import zb.b_2;

/**
 * Passed to TranslationKeys.errorKey to select the check-in or check-out wording of an error text.
 */
public enum CheckAction {
    CheckIn,
    CheckOut;

    private static final a_2 entries = b_2.a(values());
}
