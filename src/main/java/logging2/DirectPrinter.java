/*
 * Forwards a record unchanged to its single writer, passing a copy of the arguments.
 */
package logging2;

import java.util.Arrays;

import app.logging.DisposableLogger;
import logging.LogWriter;

public final class DirectPrinter extends LogPrinter {

	@Override
	public final void print(DisposableLogger scope, LogKey record, String message, Throwable throwable, Object... args) {
		// Any Throwable from the writer is dropped, so a failing writer cannot stop
		// CompositePrinter from reaching the remaining printers.
		try {
			target.write(scope, record, message, throwable, Arrays.copyOf(args, args.length));
		} catch (Throwable ignored) {
		}
	}

	@Override
	public final String toString() {
		return "Printer[" + target + "]";
	}

	public DirectPrinter(LogWriter logger) {
		super(logger);
	}
}
