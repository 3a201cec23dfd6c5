// Stand-in for the index and search (DMP) SDK's text analyzer type (outside code, not served by a
// registry), which splits a query into index terms.
package com.oplus.dmp.sdk.analyzer;

public interface IAnalyzer {
    AnalyzeResult analyze(String query);
}
