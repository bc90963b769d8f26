/*
 * Converts an Output into T; the two-argument form passes null indentation.
 */
package io.renbeza.client

interface OutputType<T> {
    fun outputFrom(output: Output, limit: Int? = null): T = outputFrom(output, limit, null, null)

    fun outputFrom(output: Output, limit: Int?, indent: Int?, indentFirstLine: String?): T
}
