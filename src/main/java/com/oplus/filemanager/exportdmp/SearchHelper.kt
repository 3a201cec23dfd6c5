/*
 * Builds and runs file searches against the DMP SDK and tracks whether that SDK can be used. init
 * configures the SDK and then records three availability flags, which shouldLoadDmp later
 * combines. initClient fetches the search proxy and analyzer that getCursor and getTerms need, so
 * both stay inert until it has run. getCursor analyzes the query into terms and builds three
 * substring recall strategies plus a term-based default one. It then attaches sorters, columns,
 * paging, filters and highlighters, and hands the request to the proxy.
 */
package com.oplus.filemanager.exportdmp

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.text.TextUtils
import app.compat.FeatureCompat
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.VersionUtils
import com.oplus.dmp.sdk.InitConfig
import com.oplus.dmp.sdk.analyzer.IAnalyzer
import com.oplus.dmp.sdk.analyzer.local.dict.entity.LocalAnalyzerConfigure
import com.oplus.dmp.sdk.index.IndexProxyV2
import com.oplus.dmp.sdk.index.IndexState
import com.oplus.dmp.sdk.querypreprocess.PreProcessType
import com.oplus.dmp.sdk.querypreprocess.QueryPreProcessorHelper
import com.oplus.dmp.sdk.search.bean.CommonBriefSorter
import com.oplus.dmp.sdk.search.bean.DefaultRecallStrategy
import com.oplus.dmp.sdk.search.bean.FileFolderSorter
import com.oplus.dmp.sdk.search.bean.HitTermNumberFilter
import com.oplus.dmp.sdk.search.bean.RecallStrategy
import com.oplus.dmp.sdk.search.bean.RecallStrategyScoreSorter
import com.oplus.dmp.sdk.search.bean.RecallTypeGroupSorter
import com.oplus.dmp.sdk.search.bean.RecallTypeSorter
import com.oplus.dmp.sdk.search.bean.SearchExpr
import com.oplus.dmp.sdk.search.bean.SearchTerm
import com.oplus.dmp.sdk.search.bean.SearchTerm.MatchPattern
import com.oplus.dmp.sdk.search.bean.SortOrder
import com.oplus.dmp.sdk.search.bean.SubstringMatchRecallStrategy
import com.oplus.dmp.sdk.search.bean.SubstringMatchRecallStrategyParam
import com.oplus.dmp.sdk.search.bean.SubstringMatchRecallStrategyParam.FieldRelation
import com.oplus.dmp.sdk.search.bean.v2.FileHighlighter
import com.oplus.dmp.sdk.search.engine.CustomCursor
import com.oplus.dmp.sdk.search.engine.SearchProxyV2
import com.oplus.dmp.sdk.search.engine.StandardSearchRequest

object SearchHelper {
    /**
     * Both stay null until initClient fills them; while analyzer is null getTerms returns no
     * terms, and getCursor then returns null.
     */
    private var searchProxy: SearchProxyV2? = null
    private var analyzer: IAnalyzer? = null
    private val recallTypes: IntArray = intArrayOf(4)
    /**
     * Read once when the object is first used; when true, shouldLoadDmp returns false regardless
     * of the availability flags.
     */
    private var isDmpDisabled: Boolean = FeatureCompat.isFoldNotSmall()

    /**
     * These three flags start false and are set only by checkServiceAvailability, which runs at
     * the end of init, so shouldLoadDmp reports false before init.
     */
    private var isServiceAvailable: Boolean = false
    private var isRemoteServiceAvailable: Boolean = false
    private var isAnalyzerAvailable: Boolean = false

    /**
     * matchType codes for buildRecallStrategy; any other value, such as the 2 used for the fuzzy
     * strategy in getCursor, takes the else branch.
     */
    private const val StrategyName = 0
    private const val StrategyPath = 1

    /**
     * A missing analyzer, an exception from analyze, or a result without analyzed terms all give
     * an empty list, which makes getCursor stop early.
     */
    @JvmStatic
    fun getTerms(query: String?): List<String> {
        FileManagerLog.info("SearchHelper", "get terms")
        val términos: MutableList<String> = ArrayList()
        val analyzedResult = runCatching {
            analyzer?.analyze(query)
        }.onFailure {
            FileManagerLog.debugWithTag("SearchHelper", "buildAnalyzedTerms :${it.message}")
        }.getOrNull()
        val terms = analyzedResult?.originalQueryAnalyzeResult?.analyzedTerms
        if (terms != null) {
            for (term in terms) {
                val word: String = term.getWord()
                términos.add(word)
                FileManagerLog.debugWithTag("SearchHelper", "term_word :${term.word}")
            }
        }
        return términos
    }

