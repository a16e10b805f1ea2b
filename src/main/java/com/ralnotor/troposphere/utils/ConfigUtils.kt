/*
 * Fills the fields of an object from the JSON config by reflection, choosing how to read each
 * field by which config annotation it carries. initConfigValues is the entry point and sends each
 * field to a setter that resolves the annotation path through the controller's getAddress, reads
 * it with Config.opt when optional or Config[...] when required, converts it and writes it into
 * the field. Struct and Mod fields get a new instance that is stored on the parent first and then
 * filled from its own declared fields, so nesting is filled depth-first with the same controller.
 * Required URL, font and array keys that are missing are reported through Config.showConfigError
 * and leave the field unchanged.
 */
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

import org.jsonmap.JSONArray
import org.jsonmap.JSONObject

object ConfigUtils {

    /**
     * Sets the values of annotated fields from the config
     *
     */
    @JvmStatic
    fun initConfigValues(controller: Controller<out View>, parent: Any, fields: Array<Field>) {
        // Each field is handled by the first matching annotation in this order, so a field
        // carrying both ConfigBoolean and ConfigString is treated only as a boolean; a field with
        // none of these annotations is left untouched.
        fields.forEach {
            when {
                it.isAnnotationPresent(ConfigBoolean::class.java) ->
                    with(it.getAnnotation(ConfigBoolean::class.java)) {
                        // Booleans pass through the generic setter with no conversion, so the
                        // config value's runtime type must fit the field.
                        setFieldValue(controller, parent, it, path, isOptional, defaultValue)
                    }
                it.isAnnotationPresent(ConfigInteger::class.java) ->
                    with(it.getAnnotation(ConfigInteger::class.java)) {
                        // The value is scaled after reading, e.g. a config value of 2 with
                        // multiplier 3600000 stores 7200000.
                        setIntFieldValue(controller, parent, it, path, isOptional, defaultValue, multiplier)
                    }
                it.isAnnotationPresent(ConfigString::class.java) ->
                    with(it.getAnnotation(ConfigString::class.java)) {
                        // With nullIfMissing set, null replaces defaultValue as the fallback for
                        // an optional key; isPathAbsolute makes the path be used as the config
                        // address as written.
                        setFieldValue(controller, parent, it, path, isOptional, if (nullIfMissing) null else defaultValue, isPathAbsolute)
                    }
                it.isAnnotationPresent(ConfigJSON::class.java) ->
                    with(it.getAnnotation(ConfigJSON::class.java)) {
                        // JSON fields have no default, so null is passed as the fallback for an
                        // optional key.
                        setFieldValue(controller, parent, it, path, isOptional, null)
                    }
                it.isAnnotationPresent(ConfigArray::class.java) ->
                    with(it.getAnnotation(ConfigArray::class.java)) {
                        // The annotation's type string selects the conversion done in
                        // setArrayFieldValue.
                        setArrayFieldValue(controller, parent, it, path, isOptional, type)
                    }
                it.isAnnotationPresent(ConfigUrl::class.java) ->
                    with(it.getAnnotation(ConfigUrl::class.java)) {
                        setUrlFieldValue(controller, parent, it, path, isOptional)
                    }
                it.isAnnotationPresent(ConfigStruct::class.java) ->
                    fillStruct(controller, parent, it, it.getAnnotation(ConfigStruct::class.java))
                it.isAnnotationPresent(Mod::class.java) ->
                    fillMod(controller, parent, it)
                it.isAnnotationPresent(ConfigFont::class.java) ->
                    with(it.getAnnotation(ConfigFont::class.java)) {
                        setFontFieldValue(controller, parent, it, path, isOptional)
                    }
            }
        }
    }

    /**
     * Gets and sets the value under specified path to a field
     *
     */
    private fun setFieldValue(
            c: Controller<out View>,
            parent: Any,
            field: Field,
            path: String,
            isOptional: Boolean,
            defaultValue: Any?,
            isPathAbsolute: Boolean = false) {
        // Lets reflection write private fields; without it Field.set throws
        // IllegalAccessException.
        field.isAccessible = true

        val address = if (isPathAbsolute) path else c.getAddress(path)
        if (isOptional) {
            field.set(parent, Config.opt(address, defaultValue))
        } else {
            field.set(parent, Config[address])
        }
    }

    /**
     * Gets, multiplies and sets the int value under specified path
     * E.g. hours to milliseconds
     *
     */
    private fun setIntFieldValue(
            c: Controller<out View>,
            parent: Any,
            field: Field,
            path: String,
            isOptional: Boolean,
            defaultValue: Int?,
            multiplier: Int) {
        field.isAccessible = true

        if (isOptional) {
            // The Number cast accepts any numeric JSON value, and toInt truncates before
            // multiplying, e.g. 1.5 with multiplier 1000 stores 1000; the product is plain Int
            // multiplication and wraps on overflow.
            field.set(parent, (Config.opt(c.getAddress(path), defaultValue) as Number).toInt() * multiplier)
        } else {
            field.set(parent, (Config[c.getAddress(path)] as Number).toInt() * multiplier)
        }
    }

