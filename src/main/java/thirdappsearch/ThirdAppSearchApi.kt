package thirdappsearch

/**
 * The third-app search provider, taken from the Injector and handed to CloudDriveNotifier
 * (the global search's ThirdAppFileSearchLoader and the settings' function page). Callers
 * use no member of it.
 */
interface ThirdAppSearchApi
