// Stand-in for the index and search (DMP) SDK's text analyzer type (outside code, not served by a
// registry), which splits text into index terms. Only the type is used.
package com.oplus.dmp.sdk.analyzer;

public interface IAnalyzer {
}
