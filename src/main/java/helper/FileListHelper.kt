package helper

/**
 * The label list page's file-list helper. The page creates it lazily; it holds no state of its
 * own yet (the page opens files and checks that they still exist itself).
 */
class FileListHelper
