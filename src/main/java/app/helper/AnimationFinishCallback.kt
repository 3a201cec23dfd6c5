package app.helper

/** Told when a list's fade-out layout animation ends, before the items slide back in. */
fun interface AnimationFinishCallback {
    fun doSth()
}
