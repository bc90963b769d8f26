/*
 * Fans one log record out to several writers. The constructor pairs each LogWriter of the
 * composite logger with a Leveler built from that writer's options and with a printer. print
 * forwards the record only to the printers whose Leveler enables the record's level, giving each
 * its own copy of the arguments.
 */
package logging2;

import java.util.ArrayList;
import java.util.Arrays;

import app.logging.DisposableLogger;
import logging.CompositeLogger;
import logging.LogOptions2;
import logging.LogSink;
import logging.LogWriter;
import kotlin.Pair;

public final class CompositePrinter extends LogPrinter {
	public final ArrayList printers;

	@Override
	public final String toString() {
		return "CompositePrinter" + this.printers;
	}

	public CompositePrinter(CompositeLogger logger) {
		super(logger);
		ArrayList list = new ArrayList();
		for (LogWriter next : (Iterable<LogWriter>) logger) {
			 LogPrinter printer;
			 LogOptions2 options = next.getOptions();
			 Integer maxLevel = options.getMaxLevel();
			 // A max level or the silent option picks the line-splitting printer, which uses
			 // maxLevel as its chunk length; silent without a max gives MAX_VALUE, so only
			 // newlines split the text.
			 if (maxLevel != null || options.isSilent()) {
			 		int maxLength = maxLevel != null ? maxLevel : Integer.MAX_VALUE;
					printer = (LogPrinter) (new LineSplittingPrinter(next, maxLength));
			 } else {
					printer = (LogPrinter) (new DirectPrinter(next));
			 }
        	 list.add(new Pair(Leveler.forOptions(next.getOptions()), printer));
		}

		this.printers = list;
	}

	@Override
	public final void print(DisposableLogger scope, LogKey record, String string, Throwable throwable, Object... args) {
		for (Object item : this.printers) {
			Pair pair = (Pair) item;
			LogSink then = (LogSink) pair.getFirst();
			LogPrinter printer = (LogPrinter) pair.getSecond();
			if (then.isEnabled(record.level)) {
				printer.print(scope, record, string, throwable, Arrays.copyOf(args, args.length));
			}
		}
	}
}
