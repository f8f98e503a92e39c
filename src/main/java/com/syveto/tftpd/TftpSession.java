package com.syveto.tftpd;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;

class TftpSession {
    TftpProvider prov;
    String mode;
    int blockNum;
    DatagramSocket socket;
    InetAddress remoteAddr;
    int remoteTid;
    int retries = 3;  
    int timeout = 3000;
    String msgPrefix;
    Object handle;


    protected void setMsgPrefix() {
	if (remoteTid < 0) {
	    msgPrefix = addrToString(remoteAddr).append(": ").toString();
	} else {
	    msgPrefix = addrToString(remoteAddr).append("(").append(remoteTid).append(")").append(": ").toString();
	}
    }

    void finished(boolean result) {
	prov.connectionFinished(handle, result);
    }

    void initBlockNum() {
	blockNum = 0;
    }

    /**
     * Block numbers wrap at 16 bits: after 65535 comes 0.
     */
    int nextBlockNum() {
	return (blockNum + 1) & 0xFFFF;
    }

    int incrBlockNum() {
        blockNum = (blockNum + 1) & 0xFFFF;
        return blockNum;
    }

    void sendTftpError(int error, String msg)
	throws IOException
    {
	prov.sendTftpError(socket, remoteAddr, remoteTid, error, msg);
    }

    protected StringBuffer addrToString(InetAddress addr) {
	StringBuffer msg = new StringBuffer();
	byte[] a = addr.getAddress();
	for (int cnt = 0; cnt < a.length; cnt++) {
	    if (cnt > 0) {
		msg.append(".");
	    }
	    msg.append(a[cnt] & 0xff);
	}
	return msg;
    }

    public TftpSession(TftpProvider prov, Object handle, DatagramSocket socket, String mode,
		       InetAddress remoteAddr, int remoteTid  ) 
    {
	this.handle = handle;
	this.prov = prov;
	this.socket = socket;
	this.mode = mode;
	this.remoteAddr = remoteAddr;
	this.remoteTid = remoteTid;
	// The provider's settings replace the field defaults of 3 retries and 3000 ms.
	timeout = prov.getTimeout();
	retries = prov.getMaxRetries();

	setMsgPrefix();
    }

}
