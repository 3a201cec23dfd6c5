package callback

/**
 * A callback taking one value, called like a function; what it returns is up to the caller that
 * reads it (a thread name, or nothing).
 */
fun interface OneArgCallback {
    operator fun invoke(arg: Any?): Any?
}
