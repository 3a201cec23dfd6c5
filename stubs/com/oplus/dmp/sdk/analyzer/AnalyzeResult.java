// Stand-in for the index and search (DMP) SDK's analysis result (outside code, not served by a
// registry): the terms an analyzer found in the original query.
package com.oplus.dmp.sdk.analyzer;

import java.util.List;

public final class AnalyzeResult {
    private final QueryAnalyzeResult originalQueryAnalyzeResult;

    public AnalyzeResult(QueryAnalyzeResult originalQueryAnalyzeResult) {
        this.originalQueryAnalyzeResult = originalQueryAnalyzeResult;
    }

    public QueryAnalyzeResult getOriginalQueryAnalyzeResult() {
        return originalQueryAnalyzeResult;
    }

    public static final class QueryAnalyzeResult {
        private final List<AnalyzedTerm> analyzedTerms;

        public QueryAnalyzeResult(List<AnalyzedTerm> analyzedTerms) {
            this.analyzedTerms = analyzedTerms;
        }

        public List<AnalyzedTerm> getAnalyzedTerms() {
            return analyzedTerms;
        }
    }

    public static final class AnalyzedTerm {
        private final String word;

        public AnalyzedTerm(String word) {
            this.word = word;
        }

        public String getWord() {
            return word;
        }
    }
}
