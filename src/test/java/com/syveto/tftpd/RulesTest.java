/*
 * Exercises the sender's block counting and the error texts directly, without sockets.
 */
package com.syveto.tftpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.net.InetAddress;

import org.junit.Test;

public class RulesTest {

    @Test
    public void blockNumbersWrapAndLateAckIsStale() throws Exception {
        // The test touches only block counting and ack checking.
        TftpSender sender = new TftpSender(new TftpProvider(), null, null, "octet", null,
                                           InetAddress.getLoopbackAddress(), 1, new File("x"));
        // From 0xFFFF the next block number wraps to 0. An ACK for 0xFFFF then refers to the
        // previous block, so acked rejects it.
        sender.blockNum = 0xFFFF;
        assertEquals(0, sender.incrBlockNum());
        byte[] ack = {0, TftpProvider.OP_ACK, (byte) 0xFF, (byte) 0xFF};
        System.arraycopy(ack, 0, sender.ackBuf, 0, ack.length);
        assertFalse(sender.ackListener.acked(null));
    }

    @Test
    public void errorTexts() {
        assertEquals("Out of sync block number: block 7",
                     new TftpProtocolException(TftpProtocolException.unexpectedBlockNumber, "block 7").getMessage());
        assertEquals("Could not decode error: 9", new TftpProtocolException(9).getMessage());
        TftpProvider prov = new TftpProvider();
        // The bytes are opcode 5, error code 1, the text gone and a closing zero; the next
        // packet's code 9 has no known name.
        assertEquals("File not found: gone", prov.errorPktToString(new byte[] {0, 5, 0, 1, 'g', 'o', 'n', 'e', 0}));
        assertEquals("Unknown error code (9): x", prov.errorPktToString(new byte[] {0, 5, 0, 9, 'x', 0}));
    }
}
