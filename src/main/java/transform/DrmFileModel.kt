package transform

/**
 * A Glide model for a file of the DRM type (local type 1610612736): the file's path, loaded
 * through [DrmFileModelLoaderFactory] instead of as a plain file Uri.
 */
data class DrmFileModel(val path: String)
