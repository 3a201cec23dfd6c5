package advert

/**
 * The advert module's entry, registered with Koin by that module when it is present. Callers only
 * look it up, so it has no members of its own here.
 */
interface AdvertApi

/** The same entry under the name the settings screen uses. */
typealias IAdvertApi = AdvertApi
