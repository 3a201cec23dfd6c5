package com.oplus.filemanager.filelabel.ui

import app.toolbar.ToolbarLayoutListener
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

public class OnMenuItemClickInjectFactory(
  protected open val component: KoinComponent,
  protected open val qualifier: Qualifier?,
  protected open val parameters: ParametersDefinition?,
) : Function0<Any?> {
  /**
   * Resolves ToolbarLayoutListener from the component's own scope if it is a scope component, else from the
   * Koin root scope.
   */
  override fun invoke(): ToolbarLayoutListener =
      (if ((component is KoinScopeComponent)) (component as?
          KoinScopeComponent)!!.scope else component.getKoin().scopeRegistry.rootScope).get(ToolbarLayoutListener::class,
          qualifier, parameters)
}
