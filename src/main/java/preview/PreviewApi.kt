package preview

/**
 * The archive preview service, as RouterUtil looks it up by name ("CompressPreview"); this program binds none.
 */
interface PreviewApi
