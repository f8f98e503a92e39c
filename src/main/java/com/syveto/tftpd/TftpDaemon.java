package com.syveto.tftpd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Answers requests on port 69. Reads are served from the outbound directory, each on its own
 * socket and thread. Writes are always refused.
 */
public class TftpDaemon extends TftpProvider implements Runnable {
    Hashtable activeRequests = new Hashtable();
    boolean isEnabled = true;

    /**
     * The receive loop sees the cleared flag only after a packet arrives or the 3000 ms receive
     * timeout expires.
     */
    public void destroy() {
        isEnabled = false;
    }

    public void run() {
    
	byte[] pkt = new byte[maxPacketSize];
	
	try {            

 	    InetAddress localAddr = null;

            try {
                localAddr = getAddress();
            
	    } catch (Exception e) {

	    	String msg;

        	msg = "Could not get localhost IP Address!";
                try {
                    msg = "Local Host: " + getAddress().toString();
                } catch (Exception getAddrE) {
                }
                System.out.println(msg);
        	
            	localAddr = null;
            }

	    if (localAddr != null) {
		 try {
		     // Port 69 must be free on localAddr; a second instance fails here and the process
		     // exits with -1.
		     clientSocket = new DatagramSocket(TftpServerPort, localAddr);	     
 		 	System.out.println("TFTP server started at: " + clientSocket.getLocalAddress().getHostAddress() + " on Port: " + TftpServerPort);
		 } catch (SocketException e02) {
                     System.out.println("Could not start TFTP server!");
                     System.out.println("Please make sure there is only one instance of the server running, exiting.");
		     System.exit(-1);
		 }
	    } else {
		// Without a local address no socket is opened; the finally block still runs and closes the
		// log writer.
		return;
	    }
	    
	    pkt = new byte[maxPacketSize];

	    // The timeout lets the loop wake regularly and notice destroy() even when no requests
	    // arrive.
	    clientSocket.setSoTimeout(3000);

	    for (;;) {
		if (!isEnabled) {
		    break;
		}
		try {
		    DatagramPacket p = new DatagramPacket(pkt,
							  maxPacketSize);
		    p.setLength(pkt.length);
		    clientSocket.receive(p);
		    pkt = p.getData();
		    int len = p.getLength();

		    if (pkt.length != maxPacketSize) {
			pkt = new byte[maxPacketSize];
		    p.setData(pkt);
		    }
		    // Five bytes is the shortest request accepted: 2 opcode bytes, a 1-char name and its
		    // NUL, and at least one mode byte.
		    if (len < 5) {
			continue;
		    }
		    InetAddress remoteHost = p.getAddress();
		    int remoteTid = p.getPort();
		    // Only the low opcode byte is compared; pkt[0] is not examined.
		    int opCode = pkt[1];
		    String fileName = getNetAscii(pkt, 2);
		    // The mode begins after the 2 opcode bytes, the name and its NUL. For example, name
		    // "a.bin" (5 chars) puts the mode at offset 8.
		    String fileType = getNetAscii(pkt, fileName.length() + 3);
		    if (opCode == OP_RRQ) {
			readRequest(fileName, fileType, remoteHost,
				    remoteTid);
		    } else if (opCode == OP_WRQ) {
			writeRequest(fileName, fileType, remoteHost,
				     remoteTid);
		    }
		} catch (InterruptedIOException e1) {
		} catch (IOException e2) {
		    isEnabled = false;
		}
	    }
	} catch (SocketException serverFailed) {
	} finally {
	    if (clientSocket != null) {
                clientSocket.close();
            }
            if (logWriter != null) {
		logWriter.close();
	    }
	    
	}
    }

    private final void readRequest(String fileName,
				   String fileType,
				   InetAddress remoteHost,
				   int remoteTid) {

	// outboundDir is null when the constructor could not resolve it; every read is then answered
	// with an access-violation error.
	if (getOutboundDirectory() == null) {

		// send an error to the client explaining that there are no files available for sending
		try {
		    sendTftpError(clientSocket,
                                  remoteHost, remoteTid,
                                  ERR_ACCESS_VIOLATION, "No files exported currently by the TFTP Daemon");
		} catch (IOException ioEx) {}
		return;

	} 

	Request t;

        ProcessRequest mh = handleFor(remoteHost, remoteTid);
	synchronized (activeRequests) {
            t = (Request) activeRequests.get(mh);
	}

	if (t != null) {
            return;
	}
        
            try {

		File rf = new File(getOutboundDirectory(), fileName);
		// refuse names that resolve outside the exported directory
		if (!isExported(rf)) {
		    throw new FileNotFoundException(fileName);
		}
		FileInputStream is = new FileInputStream(rf);
                
                // Each transfer gets a fresh random port, so the client's acks for it arrive there
                // rather than on port 69.
                DatagramSocket ds = getRandomSocket(clientSocket.getLocalAddress());

		TftpSender sender= new TftpSender(this, mh, ds,
						  fileType, is,
						  remoteHost, remoteTid, rf);
            
	    Request req = new Request();
	    req.transfer = sender;
	    synchronized (activeRequests) {
		activeRequests.put(mh, req);
	    }
	    
	    // The sender calls connectionFinished when it ends, which removes the table entry stored
	    // above.
	    new Thread(sender).start();

        } catch (FileNotFoundException e) {

                try {

		    // send an error to the client indicating that the file requested doesn't exist
		    
		    sendTftpError(clientSocket,
                                  remoteHost, remoteTid,
                                  ERR_FILE_NOT_FOUND, "Requested file: " + fileName + " does not exist");

                    System.out.println(remoteHost.getHostAddress() + " requested non existent file: " + fileName);
                    
		} catch (IOException e1) {
		}
	}
    }

