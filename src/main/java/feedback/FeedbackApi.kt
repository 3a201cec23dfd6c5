package feedback

/**
 * The feedback module's service, as RouterUtil looks it up by name ("FeedBack"); this program binds none.
 */
interface FeedbackApi
