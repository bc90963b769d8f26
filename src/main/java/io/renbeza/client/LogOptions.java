/*
 * Holds an immutable set of logging settings, namely a nullable level, directory and output type,
 * with value-based equality and a compact text form. The shorter constructors chain to the
 * three-argument one and fill the missing settings with null.
 */
package io.renbeza.client;

import io.renbeza.client.meta.Compatibility;
import io.renbeza.client.meta.RenbezaApp;

import java.io.File;
import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

public class LogOptions {
	public final Integer logLevel;
	public final File dir;
	public final OutputType<?> outputType;

	public LogOptions() {
		this(null, null, null);
	}

	public LogOptions(Integer logLevel) {
		this(logLevel, null, null);
	}

	public LogOptions(Integer logLevel, 
			@Compatibility(
				note = "no log offload", 
				operator = RenbezaApp.LessThan, 
				version = "1.4.2", 
				outcome = io.renbeza.client.meta.Outcome.DEFAULT
				)
			File dir) {
		this(logLevel, dir, null);
	}

	public LogOptions(Integer logLevel, 
			@Compatibility(
				note = "no log offload", 
				operator = RenbezaApp.LessThan, 
				version = "1.4.2", 
				outcome = io.renbeza.client.meta.Outcome.DEFAULT
				)
			File dir, 
			OutputType<?> outputType
			) {
		super();
		this.logLevel = logLevel;
		this.dir = dir;
		this.outputType = outputType;
	}

	@Override
	public final int hashCode() {
		// Hashes the same three fields that equals compares, so equal options hash alike;
		// Objects.hash accepts the null fields.
		int hash = Objects.hash(getDir(), getLogLevel(), getOutputType());
		return hash;
	}

	@Override
	public final boolean equals(Object obj) {
		// The type check runs first, so a null argument returns false before the identity check is
		// reached.
		if (!(obj instanceof LogOptions)) return false;
		if (this == obj) return true;
		final LogOptions other = (LogOptions) obj;
		// Intrinsics.areEqual treats two nulls as equal, so two instances built with the
		// no-argument constructor compare equal.
		return Intrinsics.areEqual(getLogLevel(), other.getLogLevel()) //
				&& Intrinsics.areEqual(getOutputType(), other.getOutputType()) //
				&& Intrinsics.areEqual(getDir(), other.getDir());
	}

	public File getDir() {
		return dir;
	}

	public Integer getLogLevel() {
		return logLevel;
	}

	public OutputType<?> getOutputType() {
		return outputType;
	}

	@Override
	public String toString() {
		// outputType never appears in the text. For example, level 3 with directory /tmp/log gives
		// "3 - /tmp/log", level 3 alone gives "3", and with neither set the result is an empty
		// string whatever the output type.
		if ((getLogLevel() == null) && (getDir() == null)) {
			return "";
		} else if (getLogLevel() == null) {
			return String.valueOf(getDir());
		} else if (getDir() == null) {
			return String.valueOf(getLogLevel());
		}
		return getLogLevel() + " - " + getDir();
	}

}
