/*
 * Builds the client's logging: a logcat writer and a JSON file writer combined in one LogFactory,
 * whose level comes from the shared sink. getLog() hands out a TaggedLogger and reuses the cached
 * one until its record is disposed.
 */
package app.logging;

import app.dispatch2.ClientManagerImpl;
import app.dispatch2.RenbezaClient;

import client.internal.ProxyCall;

import filelog.FileLogOptions;

import logging.CompositeLogger;
import logging.ExtendedLogger;
import logging.LogFactory;
import logging.LogProvider2;
import logging.LogSink;

import logging2.Logger2;

import logging2.Leveler;

import android.app.Application;
import android.os.Environment;

import io.renbeza.client.ClientOptions;
import io.renbeza.client.LogOptions;

import java.io.File;

public final class RenbezaLog implements LogProvider2 {
    public final RenbezaClient config;
    public final LogFactory logger;
    public volatile TaggedLogger cachedLog;

    public RenbezaLog(RenbezaClient config) {
        this.config = config;
        ClientManagerImpl clientManager = config.getClientManager();
        ClientOptions options = config.options;
        ProxyCall call = new ProxyCall(5, this);

        int level;
        LogOptions opts = options.getLogOptions();
        Integer logLevel;
        // Uses the configured log level when one is given, and level 5 otherwise.
        if (opts != null && (logLevel = opts.getLogLevel()) != null) {
            level = logLevel;
        } else {
            level = 5;
        }

        // Mask 1 sets neither option bit, so LogCatOptions keeps this level and this call as its
        // filter.
        LogCatOptions logCatOptions = new LogCatOptions(level, call, 1);
        kotlin.jvm.internal.Ref.ObjectRef sinkRef = new kotlin.jvm.internal.Ref.ObjectRef();
        sinkRef.element = Leveler.forOptions(logCatOptions);

        LogcatLogger logcat = new LogcatLogger(logCatOptions, sinkRef, this, clientManager);
        int levelx = ((LogSink) sinkRef.element).getLevel();

        // When the sink sits at LogCatOptions.defaultLevel it is replaced by its parent, and
        // logcat sees the parent too because it shares sinkRef. The factory level further down is
        // read after this step.
        if (levelx == LogCatOptions.defaultLevel) {
            sinkRef.element = ((LogSink) sinkRef.element).parent();
        }

        Application application = options.getApplication();
        LogOptions logOptions = options.getLogOptions();
        File dir = null;
        if (logOptions != null) {
            dir = logOptions.getDir();
        }
        if (dir == null) {
            dir = application.getExternalFilesDir(null);
        }
        // Emulated external storage is not used for the log files
        File file;
        // The emulated-storage check runs only when a directory exists; a null dir goes straight
        // to the fallback.
        if (dir != null && Environment.isExternalStorageEmulated(dir)) {
            file = null;
        } else {
            file = dir;
        }

        // The platform version from the client descriptor becomes the file logger's version,
        // written into each JSON record.
        String serverVersion = config.getClientManager().getDescriptor().getPlatformVersion().toString();

        // Without a usable directory, including when there is no external files dir, files go
        // under "renbeza" in the no-backup files dir.
        File fileX = file == null ? new File(application.getNoBackupFilesDir() + "/renbeza") : file;
        final FileLogOptions fileOptions = new FileLogOptions(serverVersion, fileX, logCatOptions, 248);
        JsonFileLogger fileLog = new JsonFileLogger(application, clientManager, fileOptions);

        this.logger = new LogFactory(new CompositeLogger(logcat, fileLog), ((LogSink) sinkRef.element).getLevel());
    }

    @Override
    public final TaggedLogger getLog() {
        TaggedLogger cached = this.cachedLog;
        // Once the record is disposed, a new DisposableLogger, with a new session id, is created.
        // Threads racing here may each build one, and the last write to the volatile field wins.
        if (cached != null && !cached.logger.getRecord().disposed) {
            return cached;
        }
        LogFactory result = this.logger;
        DisposableLogger lazyLog = new DisposableLogger(this, null);
        int levelFn = result.level;
        CompositeLogger logWriter = result.verbose;
        Logger2 expression = new Logger2(lazyLog, levelFn, logWriter);
        return this.cachedLog = new TaggedLogger(expression);
    }

    @Override
    public final String toString() {
        TaggedLogger cached = this.cachedLog;
        if (cached != null) {
            String description = cached.logger.toString();
            if (description != null) {
                return description;
            }
        }
        // With no cached logger, or a null description, the text is empty.
        return "";
    }
}