    /**
     * True only for paths strictly below the exported directory. The separator suffix keeps
     * "/x/send" from matching "/x/sendfoo", and the directory itself is refused. An IOException
     * also refuses.
     */
    private boolean isExported(File file) {
	try {
	    String base = getOutboundDirectory().getCanonicalPath();
	    return file.getCanonicalPath().startsWith(base + File.separator);
	} catch (IOException e) {
	    return false;
	}
    }

    private final void writeRequest(String fileName,
				    String fileType,
				    InetAddress remoteHost,
				    int remoteTid) {

        try {
            // send an error to the client indicating that uploads are not allowed
            
            sendTftpError(clientSocket,
                          remoteHost, remoteTid,
                          ERR_ACCESS_VIOLATION, "Tftp Daemon does not allow file uploads.");
        } catch (IOException e0) {
	}
    }


    /**
     * Removal happens under the same lock as the lookups and insertions in readRequest.
     */
    void connectionFinished(Object handle, boolean status) {
	Request req;
	synchronized (activeRequests) {
	    req = (Request) activeRequests.get(handle);
	    activeRequests.remove(handle);
	}
	if (req == null) {
            return;
	}
        
    }

    private final ProcessRequest handleFor(InetAddress addr, int port) {
	return new ProcessRequest(addr, port);
    }

    class ProcessRequest {
	private byte[] addr;
	private int port;

	public int hashCode() {
	    return port;
	}

	public boolean equals(Object o) {
	    if (!(o instanceof ProcessRequest)) {
		return false;
	    }
	    ProcessRequest other = (ProcessRequest) o;
	    return port == other.port && Arrays.equals(addr, other.addr);
	}

	public ProcessRequest(InetAddress addr, int port) {
	    this.addr = addr.getAddress();
	    this.port = port;
	}
    }

    class Request {
	public File writeFile;
	public TftpSession transfer;
    }

    /**
     * Each option's value is the last token after spaces or '=', e.g. "--timeout=2.5" gives "2.5".
     * A non-numeric value throws out of main before the server starts. Options are matched by
     * prefix, so "--helpme" counts as --help.
     */
    public static void main(String[] args) {

    String option = "";
    TftpDaemon tftpDaemon = new TftpDaemon();

        for (int i = 0; i < args.length; i++) {

            if (args[i].startsWith(USER_TIMEOUT)) {

                StringTokenizer tok = new StringTokenizer(args[i], " =");
    
                while (tok.hasMoreTokens()) {
                    option = tok.nextToken();
                }

                // Seconds become whole milliseconds, truncated: 2.5 gives 2500, 0.0005 gives 0.
                tftpDaemon.setTimeout((int) (Double.parseDouble(option) * 1000));

            } else if (args[i].startsWith(USER_RETRIES)) {

                StringTokenizer tok = new StringTokenizer(args[i], " =");
    
                while (tok.hasMoreTokens()) {
                    option = tok.nextToken();
                }

                tftpDaemon.setMaxRetries(Integer.parseInt(option));

            } else if (args[i].startsWith(HELP_REQUEST)) {
                
                // Exits before any socket is opened; options after this one are never read.
                TftpDeamonHelp();
		System.exit(0);
                
            } else if (args[i].startsWith(VERSION_REQUEST)) {
                
                System.out.println("tftpd version: " + "1.00-g01");
		System.exit(0);
                
            }

        }

        // run blocks this thread until the receive loop ends.
        tftpDaemon.run();

    }


    public static void TftpDeamonHelp() {
        System.out.println("\nUsage: tftpd [OPTION]=[VALUE]");
        System.out.println("\nOptions: ");
        System.out.println("--retries     set the server retry attempts for each tftp packet");
        System.out.println("--timeout     set the server timeout period between retries");
        System.out.println("--help        show server usage");
        System.out.println("--version     show server version");
        System.out.println("\nExamples:");
        System.out.println("tftpd --version                  shows the server version");
        System.out.println("tftpd --help                     shows server help");
        System.out.println("tftpd --timeout=10 --retries=5   sets the server timeout to 10 seconds\n                                 and retry attempts to 5");
    }

    private static final String USER_TIMEOUT = "--timeout=";
    private static final String USER_RETRIES = "--retries=";
    private static final String HELP_REQUEST = "--help";
    private static final String VERSION_REQUEST = "--version";

}
