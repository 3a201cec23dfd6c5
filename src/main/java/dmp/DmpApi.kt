package dmp

/**
 * The DMP (third-party app file search) module's entry, registered with Koin by that module when it
 * is present. The application start and the router only look it up, so it has no members here.
 */
interface DmpApi
