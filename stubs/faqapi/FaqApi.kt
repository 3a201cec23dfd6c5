package faqapi

/**
 * Stand-in for the vendor's FAQ/help-centre service, which can't be had. Nothing registers an
 * implementation, so injecting it gives null and no FAQ page opens.
 */
interface FaqApi {
    fun openFaq()
}
