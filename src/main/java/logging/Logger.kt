/*
 * Writes level, tag and formatted message as one line to standard error.
 */
package logging

object Logger {
    @JvmStatic fun log(level: Int, tag: String, format: String, vararg args: Any?) = System.err.println("$level $tag: ${format.format(*args)}")
}
