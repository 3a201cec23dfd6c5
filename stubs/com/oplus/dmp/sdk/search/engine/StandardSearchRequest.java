// Stand-in for the index and search (DMP) SDK's search request (outside code, not served by a
// registry): the query, how candidates are recalled, filtered, sorted and highlighted, the columns
// wanted and the page.
package com.oplus.dmp.sdk.search.engine;

import com.oplus.dmp.sdk.search.bean.Filter;
import com.oplus.dmp.sdk.search.bean.RecallStrategy;
import com.oplus.dmp.sdk.search.bean.Sorter;
import com.oplus.dmp.sdk.search.bean.v2.FileHighlighter;

import java.util.List;

public class StandardSearchRequest {
    private String originQuery;
    private List<? extends RecallStrategy> recallStrategies;
    private List<String> columnNames;
    private int pageNum;
    private int pageSize;
    private List<? extends Filter> filters;
    private List<FileHighlighter> highlighters;
    private List<? extends Sorter> sorters;

    public void setOriginQuery(String originQuery) {
        this.originQuery = originQuery;
    }

    public void setRecallStrategies(List<? extends RecallStrategy> recallStrategies) {
        this.recallStrategies = recallStrategies;
    }

    public void setColumnNames(List<String> columnNames) {
        this.columnNames = columnNames;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setFilters(List<? extends Filter> filters) {
        this.filters = filters;
    }

    public void setHighlighters(List<FileHighlighter> highlighters) {
        this.highlighters = highlighters;
    }

    public void setSorters(List<? extends Sorter> sorters) {
        this.sorters = sorters;
    }
}
