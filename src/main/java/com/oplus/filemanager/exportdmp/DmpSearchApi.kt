/*
 * Exposes the DMP search service contract as a singleton that logs each call and forwards it
 * unchanged to SearchHelper, so callers reach the SDK-backed search only through this object.
 */
package com.oplus.filemanager.exportdmp

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.util.Log
import dmpsearch.DmpSearchService

object DmpSearchApi : DmpSearchService {
    override fun checkState(activity: Activity) {
        Log.i("DmpSearchApi", "checkState $activity")
        SearchHelper.checkState(activity)
    }

    override fun getCursor(searchKey: String?): Cursor? {
        Log.i("DmpSearchApi", "getCursor searchKey $searchKey")
        return SearchHelper.getCursor(searchKey)
    }

    override fun buildRewriteQueries(searchKey: String?): Collection<String> {
        Log.i("DmpSearchApi", "buildRewriteQueries mSearchKey $searchKey")
        return SearchHelper.buildRewriteQueries(searchKey)
    }

    override fun initClient() {
        Log.i("DmpSearchApi", "initClient")
        SearchHelper.initClient()
    }

    override fun isCustomCursor(cursor: Cursor): Boolean {
        return SearchHelper.isCustomCursor(cursor)
    }

    override fun shouldLoadDmp(): Boolean {
        Log.i("DmpSearchApi", "isShouldLoadDMP")
        return SearchHelper.shouldLoadDmp()
    }

    /**
     * Synchronized on this object, so two concurrent initialisation calls run SearchHelper.init
     * one after the other instead of overlapping.
     */
    @Synchronized
    override fun initDmpSdk(context: Context): Boolean {
        Log.d("DmpSearchApi", "initDmpSdk")
        return SearchHelper.init(context)
    }

}
