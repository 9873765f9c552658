/*
 * Reads dictionary and output settings from quickfix SessionSettings once, at construction, then
 * writes each FIX message as a two-row CSV file: a header row of field names and a data row of
 * values. logMessage uses getRows to split the message text into tag=value tokens and drop the
 * tags in headerFields, and uses getFileName to choose the target file. getFileName uses the
 * configured tag's value if one fits, otherwise the message type plus a timestamp. Every candidate
 * name must resolve inside outputPath.
 */
package com.dortevan.atr.rawlings;

import com.google.common.base.Splitter;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quickfix.ConfigError;
import quickfix.DataDictionary;
import quickfix.FieldConvertError;
import quickfix.FieldNotFound;
import quickfix.Message;
import quickfix.SessionSettings;
import quickfix.field.BeginString;
import quickfix.field.BodyLength;
import quickfix.field.CheckSum;
import quickfix.field.MsgSeqNum;
import quickfix.field.MsgType;
import quickfix.field.SendingTime;

/**
 * Uses the relevant settings from the quickfix configuration file to setup
 * the format we wish to write out in messages to files.
 */
@Data
public class MessageLogger {
    private static final Logger log = LoggerFactory.getLogger(MessageLogger.class);
    /**
     * SOH (ASCII 1), the separator between tag=value pairs in FIX message text.
     */
    private static final char FIX_DELIMITER = (char) 1;

    private DataDictionary dataDictionary;
    private String outputPath;
    /**
     * -1 means no tag is configured, so getFileName goes straight to MsgType-based naming.
     */
    private int fileNameTag = -1;
    private boolean detailedHeader = false;
    /**
     * Tags that getRows skips, so they never become CSV columns.
     */
    private List<Integer> headerFields = Arrays.asList(BeginString.FIELD, BodyLength.FIELD,
            MsgType.FIELD, MsgSeqNum.FIELD, SendingTime.FIELD, CheckSum.FIELD);

    /**
     * Both setup methods log configuration errors instead of throwing, so construction succeeds
     * with whichever fields were read.
     */
    MessageLogger(final SessionSettings sessionSettings) {
        setupDictionary(sessionSettings);
        setupOutput(sessionSettings);
    }

    private void setupDictionary(final SessionSettings sessionSettings) {
        try {
            final String dictionaryPath = sessionSettings.getString("MessageLoggerDictionary");
            dataDictionary = new DataDictionary(dictionaryPath);
            dataDictionary.setCheckFieldsOutOfOrder(false);
            dataDictionary.setCheckFieldsHaveValues(false);
            dataDictionary.setCheckUnorderedGroupFields(false);
        } catch (ConfigError | FieldConvertError ce) {
            log.error("Error loading dictionary: ", ce);
        }
    }

    private void setupOutput(final SessionSettings sessionSettings) {
        try {
            outputPath = sessionSettings.getString("MessageLoggerOutput");
            // The tag setting is optional, so isSetting is checked before getString, which would
            // otherwise fail on a missing key.
            final String tagString = sessionSettings.isSetting("MessageLoggerFileNameTag")
                    ? sessionSettings.getString("MessageLoggerFileNameTag") : null;
            if (tagString != null)
                fileNameTag = Integer.parseInt(tagString);
            // outputPath and fileNameTag are read before this, so if this setting fails they keep
            // their values and only detailedHeader stays false.
            detailedHeader = sessionSettings.getBool("MessageLoggerDetailedHeader");
        } catch (ConfigError | FieldConvertError ce) {
            log.error("Error setting up output files: ", ce);
            // The default applies only when the output setting itself could not be read.
            if (outputPath == null || outputPath.isEmpty())
                outputPath = "/app/rawlings/log";
        }
    }

    /**
     * Each call creates or truncates one file. FieldNotFound and IllegalArgumentException from
     * getFileName propagate to the caller; only IOException is logged here.
     */
    public void logMessage(final Message message) throws Exception {
        final String messageString = message.toString();
        try {
            final String[] rows = getRows(messageString, dataDictionary);
            final PrintWriter writer = new PrintWriter(getFileName(message), "UTF-8");
            writer.println(rows[0]);
            writer.println(rows[1]);
            writer.close();
        } catch (final IOException ioe) {
            log.error("Error saving message to file: ", ioe);
        }
    }

