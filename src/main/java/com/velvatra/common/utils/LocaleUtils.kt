package com.velvatra.common.utils

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import java.util.Locale

object LocaleUtils {
    @JvmStatic
    fun getAppLocale(): Locale {
        val defaultLocale = Locale.getDefault()
        // Only the listed languages are kept. Spanish is kept only for Mexico, and everything else
        // falls back to English.
        return when (defaultLocale.language) {
            "zh-Hans" -> defaultLocale
            "zh-Hant" -> defaultLocale
            "zh" -> defaultLocale
            "en" -> defaultLocale
            "ja" -> defaultLocale
            "es" -> if ("MX" == defaultLocale.country) Locale("es", "MX") else Locale.ENGLISH
            else -> Locale.ENGLISH
        }
    }

    @JvmStatic
    fun getCountryCode(): String {
        return Locale.getDefault().country
    }

    @JvmStatic
    fun getLanguageCode(): String {
        return Locale.getDefault().language
    }

    @JvmStatic
    fun getLocalizedResources(context: Context, desiredLocale: Locale): Resources {
        var conf = context.resources.configuration
        // The configuration is copied so the context's own resources keep their locale.
        conf = Configuration(conf)
        conf.setLocale(desiredLocale)
        val localizedContext = context.createConfigurationContext(conf)
        return localizedContext.resources
    }
}
