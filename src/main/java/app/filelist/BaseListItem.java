/*
 * An abstract file item that adds nothing to FileItem2.
 */
package app.filelist;

public abstract class BaseListItem extends FileItem2 {
}
