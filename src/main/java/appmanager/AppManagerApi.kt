package appmanager

/**
 * The app manager module's service, as RouterUtil looks it up by name ("appManager"); this program binds none.
 */
interface AppManagerApi
