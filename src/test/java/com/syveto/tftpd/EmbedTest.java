/*
 * Embeds a TftpDaemon in this JVM and fetches a 700-byte file, which must arrive as two blocks of
 * 512 and 188 bytes. It then checks that destroy ends the daemon's thread within five seconds and
 * closes the writer passed to setLog.
 */
package com.syveto.tftpd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

public class EmbedTest {

    @Test
    public void servesUntilDestroyedThenClosesItsLog() throws Exception {
        // A one-element array lets the anonymous writer record its close.
        final boolean[] closed = {false};
        TftpDaemon daemon = new TftpDaemon();
        daemon.setLog(new PrintWriter(new StringWriter() {
            public void close() {
                closed[0] = true;
            }
        }));
        byte[] file = TftpClient.put(new File("tftp_send"), "c.bin", 700);
        Thread thread = TftpClient.start(daemon);
        TftpClient client = new TftpClient();
        assertArrayEquals(file, client.fetch("c.bin", 2));
        client.socket.close();
        daemon.destroy();
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertTrue(closed[0]);
    }
}
