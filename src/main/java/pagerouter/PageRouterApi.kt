package pagerouter

import filemanager.navigation.BrowserCallbacks

/**
 * The page of category type 1003 as RouterUtil routes to it; this program binds none.
 */
interface PageRouterApi : BrowserCallbacks
