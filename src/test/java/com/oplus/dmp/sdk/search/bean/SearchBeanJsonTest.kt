/*
 * Checks the params strings that search filters, sorters and recall strategies build. Most are
 * parsed back as JSON and their keys compared, while HitTermFilter's is compared as a plain
 * comma-separated list. CommonBriefGroupSorter's JSON is read from its private field through
 * reflection. The plain Application config keeps Robolectric from starting the program's own
 * application class.
 */
package com.oplus.dmp.sdk.search.bean

import android.app.Application
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The filters, sorters and recall strategies go to the index service as JSON strings.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SearchBeanJsonTest {
    @Test
    fun folderFilterSendsEqualAndFileFilterNotEqual() {
        // The FOLDER type yields conditionName Equal against the base "folder", and the FILE type
        // yields NotEqual.
        val folder = JSONObject(FileFolderFilter(FileFolderFilter.FileType.FOLDER).params)
        assertEquals("Equal", folder.getString("conditionName"))
        assertEquals("folder", folder.getString("base"))
        val file = FileFolderFilter(FileFolderFilter.FileType.FILE)
        assertEquals("NotEqual", JSONObject(file.params).getString("conditionName"))
        assertEquals("FileFolderFilter", file.name)
        // FileFolderFilter carries Filter.UNUSED_FIELD as its field name rather than a real field,
        // and its name is its class's simple name.
        assertEquals(Filter.UNUSED_FIELD, file.fieldName)
    }

    @Test
    fun briefFilterKeepsFieldAndCondition() {
        val filter = CommonBriefFilter("briefTime", InRange("1", "9"))
        assertEquals("briefTime", filter.fieldName)
        val params = JSONObject(filter.params)
        assertEquals("InRange", params.getString("conditionName"))
        // InRange("1", "9") keeps its bounds as strings, so end comes back as "9".
        assertEquals("9", params.getString("end"))
    }

    @Test
    fun hitTermFilterOrdersPercentLimitCount() {
        // The arguments are given as (3, 10, 0.5) but come out as "0.5,10,3": the percent first,
        // then the limit, then the count, joined by commas with no spaces.
        assertEquals("0.5,10,3", HitTermFilter(3, 10, 0.5).params)
    }

    @Test
    fun recallStrategiesCarryTheirExpression() {
        val expr = SearchExpr.Builder().orHave(SearchTerm("report", "searchName")).build()
        val strategy = DefaultRecallStrategy(expr)
        // DefaultRecallStrategy reports priority 1, and the term given to orHave appears as the
        // first element of orOperands.
        assertEquals(1, strategy.priority)
        val term = JSONObject(strategy.params).getJSONArray("orOperands").getJSONObject(0)
        assertEquals("report", term.getString("term"))
        assertEquals(true, JSONObject(FullRecallStrategy(2).params).getBoolean("fullSearch"))
    }

    @Test
    fun groupSorterNestsMainAndSubSorters() {
        val sorter = CommonBriefGroupSorter(CommonBriefSorter("briefTime"), mapOf("a" to FileFolderSorter(SortOrder.ASC)))
        // The sorter's JSON is only reachable through its private field "field", so reflection
        // reads it.
        val field = sorter.javaClass.getDeclaredField("field")
        field.isAccessible = true
        val json = JSONObject(field.get(sorter) as String)
        assertEquals("briefTime", json.getJSONObject("mainSorter").getString("field"))
        // The main sorter was given only a field and still comes out with order DESC, while the
        // sub-sorter keeps the ASC it was built with under its map key "a".
        assertEquals("DESC", json.getJSONObject("mainSorter").getString("order"))
        assertEquals("ASC", json.getJSONObject("subSorters").getJSONObject("a").getString("order"))
    }
}