    @JvmStatic
    fun buildRecallStrategy(query: String?, matchType: Int): RecallStrategy {
        val param: SubstringMatchRecallStrategyParam?
        when (matchType) {
            StrategyName -> param = SubstringMatchRecallStrategyParam(
                query,
                MatchPattern.SUBSTRING,
                FieldRelation.AND,
                true,
                "title"
            )

            StrategyPath -> param = SubstringMatchRecallStrategyParam(
                query,
                MatchPattern.SUBSTRING,
                FieldRelation.AND,
                false,
                "title"
            )

            else -> param = SubstringMatchRecallStrategyParam(
                query, MatchPattern.SUBSTRING, FieldRelation.AND, true
            )
        }
        return SubstringMatchRecallStrategy(param)
    }

    /**
     * Collects alternative query strings from the SDK's normalisation, error-correction and
     * synonym preprocessing.
     */
    @JvmStatic
    fun buildRewriteQueries(query: String?): List<String> {
        // Queries containing an ASCII or full-width percent sign get no rewrites, so they are
        // searched with their analyzed terms alone.
        if (query?.contains("%") == true || query?.contains("％") == true) {
            return ArrayList()
        }
        val helper = QueryPreProcessorHelper(PreProcessType.NORMALIZE, PreProcessType.ERROR_CORRECT, PreProcessType.SYNONYM)
        val processedContext = helper.doPreProcess(query)
        val queryList: MutableList<String> = ArrayList()
        for (data in processedContext.results) {
            // Only results whose type is 3 are kept, and empty rewritten strings are dropped, so
            // the returned list can be empty.
            if (data.type == 3) {
                FileManagerLog.debugWithTag("SearchHelper", "add rewrittenQuery:${data.rewrittenQuery}")
                if (!TextUtils.isEmpty(data.rewrittenQuery)) {
                    queryList.add(data.rewrittenQuery)
                }
            }
        }
        return queryList
    }

    /**
     * Asks for index permission through the activity only when the file index reports no
     * permission; any other state is just logged.
     */
    @JvmStatic
    fun checkState(activity: Activity) {
        FileManagerLog.debugWithTag("SearchHelper", "dmpsearch checkState")
        val indexProxy = IndexProxyV2("file")
        val indexState = indexProxy.getState()
        FileManagerLog.debugWithTag("SearchHelper", "indexState: $indexState")
        if (indexState === IndexState.INDEX_STATE_NO_PERMISSION) {
            FileManagerLog.debugWithTag("SearchHelper", "indexState: INDEX_STATE_NO_PERMISSION")
            indexProxy.requestPermission(activity)
        }
    }

    /**
     * Returns null when the query yields no analyzed terms or when no search proxy has been set by
     * initClient.
     */
    @JvmStatic
    fun getCursor(query: String?): Cursor? {
        FileManagerLog.info("SearchHelper", "getCursor start")
        val request: StandardSearchRequest = StandardSearchRequest()
        val rewriteQueries = buildRewriteQueries(query)
        val terms = getTerms(query)
        if (terms.isEmpty()) {
            return null
        }
        request.setOriginQuery(query)
        val recallStrategies: MutableList<RecallStrategy> = java.util.ArrayList()
        FileManagerLog.info("SearchHelper", "set recallStrategyList")
        // Strategies are added in the order name, path, fuzzy, default; setupSorters receives
        // these same instances to form its groups, so they must be the ones placed in this list.
        val nameRecallStrategy = buildRecallStrategy(query, 0)
        val pathRecallStrategy = buildRecallStrategy(query, 1)
        val fuzzyRecallStrategy = buildRecallStrategy(query, 2)
        recallStrategies.add(nameRecallStrategy)
        recallStrategies.add(pathRecallStrategy)
        recallStrategies.add(fuzzyRecallStrategy)
        // The default strategy matches any analyzed term or differing rewrite in the searchName
        // field.
        val searchExpr = buildSearchExpr(terms, rewriteQueries, query).build()
        val defaultRecallStrategy = DefaultRecallStrategy(searchExpr)
        FileManagerLog.info("SearchHelper", "defaultRecallStrategy")
        recallStrategies.add(defaultRecallStrategy)
        setupSorters(pathRecallStrategy, fuzzyRecallStrategy, defaultRecallStrategy, recallStrategies, request)
        setupRequest(request, recallStrategies)
        val customCursor: com.oplus.dmp.sdk.search.engine.CustomCursor? = searchProxy?.search(request)
        FileManagerLog.info("SearchHelper", "search cursor $customCursor")
        if (customCursor != null) {
            FileManagerLog.info("SearchHelper", "cursor_count:${customCursor.count}")
        }
        return customCursor
    }

