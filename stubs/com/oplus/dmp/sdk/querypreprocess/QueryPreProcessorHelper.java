// Stand-in for the index and search (DMP) SDK's query rewriter (outside code, not served by a
// registry). Error correction and synonyms need the SDK's dictionaries, which are not on this
// device, so they rewrite nothing; normalization folds the query to its compatibility form in
// lower case, trimmed.
package com.oplus.dmp.sdk.querypreprocess;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class QueryPreProcessorHelper {
    private final PreProcessType[] types;

    public QueryPreProcessorHelper(PreProcessType... types) {
        this.types = types;
    }

    public PreProcessContext doPreProcess(String query) {
        List<PreProcessResult> results = new ArrayList<>();
        if (query != null) {
            for (PreProcessType type : types) {
                if (type == PreProcessType.NORMALIZE) {
                    String normalized = Normalizer.normalize(query, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT).trim();
                    results.add(new PreProcessResult(type.getType(), normalized));
                }
            }
        }
        return new PreProcessContext(results);
    }

    public static final class PreProcessContext {
        private final List<PreProcessResult> results;

        PreProcessContext(List<PreProcessResult> results) {
            this.results = results;
        }

        public List<PreProcessResult> getResults() {
            return results;
        }
    }

    public static final class PreProcessResult {
        private final int type;
        private final String rewrittenQuery;

        PreProcessResult(int type, String rewrittenQuery) {
            this.type = type;
            this.rewrittenQuery = rewrittenQuery;
        }

        public int getType() {
            return type;
        }

        public String getRewrittenQuery() {
            return rewrittenQuery;
        }
    }
}
