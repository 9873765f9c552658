/*
 * Tests MessageLogger by writing into a temporary folder, building each logger from settings that
 * name the FIX44.xml dictionary and that folder. The tests cover three cases: the file name
 * falling back when the name tag is missing or would point outside the folder, a MsgType that
 * would point outside being refused, and the detailed header together with CSV quoting.
 */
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
        // Tag 11 drives the file name and the detailed header is off.
        final MessageLogger messageLogger = messageLogger("11", "N");
        final Message escaping = message("D");
        // As a file name, "../x" would resolve to a sibling of the output folder.
        escaping.setString(11, "../x");
        // This message has no tag 11, so its file name must use the fallback.
        messageLogger.logMessage(message("D"));
        messageLogger.logMessage(escaping);
        final File[] files = dir.toFile().listFiles();
        // Two files means the second name did not reuse the first, because the names differ in
        // their nine-digit fraction of a second.
        assertEquals(2, files.length);
        for (final File file : files) {
            // The expected name is MsgType, an underscore, the date, an underscore, then the time
            // with dashes and nine fractional digits.
            assertTrue(file.getName().matches("D_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d-\\d{9}\\.csv"));
        }
        // Checks that nothing was written beside the temporary folder.
        assertFalse(Files.exists(dir.resolveSibling("x.csv")));
    }

    @Test
    void refusesAMsgTypeThatLeavesTheFolder() {
        // Unlike a bad tag value, a MsgType that leaves the folder is expected to throw rather
        // than fall back.
        assertThrows(IllegalArgumentException.class, () -> messageLogger("11", "N").logMessage(message("../x")));
    }

    @Test
    void writesDetailedHeaderWithoutTheTagSettingAndQuotesValues() throws Exception {
        final Message message = message("D");
        message.setString(11, "A");
        message.setString(9999, "v,\"w\"");
        messageLogger(null, "Y").logMessage(message);
        // The dictionary turns tag 11 into "ClOrdID(11)", while 9999 is not in it and stays bare.
        // Every field is followed by a comma, and v,"w" becomes "v,""w""" by wrapping the value in
        // quotes and doubling the inner ones.
        assertEquals(List.of("ClOrdID(11),9999,", "A,\"v,\"\"w\"\"\","),
                Files.readAllLines(dir.toFile().listFiles()[0].toPath()));
    }

    private MessageLogger messageLogger(final String fileNameTag, final String detailedHeader) {
        final SessionSettings sessionSettings = new SessionSettings();
        sessionSettings.setString("MessageLoggerDictionary", "FIX44.xml");
        sessionSettings.setString("MessageLoggerOutput", dir.toString());
        // With null, the key is left out of the settings entirely rather than set to an empty
        // value.
        if (fileNameTag != null)
            sessionSettings.setString("MessageLoggerFileNameTag", fileNameTag);
        sessionSettings.setString("MessageLoggerDetailedHeader", detailedHeader);
        return new MessageLogger(sessionSettings);
    }

    private static Message message(final String msgType) {
        final Message message = new Message();
        // Only MsgType (35) is set in the header, so every other header field is absent.
        message.getHeader().setString(35, msgType);
        return message;
    }
}
