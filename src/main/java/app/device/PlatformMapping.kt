package app.device

/** Returns the local [Platform] constant. */
public fun PlatformSource.toPlatform(): Platform = Platform.Android
