/*
 * Builds ordered category entries for two views: MainCategoryItem for the main page and
 * SideCategoryBean for the sidebar. The order comes from a JSON integer array stored under the
 * "class_item_type" preference; when that value is empty, ids 0 to 5 are used instead. Each entry
 * is filled from CategoryProvider lookups, and when the provider cannot be injected, every create
 * method returns null, so the lists come out empty. Stored id 14 is always skipped, and recent
 * items supply each main entry's lastModified by matching index.
 */
package com.oplus.filemanager.main.utils

import category.CategoryProvider
import category.MainCategoryItem
import com.velvatra.common.MyApplication
import com.velvatra.common.R
import com.velvatra.common.utils.InjectorUtils
import com.velvatra.common.utils.GsonUtil
import extension.FileExtensionConfig
import preference.PreferenceManager2
import app.sidebar2.SideCategoryBean

object ClassBeanUtil {

    private val classBeanApi = InjectorUtils.injectFactory<CategoryProvider>()

    /**
     * Nullable: a missing provider makes every create method return null and makes
     * isCategoryHidden return false.
     */
    private val categoryService = InjectorUtils.injectFactory<CategoryProvider>()

    private val filterSortService = InjectorUtils.injectFactory<FileExtensionConfig>()


    @JvmStatic
    fun createCategoryBeans(
        typeArray: Array<String>,
        recentMainCategoryItems: List<MainCategoryItem>?,
    ): List<MainCategoryItem> {
        val categoryBeans = ArrayList<MainCategoryItem>()
        // Items that come back null are dropped, so the result can hold fewer than six entries.
        for (category in 0 until 6) {
            val categoryItem = createCategoryBean(category, typeArray, recentMainCategoryItems)
            categoryItem?.let {
                categoryBeans.add(it)
            }
        }
        return categoryBeans
    }


    @JvmStatic
    fun getCategoryNameAndIcon(type: Int): Pair<String, Int> {
        return when (type) {
            1 -> Pair(
                MyApplication.getAppContext().getString(R.string.string_photos),
                R.drawable.ic_parent_child_category_pic
            )

            4 -> Pair(
                MyApplication.getAppContext().getString(R.string.string_videos),
                R.drawable.ic_parent_child_category_video
            )

            2 -> Pair(
                MyApplication.getAppContext().getString(R.string.string_audio),
                R.drawable.ic_parent_child_category_audio
            )

            3 -> Pair(
                MyApplication.getAppContext().getString(R.string.string_documents),
                R.drawable.ic_parent_child_category_doc
            )

            32 -> Pair(
                MyApplication.getAppContext().getString(R.string.string_compress),
                R.drawable.ic_parent_child_category_archive
            )

            16 -> Pair(
                MyApplication.getAppContext().getString(R.string.string_apk),
                R.drawable.ic_parent_child_category_apk
            )

            else -> Pair("", 0)
        }
    }

    @JvmStatic
    fun isCategoryHidden(i: Int): Boolean {
        // Returns true only when the provider exists and its order id list contains i.
        return categoryService?.getOrderIds()?.contains(i) ?: false
    }


    @JvmStatic
    fun loadCategoryBeans(recentItems: List<MainCategoryItem>? = null): ArrayList<MainCategoryItem> {
        // An empty default sends loading down the fixed 0 to 5 fallback below.
        val typeString =
            PreferenceManager2.getValue(MyApplication.getAppContext(), "class_item_type", "")
        val typeArray =
            MyApplication.getAppContext().resources.getStringArray(R.array.category_activity_title_new)

        val categoryBeans = ArrayList<MainCategoryItem>()
        if (typeString.isNotEmpty()) {
            // Ids are kept in stored order; a duplicated id yields a duplicated entry.
            val typeIds = GsonUtil.fromJson2(typeString, Array<Int>::class.java)
            typeIds.forEach { typeId ->
                if (typeId != 14) {
                    val categoryItem = createCategoryBean(typeId, typeArray, recentItems)
                    categoryItem?.let {
                        categoryBeans.add(it)
                    }
                }
            }
        } else {
            categoryBeans.addAll(createCategoryBeans(typeArray, recentItems))
        }
        return categoryBeans
    }

    @JvmStatic
    fun createCategoryBean(
        typeId: Int,
        typeArray: Array<String>,
        recentMainCategoryItems: List<MainCategoryItem>?,
    ): MainCategoryItem? {
        val service = categoryService ?: return null

        // The position's file type (1 pictures, 4 videos ...) picks its icon.
        val title = service.getTitleResId(typeId)
        // The summary is looked up by the title value, not by typeId.
        val count = service.getSummaryResId(title)
        val visible = service.getCategoryId(typeId)
        var lastModified = 0L
        // Takes the first recent item whose index equals typeId; for example, with indexes 3, 1, 3
        // and typeId 3, the earlier 3 wins, and with no match the value stays 0.
        if (recentMainCategoryItems != null) {
            recentMainCategoryItems
                .filter { item ->
                    item.index == typeId
                }.let { list ->
                    if (list.isNotEmpty()) {
                        lastModified = list[0].lastModified
                    }
                }
        }
        // typeArray[typeId] throws for an id outside the array; categoryType is set to the title
        // after construction.
        return MainCategoryItem(
            title,
            typeArray[typeId],
            count,
            lastModified,
            0,
            null,
            typeId,
            visible
        ).also { it.categoryType = title }
    }


    @JvmStatic
    fun loadCategoryItems(): ArrayList<SideCategoryBean> {
        val categoryItems = ArrayList<SideCategoryBean>()
        // Reads the same key as loadCategoryBeans, so the sidebar and main lists follow one order.
        val typeString =
            PreferenceManager2.getValue(MyApplication.getAppContext(), "class_item_type", "")

        if (typeString.isNotEmpty()) {
            val typeIds = GsonUtil.fromJson2(typeString, Array<Int>::class.java)
            typeIds.forEach { typeId ->
                if (typeId != 14) {
                    val categoryItem = createCategoryItem(typeId)
                    categoryItem?.let {
                        categoryItems.add(it)
                    }
                }
            }
        } else {
            // Same fallback ids as createCategoryBeans when nothing is stored.
            for (category in 0 until 6) {
                val categoryItem = createCategoryItem(category)
                categoryItem?.let {
                    categoryItems.add(it)
                }
            }
        }
        return categoryItems
    }

    @JvmStatic
    fun createCategoryItem(typeId: Int): SideCategoryBean? {
        val service = categoryService ?: return null

        val title = service.getTitleResId(typeId)
        // The second pair value is a drawable id; it is stored in the bean's count field.
        val (name, count) = getCategoryNameAndIcon(title)
        val visible = service.getCategoryId(typeId)
        val categoryItem = SideCategoryBean(title, 11).apply {
            this.count = count
            this.name = name
            visibleCount = visible
            // Every sidebar bean gets the same summary and timestamp placeholders, and rowCount
            // carries the position id.
            summary = "-1"
            timestamp = -1L
            rowCount = typeId
        }
        return categoryItem
    }


}
