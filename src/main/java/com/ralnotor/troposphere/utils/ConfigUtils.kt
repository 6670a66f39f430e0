/*
 * Fills the fields of an object from configuration by reflection. initConfigValues checks each
 * field's annotation and passes it to a setter. The setter resolves the annotation's path through
 * the controller's getAddress, reads the value with Config.get when it is required or Config.opt
 * when it is optional, converts it and writes it into the field. Struct and Mod fields receive a
 * newly built object, which initConfigValues then fills recursively from that object's own
 * declared fields.
 */
@file:JvmName("ConfigUtils")

package com.ralnotor.troposphere.utils

import android.view.View

import com.ralnotor.troposphere.core.Controller
import com.ralnotor.troposphere.interfaces.ConfigArray
import com.ralnotor.troposphere.interfaces.ConfigBoolean
import com.ralnotor.troposphere.interfaces.ConfigFont
import com.ralnotor.troposphere.interfaces.ConfigInteger
import com.ralnotor.troposphere.interfaces.ConfigJSON
import com.ralnotor.troposphere.interfaces.ConfigString
import com.ralnotor.troposphere.interfaces.ConfigStruct
import com.ralnotor.troposphere.interfaces.ConfigUrl
import com.ralnotor.troposphere.interfaces.Mod

import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException

import org.jsonmap.JSONArray
import org.jsonmap.JSONObject

/**
 * Fields are handled in array order. Any exception thrown while setting a field goes to the
 * caller, and the remaining fields stay unset.
 */
@Throws(Exception::class)
fun initConfigValues(controller: Controller<out View>, parent: Any, fields: Array<Field>) {

    for (field in fields) {

        // Only the first matching annotation in this chain counts, so a field that carries two of
        // them is filled by the earlier branch.
        if (field.isAnnotationPresent(ConfigBoolean::class.java)) {
            val annotation = field.getAnnotation(ConfigBoolean::class.java)
            setFieldValue(controller, parent, field, annotation.path, annotation.isOptional, annotation.defaultValue)

        } else if (field.isAnnotationPresent(ConfigInteger::class.java)) {
            val annotation = field.getAnnotation(ConfigInteger::class.java)
            setIntFieldValue(controller, parent, field, annotation.path, annotation.isOptional, annotation.defaultValue, annotation.multiplier)

        } else if (field.isAnnotationPresent(ConfigString::class.java)) {
            val annotation = field.getAnnotation(ConfigString::class.java)
            // With nullIfMissing, an optional string that is absent becomes null instead of the
            // annotation's default.
            val defaultValue = if (annotation.nullIfMissing) null else annotation.defaultValue
            setFieldValue(controller, parent, field, annotation.path, annotation.isOptional, defaultValue, annotation.isPathAbsolute)

        } else if (field.isAnnotationPresent(ConfigJSON::class.java)) {
            val annotation = field.getAnnotation(ConfigJSON::class.java)
            // An optional JSON field that is absent receives null, because this annotation's
            // default is not used.
            setFieldValue(controller, parent, field, annotation.path, annotation.isOptional, null)

        } else if (field.isAnnotationPresent(ConfigArray::class.java)) {
            val annotation = field.getAnnotation(ConfigArray::class.java)
            setArrayFieldValue(controller, parent, field, annotation.path, annotation.isOptional, annotation.type)

        } else if (field.isAnnotationPresent(ConfigUrl::class.java)) {
            val annotation = field.getAnnotation(ConfigUrl::class.java)
            setUrlFieldValue(controller, parent, field, annotation.path, annotation.isOptional)

        } else if (field.isAnnotationPresent(ConfigStruct::class.java)) {
            val annotation = field.getAnnotation(ConfigStruct::class.java)
            fillStruct(controller, parent, field, annotation)

        } else if (field.isAnnotationPresent(Mod::class.java)) {
            fillMod(controller, parent, field)

        } else if (field.isAnnotationPresent(ConfigFont::class.java)) {
            val annotation = field.getAnnotation(ConfigFont::class.java)
            setFontFieldValue(controller, parent, field, annotation.path, annotation.isOptional)
        }
    }
}

@Throws(IllegalAccessException::class)
private fun setFieldValue(c: Controller<out View>, parent: Any, field: Field, path: String, isOptional: Boolean, defaultValue: Any?, isPathAbsolute: Boolean = false) {
    // Lets the field be set even when it is private.
    field.isAccessible = true

    // An absolute path skips c.getAddress and is looked up exactly as written.
    val fullPath = if (isPathAbsolute) path else c.getAddress(path)
    if (isOptional) {
        field.set(parent, Config.opt(fullPath, defaultValue))
    } else {
        field.set(parent, Config.get(fullPath))
    }
}

