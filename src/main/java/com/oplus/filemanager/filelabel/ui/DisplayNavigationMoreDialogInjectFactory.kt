package com.oplus.filemanager.filelabel.ui

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import service.CloudDriveService

public class DisplayNavigationMoreDialogInjectFactory(
    protected open val component: KoinComponent,
    protected open val qualifier: Qualifier?,
    protected open val parameters: ParametersDefinition?) : Function0<Any?> {
  override fun invoke(): CloudDriveService {
    // Scope components resolve CloudDriveService from their own scope; any other component falls
    // back to the Koin root scope.
    return (if ((component is KoinScopeComponent)) (component as? KoinScopeComponent)!!.scope else
        component.getKoin().scopeRegistry.rootScope).get(CloudDriveService::class, qualifier,
        parameters)
  }
}
