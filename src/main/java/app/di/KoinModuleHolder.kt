/*
 * Registers one PickerNavigator, backed by SinglePickerNavigator, created eagerly when Koin
 * starts.
 */
package app.di

import navigation.PickerNavigator
import org.koin.dsl.module
import resources.SinglePickerNavigator

object KoinModuleHolder {
    internal val module = module {

        single<PickerNavigator>(createdAtStart = true) { SinglePickerNavigator }
    }
}
