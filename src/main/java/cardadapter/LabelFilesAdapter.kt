/*
 * Shows a label's files as single text cells, one per file. setFiles swaps the list and redraws
 * everything.
 */
package cardadapter

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.filelist.FileItem2

/** The preview of a label's files in the label card's setting panel: one cell with the file's name per file. */
class LabelFilesAdapter(private val context: Context, private var files: List<FileItem2>) :
    RecyclerView.Adapter<LabelFilesAdapter.FileViewHolder>() {

    fun setFiles(newFiles: List<FileItem2>) {
        // The list is replaced, not copied, and every cell is rebound.
        files = newFiles
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = files.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        val name = TextView(context).apply {
            // RecyclerView layout params, so the cell fills the row's width.
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            gravity = Gravity.CENTER
            maxLines = 2
            // Middle ellipsis keeps both the name's start and its extension visible within two
            // lines.
            ellipsize = TextUtils.TruncateAt.MIDDLE
        }
        return FileViewHolder(name)
    }

    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
        // The position indexes whatever list the last setFiles supplied.
        holder.name.text = files[position].fileName
    }

    class FileViewHolder(val name: TextView) : RecyclerView.ViewHolder(name)
}
