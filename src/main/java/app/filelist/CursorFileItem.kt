/*
 * Forms a base for file items built from a database Cursor row: the cursor constructor passes the
 * row straight to the subclass's bindCursor.
 */
package app.filelist

import android.database.Cursor
import android.net.Uri

abstract class CursorFileItem : FileItem2 {

    var id: Int? = null

    constructor(cursor: Cursor, mediaUri: Uri?) : super() {
        bindCursor(cursor, mediaUri)
    }

    constructor() : super()

    abstract fun bindCursor(cursor: Cursor, mediaUri: Uri?)

    fun getRowId(): Int? = id

    fun setIdProperty(newId: Int?) {
        this.id = newId
    }
}
