package questionnaire

/**
 * The questionnaire feature that the application looks up in Koin once the user has agreed to
 * the privacy policy; null when no module provides it.
 */
interface QuestionnaireAction
