package app.device

/** The platforms that the backends tell apart; this build runs on Android only. */
public enum class Platform { Android }

/** Something that names the platform it stands for; see [toPlatform]. */
public interface PlatformSource

/** The operating system the app runs on, as reported to the backends. */
public enum class OperatingSystem : PlatformSource { ANDROID }
