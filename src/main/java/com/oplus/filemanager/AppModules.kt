/*
 * Gathers every Koin module of the program into one list for Koin to load. Most entries are
 * modules declared by the other libraries and read from their holders or builders. The inline
 * modules at the end bind interfaces to the classes and objects that implement them, so the
 * screens can look up an interface without knowing which library serves it. A binding written with
 * a bare name hands out that one existing object, while a binding with a constructor call lets
 * Koin build the instance.
 */
package com.oplus.filemanager

import app.di.KoinModuleHolder
import app.di2.CoreModule
import app.di3.KoinModules as SuperAppKoinModules
import app.di4.DfmKoinModule
import app.setting.api.SettingApiImpl
import app.toolbar.ToolbarLayoutListener
import com.oplus.filemanager.category.apk.CategoryApkApi
import com.oplus.filemanager.interfaze.categoryapk.ICategoryApkApi
import app.remotedevice.di.RemoteDeviceModule
import com.oplus.filemanager.account.di.AutoDIForHeytapAccount
import com.oplus.filemanager.exportdmp.di.DmpLibDI
import com.oplus.filemanager.exportdmp.di.ExportAppSwitchLibDI
import com.oplus.filemanager.oaps.di.AutoDIForOapsLib
import com.oplus.filemanager.shortcutfolder.di.AutoDIForShortcutFolder
import com.oplus.fileservice.di.AutoDIForFileService
import di.MainModule
import di2.KoinModules as RemoteDeviceKoinModules
import di.ProviderModule
import di.data.DataModule
import di.selronor.SelroNorModule
import di.service.ServiceModule
import filebrowser.di.FileBrowserModule
import org.koin.core.module.Module
import org.koin.dsl.module
import categoryapi.CategoryApi
import com.oplus.filemanager.category.audiovideo.CategoryAudioVideoApi
import com.oplus.filemanager.category.document.CategoryDocumentApi
import com.oplus.filemanager.category.document.DocumentExtensionTypeApi
import com.velvatra.categorycompress.CategoryBelnoTo
import compress.CategoryCompressApi
import document.DocumentCategoryHandler
import extension.FileExtensionConfig
import com.oplus.filemanager.clouddrive.CloudDriveServiceImpl
import service.CloudDriveService
import app.share.TouchShareApiImpl
import com.oplus.filemanager.interfaze.touchshare.TouchShareHandler
import fragment.FragmentLauncher
import com.oplus.filemanager.addfilepanel.AddFileController
import belnoto.CompressPreviewApiImpl
import preview.PreviewApi
import app.fileop.FileOperator
import app.filemanager.ops.FileOperations
import app.fileops.bridge.MediaPushBridge
import app.preview.MediaPushOperate
import com.velvatra.fileoperate.FileOperateApi
import preview.factory.PreviewProviderImpl
import connectapi.IPCConnectApi
import com.oplus.filemanager.pcconnect.PCConnectPanel

/**
 * The Koin modules of the main program, as FileManagerApplication loads them at start.
 */
object AppModules {

    /**
     * Expression body: each call builds the list anew. It calls FileBrowserModule.getModule() and
     * DfmKoinModule.getModule() again, constructs a new DmpLibDI, and creates fresh Module objects
     * for every inline module block.
     */
    fun modules(): List<Module> = listOf(
        MainModule.mainModule,
        ProviderModule.providerModule,
        DataModule.module,
        ServiceModule.module,
        SelroNorModule.selroNorModule,
        FileBrowserModule.getModule(),
        CoreModule.coreModule,
        SuperAppKoinModules.module,
        RemoteDeviceKoinModules.module,
        DfmKoinModule.getModule(),
        RemoteDeviceModule.module,
        KoinModuleHolder.module,
        AutoDIForOapsLib.oapsLibModule,
        ExportAppSwitchLibDI.exportAppSwitchLibModule,
        DmpLibDI().dmpLibModule,
        AutoDIForHeytapAccount.accountModule,
        AutoDIForShortcutFolder.module,
        module(moduleDeclaration = AutoDIForFileService.AutoDIForFileServiceModule),
        // card: the cloud drive service the screens look up (the cloud app itself is absent).
        module { single<CloudDriveService> { CloudDriveServiceImpl() } },
        // pc: the PC and pad connection the screens ask through PCConnectAction.
        module { single<IPCConnectApi> { PCConnectPanel } },
        // The settings screen and the category pages register no module of their own.
        module {
            // The bare names here and below name existing objects, so a single returns that same
            // object on every lookup rather than building a new instance. Koin runs each lambda on
            // the first lookup of its type.
            single<ToolbarLayoutListener> { SettingApiImpl }
            single<ICategoryApkApi> { CategoryApkApi }
            single<CategoryApi> { CategoryAudioVideoApi }
            single<CategoryCompressApi> { CategoryBelnoTo }
            single<DocumentCategoryHandler> { CategoryDocumentApi }
            single<FileExtensionConfig> { DocumentExtensionTypeApi }
            // Unlike its neighbours, this binding constructs its implementation. Because it is a
            // single, Koin builds one TouchShareApiImpl on the first lookup and returns it on
            // every later one.
            single<TouchShareHandler> { TouchShareApiImpl() }
            // AddFileActivity's panel: a new controller for each activity.
            factory<FragmentLauncher> { AddFileController() }
            // CompressPreviewApiImpl, like the bindings below it, is an existing object that is
            // bound as is.
            single<PreviewApi> { CompressPreviewApiImpl }
            // preview: the main screen's preview pane, the drag-and-drop file operations and the
            // remote devices' pictures the preview asks for.
            single<FileOperator> { PreviewProviderImpl }
            // FileOperateApi answers every FileOperations lookup, and MediaPushBridge on the next
            // line answers every MediaPushOperate lookup, each with the same object.
            single<FileOperations> { FileOperateApi }
            single<MediaPushOperate> { MediaPushBridge }
        }
    )
}
