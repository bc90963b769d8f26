package io.renbeza.client

import io.renbeza.client.meta.Compatibility
import io.renbeza.client.meta.RenbezaApp

/**
 * Describes an application and the SDK it uses, and can render itself through Output.
 */
interface Descriptor : Output {

    /** The global, unique identifier of the application. */
    val app: String?

    /** The human readable name of the application. */
    val appName: String

    /** The package name of the application. */
    val appPackage: String

    /** The version of the SDK that the caller has. */
    val sdk: String

    /** The human readable name of the caller's SDK. */
    val sdkName: String

    /** Human readable version of the caller's SDK. */
    val sdkVersion: String

    /** The version of the application that the caller integrates with the SDK. */
    val appVersion: String

    /** The tier in which the caller operates. */
    val origin: Tier

    /**
     * Compares against the caller's SDK version; patch defaults to 0.
     */
    fun sdkVersionAtLeast(major: Int, minor: Int, patch: Int = 0): Boolean

    /**
     * Returns Boolean? unlike sdkVersionAtLeast, so callers must handle null as well as true and
     * false.
     */
    fun appVersionAtLeast(major: Int, minor: Int, patch: Int = 0): Boolean?

    @Compatibility(note = "if remote", operator = RenbezaApp.LessThan, outcome = io.renbeza.client.meta.Outcome.NULL, version = "1.4.2")
    val appId: String

    override fun <T> toOutput(type: OutputType<T>, limit: Int?, indent: Int?, indentFirstLine: String?): T
}