@Throws(IllegalAccessException::class)
private fun setIntFieldValue(c: Controller<out View>, parent: Any, field: Field,
                             path: String, isOptional: Boolean, defaultValue: Int?, multiplier: Int) {

    field.isAccessible = true
    if (isOptional) {
        // The value is cut to an Int before the multiplier is applied. A stored 2.5 with
        // multiplier 10 therefore gives 20, not 25.
        field.set(parent, (Config.opt(c.getAddress(path), defaultValue) as Number).toInt() * multiplier)
    } else {
        field.set(parent, (Config.get(c.getAddress(path)) as Number).toInt() * multiplier)
    }
}

@SuppressWarnings("unchecked")
@Throws(IllegalAccessException::class, NoSuchMethodException::class, InstantiationException::class, InvocationTargetException::class)
private fun fillStruct(c: Controller<out View>, parent: Any, field: Field, structAnnotation: ConfigStruct) {
    // An optional struct whose path is absent leaves the field as it was and builds nothing.
    if (structAnnotation.isOptional && Config.opt<Any>(c.getAddress(structAnnotation.path)) == null) {
        return
    }

    // The result is thrown away. The call only applies Config.get's handling of required keys to
    // the struct path before the struct is built.
    Config.get<Any>(c.getAddress(structAnnotation.path))

    // getDeclaredConstructor(c.javaClass) finds only a constructor whose parameter type is exactly
    // the controller's runtime class. In any other case the no-argument constructor is used, and
    // if that fails too, its exception goes to the caller.
    val structRef: Any = try {
        field.type.getDeclaredConstructor(c.javaClass).newInstance(c)
    } catch (e: Exception) {
        field.type.getDeclaredConstructor().newInstance()
    }

    field.isAccessible = true
    field.set(parent, structRef)
    // The nested fields are resolved against the same controller, so their paths are not placed
    // under the struct's own path.
    initConfigValues(c, structRef, structRef.javaClass.declaredFields)
}

@Throws(IllegalAccessException::class)
private fun setUrlFieldValue(c: Controller<out View>, parent: Any, field: Field, path: String, isOptional: Boolean) {
    val address = c.getAddress(path)
    val config: Any?
    if (isOptional) {
        config = Config.opt(address)
    } else {
        config = Config.get(address)
    }

    // This is computed before the null check, so it also runs when config is null.
    val alternativeResourceUrl = Utils.getAlternativeResourceUrl(config)

    // A missing optional URL leaves the field unchanged. A missing required URL is reported
    // through showConfigError and also leaves the field unset.
    if (config == null) {
        if (!isOptional)
            Config.showConfigError(IllegalStateException("Key '$path' was not found in ${c.javaClass.simpleName}"))
        return
    }
    field.isAccessible = true
    field.set(parent, alternativeResourceUrl)
}

@SuppressWarnings("unchecked")
@Throws(IllegalAccessException::class, NoSuchMethodException::class, InstantiationException::class, InvocationTargetException::class, ClassNotFoundException::class)
private fun fillMod(c: Controller<out View>, parent: Any, field: Field) {
    // The Mod class is found by naming convention: for a controller in package a.b, it loads
    // a.b.Mod. A controller with no package makes the !! throw.
    val modClass = Class.forName(c.javaClass.`package`!!.name + ".Mod")
    val modRef: Any = try {
        modClass.getDeclaredConstructor(c.javaClass).newInstance(c)
    } catch (e: Exception) {
        modClass.getDeclaredConstructor().newInstance()
    }

    field.isAccessible = true
    field.set(parent, modRef)
    initConfigValues(c, modRef, modRef.javaClass.declaredFields)
}

@Throws(IllegalAccessException::class)
private fun setFontFieldValue(c: Controller<out View>, parent: Any, field: Field, path: String, isOptional: Boolean) {

    val address = c.getAddress(path)
    // A value that is not a JSONObject causes a ClassCastException here, and that exception goes
    // to the caller.
    val config: JSONObject? = (if (isOptional) Config.opt<Any>(address) else Config.get<Any>(address)) as JSONObject?

    if (config == null) {
        if (!isOptional)
            Config.showConfigError(IllegalStateException("Key '$path' was not found in ${c.javaClass.simpleName}"))
        return
    }
    field.isAccessible = true
    field.set(parent, Font(config))
}

@Throws(IllegalAccessException::class)
private fun setArrayFieldValue(c: Controller<out View>, parent: Any, field: Field, path: String, isOptional: Boolean, type: String) {

    val address = c.getAddress(path)
    // A value that is not a JSONArray causes a ClassCastException here.
    val config: JSONArray? = (if (isOptional) Config.opt<Any>(address) else Config.get<Any>(address)) as JSONArray?

    if (config == null) {
        if (!isOptional)
            Config.showConfigError(IllegalStateException("Key '$path' was not found in ${c.javaClass.simpleName}"))
        return
    }
    field.isAccessible = true
    // An empty type stores the JSONArray itself. "string" copies each element's toString into a
    // new list and keeps null elements as null. Any other type leaves the field unset.
    when(type) {
        "" -> field.set(parent, config)
        "string" ->
            field.set(parent, ArrayList<String?>().apply { this.addAll(config.map { it?.toString() }) })
    }
}
