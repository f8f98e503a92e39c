package com.syveto.tftpd;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Random;

/**
 * Holds the transfer settings and the packet encode/decode helpers shared by the daemon and its
 * senders.
 */
public class TftpProvider {
    Random random = new Random();
    int maxPacketSize;
    int maxRetries;
    int timeout;
    boolean overwrite;
    int port;
    File inboundDir, outboundDir;
    boolean createDirectories;
    PrintWriter logWriter;
    
    public void setMaxRetries(int maxRetries){   
	this.maxRetries = maxRetries;
    }

    public int getMaxRetries(){   
	return this.maxRetries;
    }

    public void setTimeout(int timeout){   
	this.timeout = timeout;	
    }

    public int getTimeout(){   
	return this.timeout;
    }

    public int getMaxPacketSize() {
	return maxPacketSize;
    }
    
    DatagramSocket clientSocket;
    InetAddress tftpServerAddr = null;
    private static final String SEND_DIR = "./tftp_send";
    private static final String RECV_DIR = "./tftp_recv";
    /**
     * 516 is a 4-byte header plus 512 data bytes.
     */
    private static final int MAX_TFTP_PACKET_SIZE = 516;
    private static final int MAX_RETRIES = 3;
    /**
     * In milliseconds, as used by setSoTimeout.
     */
    private static final int MAX_TIMEOUT = 3000;
    private static final String DEFAULT_MODE = "octet";

    static boolean debug=false;

    static final int TftpServerPort = 69;

    static final int OP_RRQ   = 1;
    static final int OP_WRQ   = 2;
    static final int OP_DATA  = 3;
    static final int OP_ACK   = 4;
    static final int OP_ERROR = 5;

    static final int ERR_NOT_DEFINED            = 0; // see error message 
    static final int ERR_FILE_NOT_FOUND         = 1; // file not found 
    static final int ERR_ACCESS_VIOLATION       = 2; // access violation 
    static final int ERR_DISK_FULL              = 3; // disk full or allocation exceeded 
    static final int ERR_ILLEGAL_TFTP_OPERATION = 4; // illegal TFTP operation 
    static final int ERR_UNKNOWN_TRANSFER_ID    = 5; // unknown transfer ID 
    static final int ERR_FILE_ALREADY_EXISTS    = 6; // file already exists 
    static final int ERR_NO_SUCH_USER           = 7; // no such user

    private static final String[] tftpProcErrors = {
	"Not defined",
	"File not found",
	"Access Violation",
	"Disk full or allocation exceeded",
	"Illegal TFTP operation",
	"Unknown transfer ID",
	"File already exists",
	"No such user"
    };

    /**
     * Caches the first address of the local host name that a random socket can bind to. If none
     * binds, the last address is kept. Any exception leaves the cache null.
     */
    public InetAddress getAddress() throws UnknownHostException {
	if (tftpServerAddr == null) {
	    tftpServerAddr = InetAddress.getLocalHost();
	    try {
		InetAddress[] opts = InetAddress.getAllByName(tftpServerAddr.getHostName());
		for (int cnt = 0; cnt < opts.length; cnt++) {
		    tftpServerAddr = opts[cnt];
		    DatagramSocket s = getRandomSocket(tftpServerAddr, false);
		    if (s != null) {
			s.close();
			break;
		    }
		}
	    } catch (Exception ex) {
		tftpServerAddr = null;
	    }
	}
	return tftpServerAddr;
    }

    public File getOutboundDirectory() {
	return outboundDir;
    }

    
    public void setLog(PrintWriter log) {
	logWriter = log;
    }

    protected StringBuffer addrToString(InetAddress addr) {
	return addrToString(addr.getAddress());
    }

    protected StringBuffer addrToString(byte[] addr) {
	StringBuffer msg = new StringBuffer();
	for (int cnt = 0; cnt < addr.length; cnt++) {
	    if (cnt > 0) {
		msg.append(".");
	    }
	    msg.append(addr[cnt] & 0xff);
	}
	return msg;
    }

    /**
     * Reads from offset up to the first NUL or the end of buf. Bytes are cast to char one at a
     * time, so only ASCII comes through unchanged.
     */
    protected String getNetAscii(byte[] buf, int offset) {
	StringBuffer name = new StringBuffer();
	for (int cnt = offset; cnt < buf.length; cnt++) {
	    char c = (char) buf[cnt];
	    if (c == 0) {
		break;
	    }
	    name.append(c);
	}
	return name.toString();
    }
    
    /**
     * buf needs bname.length + 1 bytes from index for the name and its NUL. The bytes use the
     * platform default charset.
     */
    protected void putNetAscii(String name, byte[] buf, int index) {
	byte[] bname = name.getBytes();
	System.arraycopy(bname, 0, buf, index, bname.length);
	buf[index + bname.length] = 0;
    }