    /**
     * For a [ConfigStruct] annotated field gets JSON object under the given path,
     * instantiates new class that contains all annotated fields and calls [initConfigValues] on it
     *
     */
    private fun fillStruct(
            c: Controller<out View>,
            parent: Any,
            field: Field,
            structAnnotation: ConfigStruct) {
        with(structAnnotation) {
            // An optional struct whose key is absent keeps the field's current value and none of
            // its nested fields are read.
            if (isOptional && Config.opt(c.getAddress(path)) == null) return

            Config[c.getAddress(path)]
        }

        // Prefer a constructor taking the controller, fall back to the no-arg one
        val struct = try {
            // The constructor must take exactly the controller's runtime class; any exception
            // here, including one thrown by that constructor, falls back to the no-arg
            // constructor.
            field.type.getDeclaredConstructor(c.javaClass).newInstance(c)
        } catch (e: Exception) {
            field.type.getDeclaredConstructor().newInstance()
        }

        field.isAccessible = true
        // The struct is attached to the parent before its own fields are filled.
        field.set(parent, struct)

        val fields = struct.javaClass.declaredFields
        // Nested paths are resolved through the same controller c, not relative to the struct's
        // path.
        initConfigValues(c, struct, fields)
    }

    private fun setUrlFieldValue(c: Controller<out View>, parent: Any, field: Field, path: String, isOptional: Boolean) {
        val address = c.getAddress(path)

        val value = if (isOptional) {
            Config.opt(address)
        } else {
            Config[address]
        }

        // The URL is computed before the null check but only stored when a value was found.
        val url = Utils.getAlternativeResourceUrl(value)
        // A missing optional key returns silently; a missing required key reports an error; in
        // both cases the field keeps its value.
        if (value == null) {
            if (!isOptional) {
                Config.showConfigError(
                        IllegalStateException("Key '$path' was not found in ${c.javaClass.simpleName}"))
            }
            return
        }

        field.isAccessible = true
        field.set(parent, url)
    }

    /**
     * For a [Mod] annotated field instantiates the Mod class from the controller's package
     * and calls [initConfigValues] on it
     */
    private fun fillMod(c: Controller<out View>, parent: Any, field: Field) {
        val p = c.javaClass.`package`
        // Loads a class named Mod from the same package as the controller's runtime class; the !!
        // throws if that class has no package.
        val modClass = Class.forName(p!!.name + ".Mod")
        // Prefer a constructor taking the controller, fall back to the no-arg one
        val instance = try {
            // Same constructor fallback as in fillStruct.
            modClass.getDeclaredConstructor(c.javaClass).newInstance(c)
        } catch (e: Exception) {
            modClass.getDeclaredConstructor().newInstance()
        }

        field.isAccessible = true
        field.set(parent, instance)

        val fields = instance.javaClass.declaredFields
        initConfigValues(c, instance, fields)
    }

    private fun setFontFieldValue(c: Controller<out View>,
                           parent: Any,
                           field: Field,
                           path: String,
                           isOptional: Boolean) {
        val address = c.getAddress(path)

        // A value that is present but not a JSON object makes this cast throw ClassCastException.
        val font = (if (isOptional) Config.opt(address) else Config[address]) as JSONObject?
        if (font == null) {
            if (!isOptional) {
                Config.showConfigError(
                        IllegalStateException("Key '$path' was not found in ${c.javaClass.simpleName}")
                )
            }
            return
        }

        field.isAccessible = true
        field.set(parent, Font(font))
    }

    private fun setArrayFieldValue(c: Controller<out View>, parent: Any, field: Field,
                                   path: String, isOptional: Boolean, type: String) {
        val address = c.getAddress(path)

        val data = (if (isOptional) Config.opt(address) else Config[address]) as JSONArray?
        if (data == null) {
            if (!isOptional) {
                Config.showConfigError(
                        IllegalStateException("Key '$path' was not found in ${c.javaClass.simpleName}"))
            }
            return
        }

        field.isAccessible = true

        // An empty type stores the JSONArray itself, "string" stores a list of strings, and any
        // other type leaves the field unset.
        when (type) {
            "" -> field.set(parent, data)
            "string" -> {
                val list = mutableListOf<String?>()

                // Each element becomes its toString form, e.g. [1, true] becomes ["1", "true"],
                // and null elements stay null.
                data.forEach { list.add(it?.toString()) }
                field.set(parent, list)
            }
        }
    }
}
