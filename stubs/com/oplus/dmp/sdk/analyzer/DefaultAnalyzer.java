// Stand-in for the index and search (DMP) SDK's default text analyzer (outside code, not served by
// a registry). Only the type is used.
package com.oplus.dmp.sdk.analyzer;

public class DefaultAnalyzer implements IAnalyzer {
}
