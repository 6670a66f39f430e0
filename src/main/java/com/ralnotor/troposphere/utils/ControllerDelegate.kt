/*
 * Gives helper classes lazy access to a controller's activity, navigation manager and layout
 * manager.
 */
package com.ralnotor.troposphere.utils

import com.ralnotor.troposphere.TroposphereActivity
import com.ralnotor.troposphere.core.BaseController
import com.ralnotor.troposphere.core.LayoutManager
import com.ralnotor.troposphere.core.NavigationManager

open class ControllerDelegate<out T: BaseController<*>>(val controller: T) {
    /**
     * Each value is read on first access and then cached. If it is null at that moment, the !!
     * throws.
     */
    val activity: TroposphereActivity by lazy { controller.activity!! }
    val manager: NavigationManager by lazy { controller.manager!! }
    val layoutManager: LayoutManager by lazy { controller.manager.layoutManager!! }
}
