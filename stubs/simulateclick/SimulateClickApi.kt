package simulateclick

/**
 * Stand-in for the vendor's simulated-click service (it opens a search hit inside a third-party
 * app), which can't be had. Nothing registers an implementation, so callers find none and only log.
 */
interface SimulateClickApi
