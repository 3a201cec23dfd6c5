package license

/**
 * The licence module's service, as RouterUtil looks it up by name; this program binds none.
 */
interface LicenseApi
