package com.oplus.filemanager

import app.lifecycle.ActivityStateListener
import categoryapi.CategoryApi
import com.oplus.filemanager.category.albumset.CategoryAlbumSetApi
import com.oplus.filemanager.category.apk.CategoryApkApi
import com.oplus.filemanager.category.audiovideo.CategoryAudioVideoApi
import com.oplus.filemanager.category.document.CategoryDocumentApi
import com.oplus.filemanager.interfaze.categoryapk.ICategoryApkApi
import com.velvatra.common.utils.Injector
import document.DocumentCategoryHandler
import org.junit.Assert.assertSame
import org.junit.After
import org.junit.Test
import org.koin.core.context.stopKoin
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The Koin graph FileManagerApplication starts from AppModules hands the main category page
 * (MainCategoryViewModel) the feature APIs it opens its entries through.
 */
@RunWith(RobolectricTestRunner::class)
class AppModulesTest {

    // Each test builds a new FileManagerApplication, which starts Koin; the JVM's Koin is global.
    @After
    fun stopKoinOfThisApplication() = stopKoin()

    @Test
    fun applicationKoinResolvesTheApisTheMainCategoryPageInjects() {
        assertSame(CategoryApkApi, Injector.injectFactory<ICategoryApkApi>())
        assertSame(CategoryAlbumSetApi, Injector.injectFactory<ActivityStateListener>())
        assertSame(CategoryAudioVideoApi, Injector.injectFactory<CategoryApi>())
        assertSame(CategoryDocumentApi, Injector.injectFactory<DocumentCategoryHandler>())
    }
}
