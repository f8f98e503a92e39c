/*
 * Tests transfers against one daemon shared by the whole class: it is started once before all
 * tests and destroyed after them, and each test opens and closes its own client socket. The 0.3 s
 * timeout and single retry make an abandoned transfer fall silent well inside the client's
 * one-second receive timeout, which the assertNull checks rely on.
 */
package com.syveto.tftpd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A daemon in this JVM, serving ./tftp_send on loopback with a 0.3 s timeout and one resend.
 */
public class TransferTest {
    static TftpDaemon daemon = new TftpDaemon();
    static Thread thread;
    static byte[] file1300;
    TftpClient client;

    @BeforeClass
    public static void startDaemon() throws Exception {
        file1300 = TftpClient.put(new File("tftp_send"), "a.bin", 1300);
        TftpClient.put(new File("tftp_send"), "b.bin", 1024);
        // outside.bin sits one level above tftp_send, so the ../outside.bin request checks that
        // requests cannot leave that folder.
        TftpClient.put(new File("."), "outside.bin", 10);
        daemon.setTimeout(300);
        daemon.setMaxRetries(1);
        thread = TftpClient.start(daemon);
    }

    @AfterClass
    public static void stopDaemon() throws Exception {
        daemon.destroy();
        thread.join();
    }

    @Before
    public void openClient() throws IOException {
        client = new TftpClient();
    }

    @After
    public void closeClient() {
        client.socket.close();
    }

    @Test
    public void servesFileInBlocks() throws IOException {
        // 1300 bytes make blocks of 512, 512 and 276.
        assertArrayEquals(file1300, client.fetch("a.bin", 3));
    }

    @Test
    public void endsWholeBlocksWithEmptyBlock() throws IOException {
        // 1024 bytes fill two blocks, so a third, empty block marks the end.
        assertEquals(1024, client.fetch("b.bin", 3).length);
    }

    @Test
    public void answersBadRequestsWithErrors() throws IOException {
        client.request(TftpProvider.OP_RRQ, "missing.bin");
        client.expectError(1);
        client.request(TftpProvider.OP_RRQ, "../outside.bin");
        client.expectError(1);
        client.request(TftpProvider.OP_RRQ, "");
        client.expectError(1);
        client.request(TftpProvider.OP_WRQ, "up.bin");
        assertEquals("Tftp Daemon does not allow file uploads.", client.expectError(2));
        // A request with no mode field gets no reply.
        client.send(new byte[] {0, TftpProvider.OP_RRQ, 'a', 0}, 69);
        assertNull(client.receive());
    }

    @Test
    public void clientErrorStopsTransfer() throws IOException {
        client.request(TftpProvider.OP_RRQ, "a.bin");
        DatagramPacket p = client.receive();
        // Errors go to the transfer's own port, not 69; after one, no resend follows.
        client.send(new byte[] {0, TftpProvider.OP_ERROR, 0, 0, 'x', 0}, p.getPort());
        assertNull(client.receive());
    }

    @Test
    public void ackForUnsentBlockEndsTransfer() throws IOException {
        client.request(TftpProvider.OP_RRQ, "a.bin");
        // Block 5 was never sent, so the ACK draws error 4 and the transfer ends without resends.
        client.ack(client.receive(), 5);
        client.expectError(4);
        assertNull(client.receive());
    }

    @Test
    public void repeatedRequestIsIgnoredWhileItsTransferRuns() throws IOException {
        client.request(TftpProvider.OP_RRQ, "a.bin");
        // The duplicate request starts no second transfer: packets come from one port only, and
        // once that transfer gives up, a fresh fetch still works.
        client.request(TftpProvider.OP_RRQ, "a.bin");
        int port = client.receive().getPort();
        // the one resend of block 1, then nothing
        assertEquals(port, client.receive().getPort());
        assertNull(client.receive());
        assertArrayEquals(file1300, client.fetch("a.bin", 3));
    }
}
