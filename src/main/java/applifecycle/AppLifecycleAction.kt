package applifecycle

/**
 * The action the application looks up in Koin when it comes to the foreground or goes to the
 * background; null when no module provides it.
 */
interface AppLifecycleAction
