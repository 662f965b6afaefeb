package app.localization

import app.messages2.MessageSource
import app.messages2.NotificationMessages

/** The texts for the VRR organization; the project holds no VRR-specific entries, so they are the notification texts. */
class VrrMessages : MessageSource by NotificationMessages()
