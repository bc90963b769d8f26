/*
 * Defines a chainable logging contract: implementations supply err, log and withTag, and the
 * default invoke and plus overloads route to them.
 */
package io.renbeza.client;

import java.util.Arrays;

public interface Logger {

	Logger err(Throwable error, String str, Object... args);

	Logger log(String text, Object... args) ;

	/**
	 * Calls err when an error is present and log otherwise, in both cases passing a fresh copy of
	 * args.
	 */
	default Logger invoke(Throwable error, String format, Object... args) {
		return error != null //
				? err(error, format, Arrays.copyOf(args, args.length)) //
				: log(format, Arrays.copyOf(args, args.length));
	}

	default Logger invoke(String format, Object... args) {
		return log(format, Arrays.copyOf(args, args.length));
	}

	Logger withTag(String tag);

	default Logger plus(String tag) {
		return withTag(tag);
	}

}
