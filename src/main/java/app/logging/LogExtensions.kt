package app.logging

// Kotlin shorthands of TaggedLogger: a message at one level, formatted only when that level is on.

/** Logs at level 3 (debug). */
fun TaggedLogger.debug(message: String, vararg args: Any?) {
    logger.logWith(3, message, *args)
}

/** Logs at level 4 (info). */
fun TaggedLogger.info(message: String, vararg args: Any?) {
    logger.logWith(4, message, *args)
}

/** Logs at level 5 (warn). */
fun TaggedLogger.wrn(message: String, vararg args: Any?) {
    logger.logWith(5, message, *args)
}