    /**
     * Sends outPkt up to maxRetries + 1 times, waiting timeout ms each time for acked to return
     * true. Defaults of 3 and 3000 allow 4 sends over about 12 s. Exceptions from acked propagate.
     */
    public void sendBlock(String msg, int blockNum, DatagramSocket s, 
			  DatagramPacket outPkt, DatagramPacket inPkt, 
			  ResponseTracker acked) throws 
			  TftpProtocolException, IOException {
	
	boolean done = false;
	int ackTimeout = timeout;

	retries: 
	for (int retry = 0; retry <= maxRetries; retry++) {

	    // The socket timeout matches the ack window, so receive returns in time to check the
	    // deadline.
	    s.setSoTimeout(ackTimeout);
	    
	    if (retry > 0) {
		if (blockNum >= 0) {
		    msg = msg + "retry #" + retry + " for block " + blockNum;
		} else {
		    msg = msg + "retry #" + retry;
		}
	    }
	    
	    s.send(outPkt);
	    long sendTime = System.currentTimeMillis();

	    do {
		if (done || (System.currentTimeMillis() - sendTime) >=
		    ackTimeout) {
		    continue retries;	
		
		} else {

		    try {
			// Restores the full buffer length, which an earlier receive may have shortened to that
			// packet's size.
			inPkt.setLength(inPkt.getData().length);
			s.receive(inPkt);
			done = acked.acked(inPkt);
		    } catch (InterruptedIOException timeout) {
		    }
		}
	    } while (!done);
	    if (done) {
		break;
	    }
	}
	if (!done) {
	    throw new TftpProtocolException(TftpProtocolException.retriesExhausted);
	}
    }

    protected String errorPktToString(byte[] pkt) {
	// The error code is big-endian in bytes 2 and 3; the message text starts at byte 4.
	int errCode = (pkt[2] << 8) + (pkt[3] & 0xFF);
	String msg = getNetAscii(pkt, 4);
	String errMsg;
	if (errCode < tftpProcErrors.length) {
	    errMsg = tftpProcErrors[errCode];
	} else {
	    errMsg = "Unknown error code (" + errCode + ")";
	}
	
	return errMsg + ": " + msg;
    }


    
    protected DatagramSocket getRandomSocket(InetAddress addr) {
	return getRandomSocket(addr, true);
    }

    protected DatagramSocket getRandomSocket(InetAddress addr, boolean logFailure) {
	DatagramSocket s = null;
	
	for (int cnt = 10; cnt > 0; cnt--) {
	    // The draw gives a port from 0 to 65535. Only ports above 1000 are tried, over at most 10
	    // draws, and null is returned if none binds.
	    int port = random.nextInt() & 0x0000FFFF;
	    if (port > 1000) {
		try {
		    s = new DatagramSocket(port, addr);
		    break;
	        } catch (SocketException e) {
		}
	    }
	}
	return s;
    }

     protected void sendTftpError(DatagramSocket s, InetAddress remoteHost,
		 int remoteTid, int error, String msg)
	     throws IOException 
    {
	// The packet is 2 opcode bytes, 2 code bytes, the message and a NUL. For example, a 10-byte
	// message gives 15 bytes.
	byte[] pkt = new byte[5 + msg.getBytes().length];
	pkt[0] = 0;
	pkt[1] = OP_ERROR;
	pkt[2] = (byte) (error >> 8);
	pkt[3] = (byte) (error & 0xFF);
	putNetAscii(msg, pkt, 4);
	DatagramPacket errPkt = new DatagramPacket(pkt, pkt.length,
						   remoteHost, remoteTid);
	s.send(errPkt);
    }

    void connectionFinished(Object h, boolean result) {
    }

    public TftpProvider() {
        
	maxPacketSize = MAX_TFTP_PACKET_SIZE;
	maxRetries = MAX_RETRIES;
	timeout = MAX_TIMEOUT;
	overwrite = false;
	port = 0;
	createDirectories = false;
	logWriter = null;
        mode = DEFAULT_MODE;
        
        // A failure keeps whatever was assigned before it. If the inbound path fails first,
        // outboundDir stays null and reads are refused.
        try {

	    inboundDir = new File(RECV_DIR);
	    String canonicalFileName = inboundDir.getCanonicalPath();
	    inboundDir = new File(canonicalFileName);

            // The exported directory for reads comes from SEND_DIR, "./tftp_send".
            outboundDir = new File(SEND_DIR);
	    canonicalFileName = outboundDir.getCanonicalPath();
	    outboundDir = new File(canonicalFileName);
            
        } catch (IOException ioe) {
        }
        
}

    String mode;
}
