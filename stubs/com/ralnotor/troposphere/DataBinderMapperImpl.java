/*
 * Stand-in for the data-binding mapper that the data-binding compiler generates for the core
 * module (com.ralnotor.troposphere), which the notes mapper lists among its dependencies. The core
 * module has no binding layouts, so it maps none.
 */
package com.ralnotor.troposphere;

public class DataBinderMapperImpl extends androidx.databinding.library.baseAdapters.DataBinderMapperImpl {
}
