/*
 * Creates analyzers: createAnalyzer returns a new DefaultAnalyzer on every call, whatever type it
 * is given.
 */
package analyzer

import com.oplus.dmp.sdk.analyzer.DefaultAnalyzer
import com.oplus.dmp.sdk.analyzer.IAnalyzer

class AnalyzerFactory {
    companion object {
        private val tag = AnalyzerFactory::class.java.simpleName
    }

    fun createAnalyzer(
        type: Int
    ): IAnalyzer {

        return DefaultAnalyzer()
    }
}
