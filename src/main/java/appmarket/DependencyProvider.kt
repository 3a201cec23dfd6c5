package appmarket

/**
 * The app market module's service, as RouterUtil looks it up by name ("AppMarketManager"); this program binds none.
 */
interface DependencyProvider
