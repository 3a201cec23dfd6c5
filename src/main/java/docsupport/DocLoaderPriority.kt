package docsupport

/**
 * Orders providers by priority, the highest first.
 */
class DocLoaderPriority : Comparator<DocLoaderProvider> {
    override fun compare(first: DocLoaderProvider, second: DocLoaderProvider): Int =
        second.priority.compareTo(first.priority)
}
