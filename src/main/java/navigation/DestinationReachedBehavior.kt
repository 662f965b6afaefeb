/*
 * Behavior on arrival; it keeps every default, so it returns nothing and has no actions.
 */
package navigation

import logging.Logger

class DestinationReachedBehavior(
    logger: Logger
) : Behavior(logger) {
}
