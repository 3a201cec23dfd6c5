/*
 * Registers the SelroNorApi object as the Koin singleton for ISelroNor, created as soon as Koin
 * starts.
 */
package di.selronor

import com.oplus.filemanager.interfaze.selronor.ISelroNor
import com.oplus.selronor.api.SelroNorApi
import org.koin.dsl.module

/**
 * 提供文件打开时间模块
 *
 */
object SelroNorModule{

    val selroNorModule = module {
        single<com.oplus.filemanager.interfaze.selronor.ISelroNor>(createdAtStart = true) {
            SelroNorApi
        }
    }
}
