package app.helper

/** Told once a list's layout animation has run to its end. */
fun interface AnimationEndCallback {
    fun onComplete()
}
