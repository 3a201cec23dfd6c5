package cloud

/**
 * The cloud document module's entry, registered with Koin by that module when it is present. The
 * application start and the search only look it up, so it has no members of its own here.
 */
interface CloudDocumentApi
