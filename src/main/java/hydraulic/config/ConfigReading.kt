package hydraulic.config

import com.typesafe.config.Config
import hydraulic.kotlin.utils.text.toKebabCase
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

/**
 * Reads the value at [path] as [type]: String, Boolean, List<String> or List<ConfigValue>. Null
 * where the path is missing.
 */
fun Config.read(path: String, type: Type): Any? {
    if (!hasPath(path)) return null
    return when {
        type == String::class.java -> getString(path)
        type == java.lang.Boolean::class.java || type == Boolean::class.javaPrimitiveType -> getBoolean(path)
        type is ParameterizedType && type.rawType == List::class.java ->
            if (type.actualTypeArguments[0] == String::class.java) getStringList(path) else getList(path).toList()
        else -> throw IllegalArgumentException("Can't read config values of type $type")
    }
}

@OptIn(ExperimentalStdlibApi::class)
inline fun <reified T> Config.read(path: String): T? = read(path, typeOf<T>().javaType) as T?

/**
 * A delegate for the key named after the property, read at once, or at first access when
 * [preread] is false.
 */
@OptIn(ExperimentalStdlibApi::class)
inline fun <reified T> Config.opt(preread: Boolean = true): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, T>> {
    val type = typeOf<T>().javaType
    return PropertyDelegateProvider { _, property ->
        val name = property.name.toKebabCase()
        if (preread) {
            val value = read(name, type) as T
            ReadOnlyProperty { _, _ -> value }
        } else {
            val value by lazy { read(name, type) as T }
            ReadOnlyProperty { _, _ -> value }
        }
    }
}
