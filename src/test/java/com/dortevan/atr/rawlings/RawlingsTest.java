/*
 * Runs Rawlings end to end. It starts the acceptor on a copy of rawlings.cfg whose port and output
 * folder have been changed, then connects a quickfix initiator as CLIENT and sends two
 * NewOrderSingle messages. Finally it polls for one CSV file per ClOrdID. Each expected file has a
 * header row of field names and one row of values.
 */
package com.dortevan.atr.rawlings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import quickfix.ApplicationAdapter;
import quickfix.DefaultMessageFactory;
import quickfix.MemoryStoreFactory;
import quickfix.Message;
import quickfix.Session;
import quickfix.SessionID;
import quickfix.SessionSettings;
import quickfix.SocketInitiator;

class RawlingsTest {
    @TempDir
    Path dir;

    @Test
    void logsEachNewOrderSingleToItsClOrdIdFile() throws Exception {
        final Path cfg = dir.resolve("rawlings.cfg");
        // rawlings.cfg is read from the working directory. The port becomes 9881 to match the
        // initiator settings below, and the output goes to the temporary folder.
        Files.writeString(cfg, Files.readString(Path.of("rawlings.cfg")).replace("9880", "9881")
                .replace("MessageLoggerOutput=log", "MessageLoggerOutput=" + dir));
        // main returns after start(), leaving the acceptor listening in the background.
        Rawlings.main(new String[] {cfg.toString()});

        final SessionID sessionId = new SessionID("FIX.4.4", "CLIENT", "RAWLINGS");
        // ReconnectInterval=1 makes the initiator retry every second until the acceptor answers.
        final SessionSettings settings = new SessionSettings(new ByteArrayInputStream("""
                [default]
                ConnectionType=initiator
                SocketConnectHost=localhost
                SocketConnectPort=9881
                ReconnectInterval=1
                StartTime=00:00:00
                EndTime=00:00:00
                HeartBtInt=30
                [session]
                BeginString=FIX.4.4
                SenderCompID=CLIENT
                TargetCompID=RAWLINGS
                """.getBytes()));
        final SocketInitiator initiator = new SocketInitiator(new ApplicationAdapter(), new MemoryStoreFactory(),
                settings, new DefaultMessageFactory());
        initiator.start();
        try {
            // lookupSession finds the session that the initiator registered under this SessionID.
            await(() -> Session.lookupSession(sessionId).isLoggedOn());
            for (final String clOrdId : List.of("ORD1", "ORD2")) {
                Session.sendToTarget(order(clOrdId), sessionId);
            }
            for (final String clOrdId : List.of("ORD1", "ORD2")) {
                final Path file = dir.resolve(clOrdId + ".csv");
                await(() -> file.toFile().length() > 0);
                // Columns are SenderCompID and TargetCompID, then the body fields in ascending tag
                // order: 11, 40, 54, 55, 60. Names carry no tag numbers here, unlike the detailed
                // header in MessageLoggerTest.
                assertEquals(List.of("SenderCompID,TargetCompID,ClOrdID,OrdType,Side,Symbol,TransactTime,",
                        "CLIENT,RAWLINGS," + clOrdId + ",1,1,IBM,20261210-22:00:00,"), Files.readAllLines(file));
            }
        } finally {
            // Runs even when an assertion fails, so the initiator is not left connecting.
            initiator.stop();
        }
    }

    private static Message order(final String clOrdId) {
        final Message order = new Message();
        order.getHeader().setString(35, "D");
        order.setString(11, clOrdId);
        order.setString(55, "IBM");
        // In FIX 4.4, Side '1' is Buy; OrdType '1' below is Market.
        order.setChar(54, '1');
        order.setString(60, "20261210-22:00:00");
        order.setChar(40, '1');
        return order;
    }

    private static void await(final BooleanSupplier condition) throws InterruptedException {
        // Polls at most 100 times, 100 ms apart, which is about ten seconds. On timeout it returns
        // silently and leaves the failure to the assertion that follows.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }
}
