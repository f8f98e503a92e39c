package com.syveto.tftpd;

import java.net.DatagramPacket;

interface ResponseTracker {
    /**
     * Returns true once ackPkt confirms the block just sent; throwing aborts the send.
     */
    boolean acked(DatagramPacket ackPkt)
	throws TftpProtocolException;
}
