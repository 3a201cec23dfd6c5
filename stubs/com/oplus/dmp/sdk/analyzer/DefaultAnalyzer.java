// Stand-in for the index and search (DMP) SDK's default text analyzer (outside code, not served by
// a registry): without the SDK's dictionaries it splits a query into runs of letters and digits,
// and each ideograph (a CJK character) into a term of its own.
package com.oplus.dmp.sdk.analyzer;

import java.util.ArrayList;
import java.util.List;

public class DefaultAnalyzer implements IAnalyzer {
    @Override
    public AnalyzeResult analyze(String query) {
        List<AnalyzeResult.AnalyzedTerm> terms = new ArrayList<>();
        if (query != null) {
            StringBuilder word = new StringBuilder();
            int i = 0;
            while (i < query.length()) {
                int cp = query.codePointAt(i);
                if (Character.isIdeographic(cp)) {
                    flush(word, terms);
                    terms.add(new AnalyzeResult.AnalyzedTerm(new String(Character.toChars(cp))));
                } else if (Character.isLetterOrDigit(cp)) {
                    word.appendCodePoint(cp);
                } else {
                    flush(word, terms);
                }
                i += Character.charCount(cp);
            }
            flush(word, terms);
        }
        return new AnalyzeResult(new AnalyzeResult.QueryAnalyzeResult(terms));
    }

    private static void flush(StringBuilder word, List<AnalyzeResult.AnalyzedTerm> terms) {
        if (word.length() > 0) {
            terms.add(new AnalyzeResult.AnalyzedTerm(word.toString()));
            word.setLength(0);
        }
    }
}
