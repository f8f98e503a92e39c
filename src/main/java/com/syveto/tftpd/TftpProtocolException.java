package com.syveto.tftpd;

/**
 *
 * Exceptions thrown by TFTP file transfer operations
 *
 */

public class TftpProtocolException extends Exception {

    /**
     * These codes index errMessages, so the two must stay in the same order.
     */
    public static final int unknown = 0;
    public static final int retriesExhausted = 1;
    public static final int errorPacketReceived = 2;
    public static final int unexpectedBlockNumber = 3;
    public static final int iOException = 4;
    public static final int expectedDataOpCode = 5;

    public int errIdx;
    
    private static final String errMessages[] = {
	"Not defined",
	"Exceeded Max Number of retries",
	"Bad Packet",
	"Out of sync block number",
	"File Problems",
	"Unexpected TFTP op code"
    };

    /**
     * Codes outside 0..5 give "Could not decode error: N". A detail message, when present, is
     * appended after ": ".
     */
    public String getMessage() {
	String msg = super.getMessage();
	String res = null;
	if (errIdx >= 0 && errIdx < errMessages.length) {
	    res = errMessages[errIdx];
	} else {
	    res = "Could not decode error: " + errIdx;
	}
	if (msg != null) {
	    res = res + ": " + msg;
	}
	return res;
    }
    
    public TftpProtocolException(int errIdx) {
	super();
	this.errIdx = errIdx;
    }

    public TftpProtocolException(int errIdx, String msg) {
	super(msg);
	this.errIdx = errIdx;
    }
    
    
}
