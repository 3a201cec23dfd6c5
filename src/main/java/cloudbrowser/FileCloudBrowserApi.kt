package cloudbrowser

import filemanager.navigation.BrowserCallbacks

/**
 * The cloud file pages (category types 2052 and 2053) as RouterUtil routes to them; this program binds none.
 */
interface FileCloudBrowserApi : BrowserCallbacks
