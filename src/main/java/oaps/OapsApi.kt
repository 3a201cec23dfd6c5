package oaps

/**
 * The app store link module's service, as RouterUtil looks it up by name; this program binds none.
 */
interface OapsApi
