/*
 * Base controller that holds a @Mod config object of type E and reports config fields from the
 * runtime class's direct superclass, which is ModController itself for DrugMonographController.
 */
package com.ralnotor.troposphere.core.controllers

import android.view.View

import com.ralnotor.troposphere.core.BaseController
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.interfaces.Mod

import java.lang.reflect.Field

open class ModController<T : View, E : Any>(manager: NavigationManager) : BaseController<T>(manager) {
    @Mod
    lateinit var mod: E

    override fun getConfigFields(): Array<Field> {
        return javaClass.superclass!!.declaredFields
    }
}
