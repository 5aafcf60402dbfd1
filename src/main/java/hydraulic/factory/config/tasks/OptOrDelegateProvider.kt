/*
 * Supplies read-only property delegates that take their value from config, keyed by the property's
 * name.
 */
package hydraulic.factory.config.tasks

import com.typesafe.config.Config

import hydraulic.config.read
import hydraulic.kotlin.utils.text.toKebabCase

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptOrDelegateProvider<T, D>(
    private val preread: Boolean,
    private val config: Config,
    private val defaultValue: Any?
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, List<String>>> {

    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, List<String>> {
        // For example, a property "_fooBar" drops its leading underscore and looks up the key
        // "foo-bar".
        val name = property.name
            .dropWhile { it == '_' }
            .toKebabCase()

        // When preread is set, the value is read once, at delegation time, with defaultValue as
        // the fallback; otherwise the name and default go to a lazy delegate.
        return if (preread)
            OptOrPresetDelegate(
                config.read(name, OptOrReadType().type)
                    ?: defaultValue
            )
        else
            OptOrLazyDelegate(config, name, defaultValue)
    }
}
