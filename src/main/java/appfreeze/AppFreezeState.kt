package appfreeze

/** The freeze state of an installed app. */
enum class AppFreezeState {
    NORMAL,
    FROZEN
}