    @JvmStatic
    fun buildFilters(): List<HitTermNumberFilter> {
        // One hit-term-count filter with the fixed argument 0.5 is attached to every request.
        val hitTermNumFilter = HitTermNumberFilter(0.5)
        return listOf(hitTermNumFilter)
    }

    /**
     * Each term is OR-ed in against searchName; rewrites equal to the original query are skipped
     * and the rest are marked as synonyms. Example: query q with terms [a, b] and rewrites [q, c]
     * adds a, b and synonym c.
     */
    @JvmStatic
    fun buildSearchExpr(terms: List<String>, rewriteQueries: List<String>, query: String?): SearchExpr.Builder {
        val builder = SearchExpr.Builder()
        for (term in terms) {
            val searchTerm = SearchTerm(term, "searchName")
            builder.orHave(searchTerm)
        }
        for (rewriteQuery in rewriteQueries) {
            FileManagerLog.debugWithTag("SearchHelper", "rewriteQuery :$rewriteQuery")
            if (rewriteQuery != query) {
                val rewriteTerm = SearchTerm(rewriteQuery, "searchName")
                rewriteTerm.isSynonym = true
                builder.orHave(rewriteTerm)
            }
        }
        return builder
    }

    /**
     * Asks for page 1 with a size of 200000, so up to 200000 rows come back at once with six
     * columns; both highlighters use the same 7 and 120 arguments on the highlight and filename
     * fields.
     */
    @JvmStatic
    fun setupRequest(request: StandardSearchRequest, recallStrategyList: MutableList<RecallStrategy>) {
        request.setRecallStrategies(recallStrategyList)
        val columnNames = listOf("absolutePath", "filename", "briefTime", "type", "size", "lastModified")
        request.setColumnNames(columnNames)
        request.setPageNum(1)
        request.setPageSize(200000)
        request.setFilters(buildFilters())
        FileManagerLog.info("SearchHelper", "request.filters")
        val highlighters = listOf(
            FileHighlighter("highlight", 7, 120),
            FileHighlighter("filename", 7, 120)
        )
        request.setHighlighters(highlighters)
        FileManagerLog.info("SearchHelper", "set highlighters")
    }

    /**
     * getCursor passes its path strategy in as contentRecallStrategy, so the path strategy fills
     * that role in the groups below.
     */
    @JvmStatic
    fun setupSorters(
        titleRecallStrategy: RecallStrategy,
        contentRecallStrategy: RecallStrategy,
        defaultRecallStrategy: DefaultRecallStrategy,
        recallStrategyList: MutableList<RecallStrategy>,
        request: StandardSearchRequest
    ) {
        // Four groups in this order: name with path, name only, path only, default only; only the
        // default-only group gets its own score sorter, via the map below.
        val nameFirstRecallStrategyGroup = listOf(titleRecallStrategy, contentRecallStrategy)
        val nameOnlyRecallStrategyGroup = listOf(titleRecallStrategy)
        val pathOnlyRecallStrategyGroup = listOf(contentRecallStrategy)
        val defaultOnlyRecallStrategyGroup = listOf(defaultRecallStrategy)
        val recallTypeSorter = RecallTypeSorter(
            recallStrategyList,
            listOf(
                nameFirstRecallStrategyGroup,
                nameOnlyRecallStrategyGroup,
                pathOnlyRecallStrategyGroup,
                defaultOnlyRecallStrategyGroup
            )
        )
        val timeSorter = CommonBriefSorter("briefTime", SortOrder.DESC)
        FileManagerLog.info("SearchHelper", "timeSorter")
        val defaultRecallScoreSorter = RecallStrategyScoreSorter(
            defaultRecallStrategy,
            recallStrategyList
        )
        val recallTypeGroupSorter = RecallTypeGroupSorter(recallTypeSorter, recallStrategyList, mapOf(defaultOnlyRecallStrategyGroup to defaultRecallScoreSorter))
        // Sorters go in as file/folder ordering first, then recall-group ordering, then brief time
        // descending.
        request.setSorters(listOf(FileFolderSorter(SortOrder.DESC), recallTypeGroupSorter, timeSorter))
        FileManagerLog.info("SearchHelper", "request.sorters")
    }

