// Stand-in for the index and search (DMP) SDK's local analyzer settings (outside code, not served
// by a registry): whether to cut a query every possible way and whether named-entity words count
// as terms.
package com.oplus.dmp.sdk.analyzer.local.dict.entity;

public final class LocalAnalyzerConfigure {
    private final boolean cutAll;
    private final boolean asTermDictUseNerDict;

    private LocalAnalyzerConfigure(boolean cutAll, boolean asTermDictUseNerDict) {
        this.cutAll = cutAll;
        this.asTermDictUseNerDict = asTermDictUseNerDict;
    }

    @Override
    public String toString() {
        return "LocalAnalyzerConfigure(cutAll=" + cutAll + ", asTermDictUseNerDict=" + asTermDictUseNerDict + ")";
    }

    public static final class Builder {
        private boolean cutAll;
        private boolean asTermDictUseNerDict;

        public Builder setCutAll(boolean cutAll) {
            this.cutAll = cutAll;
            return this;
        }

        public Builder setAsTermDictUseNerDict(boolean use) {
            this.asTermDictUseNerDict = use;
            return this;
        }

        public LocalAnalyzerConfigure build() {
            return new LocalAnalyzerConfigure(cutAll, asTermDictUseNerDict);
        }
    }
}
