package app.navigation

/** Keeps the navigation record in memory only (playback). */
class NavigationMemoryRecorder : EventLog()
