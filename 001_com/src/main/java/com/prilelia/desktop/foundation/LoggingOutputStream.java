package com.prilelia.desktop.foundation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ByteArrayOutputStream that writes to a {@link Logger}. Useful
 * if some code writes to an {@link java.io.OutputStream}.
 */
public final class LoggingOutputStream extends ByteArrayOutputStream{

    private String lineSeparator;

    private Logger logger;
    private Level level;

    /**
     * Creates the output stream.
     *
     * @param logger
     * @param level at which logging messages would be written
     */
    public LoggingOutputStream(Logger logger, Level level){
        super();
        this.logger = logger;
        this.level = level;
        lineSeparator = System.getProperty("line.separator");
    }

    @Override
    public void flush() throws IOException {

        // This locks the same monitor as ByteArrayOutputStream's synchronized write and reset, so
        // no bytes can arrive between reading the buffer and clearing it.
        synchronized(this){
            super.flush();
            String record = this.toString();
            super.reset();

            // Only a lone separator is dropped. With separator "\n", the input "\n" logs nothing,
            // while "a\n" logs "a\n" including the separator.
            if(record.length() == 0 || record.equals(lineSeparator)){
                // avoid empty records
                return;
            }

            logger.logp(level, "", "", record);
        }
    }
}
