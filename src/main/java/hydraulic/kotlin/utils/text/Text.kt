package hydraulic.kotlin.utils.text

enum class CasingStyle { PASCAL_CASE }

/**
 * "cached-exec-task" becomes "CachedExecTask" in PASCAL_CASE.
 */
fun String.fromKebabCaseTo(style: CasingStyle): String = when (style) {
    CasingStyle.PASCAL_CASE -> split('-').joinToString("") { it.replaceFirstChar(Char::uppercaseChar) }
}

/**
 * "fooBar" becomes "foo-bar".
 */
fun String.toKebabCase(): String = replace(Regex("([a-z0-9])([A-Z])"), "$1-$2").lowercase()

fun List<String>.joinToLines(prefix: String = ""): String = joinToString("\n") { prefix + it }

/**
 * One "- " item a line; the further lines of an item are indented under it.
 */
fun List<String>.bulletedList(): String = joinToString("\n") { "- " + it.replace("\n", "\n  ") }

/**
 * Splits "a -> b" into ("a", "b"); a string without an arrow gives (string, null).
 */
fun String.splitArrow(): Pair<String, String?> {
    val parts = split("->")
    if (parts.size == 1) return this to null
    require(parts.size == 2) { "More than one arrow in: $this" }
    val (from, to) = parts.map { it.trim() }
    require(from.isNotEmpty() && to.isNotEmpty()) { "Empty side of the arrow in: $this" }
    return from to to
}
