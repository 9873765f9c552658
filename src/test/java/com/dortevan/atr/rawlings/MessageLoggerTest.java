package com.dortevan.atr.rawlings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import quickfix.Message;
import quickfix.SessionSettings;

class MessageLoggerTest {
    @TempDir
    Path dir;

    @Test
    void fallsBackToMsgTypeAndTimestampWhenTheTagIsMissingOrLeavesTheFolder() throws Exception {
        final MessageLogger messageLogger = messageLogger("N");
        final Message escaping = message("D");
        escaping.setString(11, "../x");
        for (final Message message : List.of(message("D"), escaping)) {
            messageLogger.logMessage(message);
            final File[] files = dir.toFile().listFiles();
            assertEquals(1, files.length);
            assertTrue(files[0].getName().matches("D_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d-\\d\\.csv"));
            assertTrue(files[0].delete());
        }
        assertFalse(Files.exists(dir.resolveSibling("x.csv")));
    }

    @Test
    void refusesAMsgTypeThatLeavesTheFolder() {
        assertThrows(IllegalArgumentException.class, () -> messageLogger("N").logMessage(message("../x")));
    }

    @Test
    void writesDetailedHeaderAndUnknownTagsByNumber() throws Exception {
        final Message message = message("D");
        message.setString(11, "A");
        message.setString(9999, "v");
        messageLogger("Y").logMessage(message);
        assertEquals(List.of("ClOrdID(11),9999,", "A,v,"), Files.readAllLines(dir.resolve("A.csv")));
    }

    private MessageLogger messageLogger(final String detailedHeader) {
        final SessionSettings sessionSettings = new SessionSettings();
        sessionSettings.setString("MessageLoggerDictionary", "FIX44.xml");
        sessionSettings.setString("MessageLoggerOutput", dir.toString());
        sessionSettings.setString("MessageLoggerFileNameTag", "11");
        sessionSettings.setString("MessageLoggerDetailedHeader", detailedHeader);
        return new MessageLogger(sessionSettings);
    }

    private static Message message(final String msgType) {
        final Message message = new Message();
        message.getHeader().setString(35, msgType);
        return message;
    }
}
