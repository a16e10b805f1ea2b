/*
 * Controller base that holds a @Mod-annotated modification object of type E next to the normal
 * BaseController view handling.
 */
package com.ralnotor.troposphere.core.controllers

import android.view.View
import com.ralnotor.troposphere.core.BaseController
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.interfaces.Mod
import java.lang.reflect.Field

/**
 * Simple base class for modifying default controller implementations.
 */
open class ModController<T : View, E : Any>(manager: NavigationManager) : BaseController<T>(manager) {

    @Mod
    lateinit var mod: E

    protected override fun getConfigFields(): Array<Field> {
        // Returns the fields declared on the runtime class's immediate superclass rather than on
        // the runtime class itself.
        return javaClass.superclass!!.declaredFields
    }
}