    private String getFileName(final Message message) throws FieldNotFound {
        // Takes the first token carrying the configured tag whose value is non-empty and stays
        // inside outputPath. With tag 11, "11=ABC" and outputPath "/out", the result is
        // "/out/ABC.csv". A value such as "../x" resolves outside and is skipped.
        if (fileNameTag != -1) {
            final String messageString = message.toString();
            final Splitter fieldSplitter = Splitter.on(FIX_DELIMITER);
            final Iterable<String> tokens = fieldSplitter.split(messageString);

            for (final String tag : tokens) {
                final int middle = tag.indexOf('=');
                if (middle != -1) {
                    try {
                        // A non-numeric tag prefix throws here and is caught below, which skips
                        // just that token.
                        final int fid = Integer.parseInt(tag.substring(0, middle));
                        if (fileNameTag != fid)
                            continue;
                        final String value = tag.substring(middle + 1, tag.length());
                        if (value.isEmpty())
                            continue;
                        final String fileName = outputPath + "/" + value + ".csv";
                        if (!isInsideOutputPath(fileName))
                            continue;
                        return fileName;
                    } catch (NumberFormatException nfe) {
                        // ignore this tag
                    }
                }
            }
        }

        // Fallback: MsgType "D" gives "/out/D_<timestamp>.csv". getString throws FieldNotFound if
        // the header has no MsgType.
        final String fileName = outputPath + "/" + message.getHeader().getString(MsgType.FIELD) + "_" + getTimeStamp() + ".csv";
        if (!isInsideOutputPath(fileName))
            throw new IllegalArgumentException("Message type does not form a valid file name");
        return fileName;
    }

    private boolean isInsideOutputPath(final String fileName) {
        try {
            // Both paths are made absolute and normalized, so ".." segments resolve before the
            // check. Path.startsWith compares whole name elements, so "/out2/x" does not count as
            // inside "/out". A name that resolves to the directory itself is rejected.
            final Path base = Paths.get(outputPath + "/").toAbsolutePath().normalize();
            final Path file = Paths.get(fileName).toAbsolutePath().normalize();
            return file.startsWith(base) && !file.equals(base);
        } catch (InvalidPathException ipe) {
            return false;
        }
    }

    private String[] getRows(final String messageString, final DataDictionary dataDictionary) {
        final StringBuilder header = new StringBuilder();
        final StringBuilder data = new StringBuilder();

        final Splitter fieldSplitter = Splitter.on(FIX_DELIMITER);
        final Iterable<String> tokens = fieldSplitter.split(messageString);

        // Each kept field appends "name," to the header and "value," to the data, so the two rows
        // stay column-aligned and both end with a comma. Unknown tags use their number as the
        // name. With detailedHeader, tag 55 gives "Symbol(55)".
        for (final String tag : tokens) {
            final int middle = tag.indexOf('=');
            if (middle != -1) {
                try {
                    final int fid = Integer.parseInt(tag.substring(0, middle));
                    if (headerFields.contains(fid))
                        continue;

                    final String value = tag.substring(middle + 1, tag.length());
                    final String fieldName = dataDictionary.getFieldName(fid);
                    if (fieldName == null) {
                        header.append(fid).append(",");
                    } else {
                        header.append(fieldName);
                        if (detailedHeader)
                            header.append("(").append(fid).append(")");
                        header.append(",");
                    }
                    // Standard CSV quoting: the value a"b is written as "a""b".
                    if (value.contains(",") || value.contains("\""))
                        data.append('"').append(value.replace("\"", "\"\"")).append('"');
                    else
                        data.append(value);
                    data.append(",");
                } catch (NumberFormatException nfe) {
                    // ignore this tag
                }
            }
        }
        return new String[] {header.toString(), data.toString()};
    }

    private String getTimeStamp() {
        final LocalDateTime now = LocalDateTime.now();
        // Uses a nine-digit fraction of a second and no colons, so the name contains only digits,
        // hyphens and an underscore.
        final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss-SSSSSSSSS");
        return now.format(formatter);
    }
}
