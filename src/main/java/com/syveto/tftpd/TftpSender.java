package com.syveto.tftpd;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Streams a file in 512-byte blocks numbered from 1. Each block waits for its ack before the next
 * is read.
 */
class TftpSender extends TftpSession implements Runnable {
    
    byte[] dataBuf;
    byte[] ackBuf;
    AckHandler ackListener = new AckHandler();
    InputStream istream;
    
    //
    // ack handler defined here so that inner class can access ackBuf
    // of outer object
    //
    class AckHandler implements ResponseTracker {
	public boolean acked(DatagramPacket ackPkt)
	    throws TftpProtocolException
	{
	    // ackBuf backs the ackPkt that sendBlock receives into, so this inspects the packet just
	    // received. An error packet aborts with the peer's reason.
	    if (ackBuf[1] == TftpProvider.OP_ERROR) {
		String errorReason = prov.errorPktToString(ackBuf);

		throw new TftpProtocolException(TftpProtocolException.errorPacketReceived,
						errorReason);
	    }
	    // The ack number is read as unsigned 16 bits, 0 to 65535.
	    int ackNum = ((ackBuf[2] << 8) + (ackBuf[3] & 0xFF)) & 0x0000FFFF;
	    
	    // Stale or duplicate acks return false, so sendBlock keeps waiting. After the block number
	    // wraps to 0, a late ack for 65535 is also stale.
	    if (ackNum < blockNum ||
		 (ackNum == 0xFFFF && blockNum == 0)) {
		return false;
	    }
	    
	    // An ack ahead of the block sent is reported to the client and ends the transfer.
	    if (ackNum > blockNum) {
		String msg = "Got acks for unsent packets: " + ackNum + " expecting ack no: " + blockNum;
		try {
		    sendTftpError(TftpProvider.ERR_ILLEGAL_TFTP_OPERATION, msg);
		} catch (IOException e0) {
		}
		throw new TftpProtocolException(TftpProtocolException.unexpectedBlockNumber);
	    }
	    return true;
	}
    }
       
	public void run() {

        boolean success = true;
	boolean more = true;
	int len = 0;
	int bytesSent = 0;
	String result = "";
	
	try {
	    dataBuf[0] = 0;
	    dataBuf[1] = TftpProvider.OP_DATA;
	    
            initBlockNum();

	    DatagramPacket dataPkt = new DatagramPacket(dataBuf, dataBuf.length,
							remoteAddr,
							remoteTid);
	    DatagramPacket ackPkt = new DatagramPacket(ackBuf, ackBuf.length);

	    for (;more;) {

                try {
		    len = 0;
                    int offset = 4;
                    int bufSize = 512;
		    len = istream.read(dataBuf, offset, bufSize);
		    // A short read is the last block. A file whose size is a multiple of 512 ends with an
		    // empty 4-byte packet: a 1024-byte file sends 512, 512, then 0 bytes.
		    if (len < 512) {
			if (len < 0) {
			    len = 0;
			}
			dataPkt.setLength(len + 4);
			more = false;
		    } 

		    bytesSent = bytesSent + len;
		    // The number is incremented before sending, so the first block is 1. It wraps from
		    // 65535 to 0.
		    incrBlockNum();
		    dataBuf[2] = (byte) (blockNum >> 8);
		    dataBuf[3] = (byte) (blockNum & 0xFF);
    
		    prov.sendBlock(msgPrefix, blockNum, socket, dataPkt, ackPkt, ackListener);
                } catch (IOException ioe) {
		    try {
                        sendTftpError(TftpProvider.ERR_NOT_DEFINED, ioe.getMessage());
                    } catch (IOException ioe2) {
                    }
                    
		    throw new TftpProtocolException(TftpProtocolException.iOException);
                    
                }
                
	    }

        	result = "Completed sending: " + _fileName + " to " + _clientIP + ", Bytes sent: " + bytesSent;

	} catch (TftpProtocolException e) {

                // A protocol error after every byte was sent, such as a lost final ack, still
                // counts as success.
                if (_requestedFile.length() == bytesSent) {
                    success = true;
		    result = "Completed sending: " + _fileName + " to " + _clientIP + ", Bytes sent: " + bytesSent;
                } else {
                    success = false;
		    result = "Error occured while sending: " + _fileName + " to " + _clientIP + ", Bytes sent: " + bytesSent;
                }
	    
	} catch (Exception e) {
		result = "Error occured while sending: " + _fileName + " to " + _clientIP + ", Bytes sent: " + bytesSent;
		success = false;
	} finally {
	    try {
		istream.close();
	    } catch (IOException e0) {
	    }
	    socket.close();
	    
	    // Lets the daemon drop its table entry for this transfer.
	    finished(success);

	    System.out.println(result);
	}
    }

    public TftpSender(TftpProvider prov, Object handle,
		      DatagramSocket socket, String mode,
		      InputStream is, InetAddress remoteAddr,
		      int remoteTid, File _file)
    {
	super(prov, handle, socket, mode, remoteAddr, remoteTid);
	istream = is;
	dataBuf = new byte[prov.getMaxPacketSize()];
	ackBuf = new byte[prov.getMaxPacketSize()];

        _requestedFile = _file;
        _fileName = _file.getName();
        _clientIP = remoteAddr.getHostAddress();

        System.out.println(_clientIP + " requested file: " + _fileName + ", started sending");
    }

    private String _fileName = "";
    private String _clientIP = "";
    private File _requestedFile;
}
