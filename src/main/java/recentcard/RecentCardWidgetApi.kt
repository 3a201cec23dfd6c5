package recentcard

/**
 * The recent files card's service, as RouterUtil looks it up by name; this program binds none.
 */
interface RecentCardWidgetApi
