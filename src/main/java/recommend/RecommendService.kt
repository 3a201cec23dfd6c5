package recommend

/**
 * The recommendation service the main page's category entries look up before the recommended-apps
 * entry is added; the lookup is all its callers make of it.
 */
interface RecommendService
