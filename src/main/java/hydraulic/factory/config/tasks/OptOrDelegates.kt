package hydraulic.factory.config.tasks

import com.typesafe.config.Config
import hydraulic.config.read
import java.lang.reflect.Type
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

/**
 * The type that OptOrDelegateProvider reads: a list of strings.
 */
class OptOrReadType {
    @OptIn(ExperimentalStdlibApi::class)
    val type: Type = typeOf<List<String>>().javaType
}

class OptOrPresetDelegate(private val value: Any?) : ReadOnlyProperty<Any?, List<String>> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): List<String> = value as List<String>
}

/**
 * Reads the key at first access, with the default used when it is absent.
 */
class OptOrLazyDelegate(config: Config, name: String, defaultValue: Any?) : ReadOnlyProperty<Any?, List<String>> {
    private val value by lazy { OptOrPresetDelegate(config.read(name, OptOrReadType().type) ?: defaultValue) }

    override fun getValue(thisRef: Any?, property: KProperty<*>): List<String> = value.getValue(thisRef, property)
}
