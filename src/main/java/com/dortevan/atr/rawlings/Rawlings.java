/*
 * Accepts the FIX sessions described by the settings file named on the command line and passes
 * each application-level message to a MessageLogger. main builds one SessionSettings object and
 * hands it to both the MessageLogger and the acceptor, so both read the same configuration.
 */
package com.dortevan.atr.rawlings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quickfix.ApplicationAdapter;
import quickfix.DefaultMessageFactory;
import quickfix.MemoryStoreFactory;
import quickfix.Message;
import quickfix.SLF4JLogFactory;
import quickfix.SessionID;
import quickfix.SessionSettings;
import quickfix.SocketAcceptor;

/**
 * Starts rawlings: accepts the FIX sessions set in the quickfix configuration file
 * and hands every application message received to the MessageLogger.
 */
public class Rawlings extends ApplicationAdapter {
    private static final Logger log = LoggerFactory.getLogger(Rawlings.class);

    private final MessageLogger messageLogger;

    Rawlings(final MessageLogger messageLogger) {
        this.messageLogger = messageLogger;
    }

    @Override
    public void fromApp(final Message message, final SessionID sessionId) {
        // Any exception from logging is caught and written to the log, so it does not propagate
        // back into quickfix.
        try {
            messageLogger.logMessage(message);
        } catch (final Exception e) {
            log.error("Error logging message: ", e);
        }
    }

    public static void main(final String[] args) throws Exception {
        // The first argument is required; with no arguments this throws
        // ArrayIndexOutOfBoundsException.
        final SessionSettings sessionSettings = new SessionSettings(args[0]);
        final Rawlings rawlings = new Rawlings(new MessageLogger(sessionSettings));
        // start() returns once the acceptor is listening. MemoryStoreFactory keeps sequence
        // numbers and messages in memory only.
        new SocketAcceptor(rawlings, new MemoryStoreFactory(), sessionSettings,
                new SLF4JLogFactory(sessionSettings), new DefaultMessageFactory()).start();
    }
}