    /**
     * Re-fetches both handles whenever either is missing, so an earlier partial success is
     * overwritten.
     */
    @JvmStatic
    fun initClient() {
        FileManagerLog.info("SearchHelper", "initClient start")
        if (searchProxy == null || analyzer == null) {
            val searchClient = SearchManagerUtil.getClient2("file", "com.oplus.dmp")
            FileManagerLog.info("SearchHelper", "searchProxy" + searchClient?.searchProxy)
            // A proxy that is not a SearchProxyV2, or a null client, leaves searchProxy null.
            searchProxy = (searchClient?.searchProxy ?: null) as? SearchProxyV2
            val searchManager = SearchManagerUtil.getSearchManager()
            val iAnalyzer = searchManager?.analyzer
            analyzer = iAnalyzer
            FileManagerLog.info("SearchHelper", "sAnalyzer $iAnalyzer")
        }
    }

    @JvmStatic
    fun isCustomCursor(cursor: Cursor): Boolean {
        return cursor is CustomCursor
    }

    /**
     * True only when DMP is not disabled, the OS check passes and all three availability flags are
     * set.
     */
    @JvmStatic
    fun shouldLoadDmp(): Boolean {
        var shouldLoad: Boolean
        if (isDmpDisabled || !VersionUtils.isAtLeastOs15()) {
            shouldLoad = false
        } else {
            shouldLoad = (isAnalyzerAvailable && isServiceAvailable && isRemoteServiceAvailable)
            FileManagerLog.debugWithTag("SearchHelper", "shouldLoadDMP : $shouldLoad")
        }
        return shouldLoad
    }

    /**
     * Each flag becomes false when getSearchManager returns null, as it does when DMP is
     * unsupported.
     */
    fun checkServiceAvailability() {
        FileManagerLog.debugWithTag("SearchHelper", "isServiceAvailable start")
        val manager = SearchManagerUtil.getSearchManager()
        isServiceAvailable = manager?.isServiceAvailable ?: false
        FileManagerLog.debugWithTag("SearchHelper", "isRemoteServiceAvailable start")
        isRemoteServiceAvailable = SearchManagerUtil.getSearchManager()?.isRemoteServiceAvailable ?: false
        FileManagerLog.debugWithTag("SearchHelper", "isAnalyzerAvailable start")
        isAnalyzerAvailable = SearchManagerUtil.getSearchManager()?.isAnalyzerAvailable ?: false
        FileManagerLog.debugWithTag("SearchHelper", "initDMPSearch ServiceAva $isServiceAvailable, remoteServiceAva $isRemoteServiceAvailable, analyzerAva $isAnalyzerAvailable")
    }

    /**
     * Initialises the SDK synchronously with index types 2 and 3 and a local analyzer config with
     * cut-all off and the NER dictionary used as the term dictionary. It refreshes the
     * availability flags even when initialisation fails, then returns the init result.
     */
    fun init(context: Context): Boolean {
        val indexTypes = intArrayOf(2, 3)
        val analyzerBuilder = LocalAnalyzerConfigure.Builder()
            .setCutAll(false)
            .setAsTermDictUseNerDict(true)
        val initConfig = InitConfig(indexTypes, analyzerBuilder.build())
        val initResult = SearchManagerUtil.initSync2(context, initConfig)
        FileManagerLog.info("SearchHelper", "init initConfig $initConfig initResult $initResult")
        checkServiceAvailability()
        return initResult
    }
}
