/*
 * Bytes gather until a newline, then the whole line is decoded with the platform charset and
 * logged, so a multi-byte character split across write calls stays whole.
 */
package com.calmevo.gpd;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

// An OutputStream that logs each line written to it
class LoggerOutputStream extends OutputStream {
    private final Logger logger;
    private final Level level;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    LoggerOutputStream(Logger logger, Level level) {
        this.logger = logger;
        this.level = level;
    }

    @Override
    public void write(int b) {
        // Dropping '\r' makes CRLF lines log like LF ones; empty lines are never logged.
        if (b == '\n')
            flush();
        else if (b != '\r')
            line.write(b);
    }

    @Override
    public void flush() {
        if (line.size() > 0)
            logger.log(level, new String(line.toByteArray(), Charset.defaultCharset()));
        line.reset();
    }

    @Override
    public void close() {
        flush();
    }
}
