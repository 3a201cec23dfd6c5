package clouddocs

/**
 * The cloud documents module's service (Tencent Docs, KDocs), looked up with the Injector; the settings'
 * function page shows its entries only when one is bound. This program binds none.
 */
interface CloudDocsApi
