/*
 * Extension lists for the file types that a third party has to handle, grouped by document kind;
 * getAllExtensions joins every group into one list.
 */
package com.velvatra.common

/**
 *第三方需要处理的文件扩展名
 */
object FileExtensions {
    //ppt扩展名
    @JvmStatic
    val presentationExtensions = arrayListOf(
        "ppt", "pot", "pps", "dps", "dpss", "dpt",
        "pptx", "potx", "ppsx", "pptm", "potm", "ppsm"
    )

    //word文档扩展名
    @JvmStatic
    val documentExtensions = arrayListOf(
        "doc", "dot", "wps", "wpss", "wpt", "docx",
        "dotx", "docm", "dotm", "rtf", "txt", "log", "lrc", "c", "cpp", "h", "asm", "s", "java", "asp", "bat",
        "bas", "prg", "cmd"
    )

    //excel表格扩展名
    @JvmStatic
    val spreadsheetExtensions = arrayListOf(
        "xls", "xlt", "et", "ets", "ett", "xlsx",
        "xltx", "csv", "xlsb", "xlsm", "xltm", "xml", "htm", "mht", "mhtm", "mhtml"
    )

    //pdf扩展名
    @JvmStatic
    val pdfExtensions = arrayListOf("pdf")

    //iwork扩展名
    @JvmStatic
    val iWorkExtensions = arrayListOf("key", "pages", "numbers")

    //cad文档扩展名
    @JvmStatic
    val cadExtensions = arrayListOf("dwg", "dxf")

    //markdown扩展名
    @JvmStatic
    val markdownExtensions = arrayListOf("md")

    //xmind思维导图扩展名
    @JvmStatic
    val xmindExtensions = arrayListOf("xmind")

    //psd图片扩展名
    @JvmStatic
    val psdExtensions = arrayListOf("psd")

    // ai图片扩展名
    @JvmStatic
    val aiExtensions = arrayListOf("ai")

    //visio文档扩展名
    @JvmStatic
    val visioExtensions = arrayListOf(
        "vsdx", "vsdm", "vstx", "vstm", "vssx",
        "vssm", "vsd", "vss", "vst", "vdw"
    )

    /**
     * Built on first access by appending the groups in this fixed order, so it is a snapshot.
     * Later changes to a group list, which are all mutable ArrayLists, do not reach it, and
     * entries are not de-duplicated.
     */
    private val allExtensionList by lazy {
        ArrayList<String>().apply {
            addAll(presentationExtensions)
            addAll(documentExtensions)
            addAll(spreadsheetExtensions)
            addAll(pdfExtensions)
            addAll(iWorkExtensions)
            addAll(cadExtensions)
            addAll(markdownExtensions)
            addAll(xmindExtensions)
            addAll(psdExtensions)
            addAll(aiExtensions)
            addAll(visioExtensions)
        }
    }

    /**
     * Returns the same cached ArrayList instance on every call, so anything a caller adds or
     * removes is seen by every other caller.
     */
    fun getAllExtensions(): java.util.ArrayList<String> {
        return allExtensionList
    }
}
