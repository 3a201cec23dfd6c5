package startup

/**
 * The start-up feature module's entry, registered with Koin by that module when it is present.
 * The application only looks it up at start, so it has no members of its own here.
 */
interface StartupApi
