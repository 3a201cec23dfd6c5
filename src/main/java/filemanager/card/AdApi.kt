package filemanager.card

/**
 * The ad card module's entry, registered with Koin by that module when it is present.
 * The application and the router only look it up, so it has no members of its own here.
 */
interface AdApi
