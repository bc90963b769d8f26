/*
 * Renderable values; shorter toOutput overloads forward to the four-argument form, passing null
 * for each omitted argument.
 */
package io.renbeza.client

interface Output {

    fun immutable(): Boolean

    fun <T> toOutput(type: OutputType<T>): T = toOutput(type, null, null, null)

    fun <T> toOutput(type: OutputType<T>, limit: Int?): T = toOutput(type, limit, null, null)

    fun <T> toOutput(type: OutputType<T>, limit: Int? = null, indent: Int?, indentFirstLine: String?): T

}
