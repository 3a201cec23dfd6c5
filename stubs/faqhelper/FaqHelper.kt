package faqhelper

import faqapi.FaqApi

/** Stand-in for the vendor's FAQ helper: opens the FAQ through the service when there is one. */
object FaqHelper {
    fun openFaq(api: FaqApi?) {
        api?.openFaq()
    }
}
