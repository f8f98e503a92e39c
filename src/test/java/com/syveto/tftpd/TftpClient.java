package com.syveto.tftpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Random;

/**
 * The tests' TFTP client: it talks to port 69 on loopback only.
 */
class TftpClient {
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    DatagramSocket socket;

    TftpClient() throws IOException {
        socket = new DatagramSocket(0, LOOPBACK);
        socket.setSoTimeout(1000);
    }

    /**
     * Runs the daemon on loopback in its own thread, once its port 69 is bound.
     */
    static Thread start(TftpDaemon daemon) throws InterruptedException {
        daemon.tftpServerAddr = LOOPBACK;
        Thread thread = new Thread(daemon);
        thread.start();
        while (daemon.clientSocket == null) {
            Thread.sleep(10);
        }
        return thread;
    }

    static byte[] put(File dir, String name, int size) throws IOException {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(data);
        out.close();
        return data;
    }

    void send(byte[] pkt, int port) throws IOException {
        socket.send(new DatagramPacket(pkt, pkt.length, LOOPBACK, port));
    }

    void request(int opCode, String name) throws IOException {
        send(("\0" + (char) opCode + name + "\0octet\0").getBytes("ISO-8859-1"), 69);
    }

    /**
     * The next packet, or null when none comes within the socket's timeout.
     */
    DatagramPacket receive() throws IOException {
        DatagramPacket p = new DatagramPacket(new byte[516], 516);
        try {
            socket.receive(p);
            return p;
        } catch (SocketTimeoutException e) {
            return null;
        }
    }

    static int word(DatagramPacket p, int offset) {
        return ((p.getData()[offset] & 0xFF) << 8) + (p.getData()[offset + 1] & 0xFF);
    }

    void ack(DatagramPacket p, int block) throws IOException {
        send(new byte[] {0, TftpProvider.OP_ACK, (byte) (block >> 8), (byte) block}, p.getPort());
    }

    /**
     * Reads a file, acking each block, and checks that it came as blocks 1 to count from a port
     * other than 69.
     */
    byte[] fetch(String name, int count) throws IOException {
        request(TftpProvider.OP_RRQ, name);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DatagramPacket p;
        int block = 0;
        do {
            p = receive();
            assertNotNull("no DATA block " + (block + 1), p);
            assertEquals(TftpProvider.OP_DATA, word(p, 0));
            assertEquals(++block, word(p, 2));
            assertTrue(p.getPort() != 69);
            data.write(p.getData(), 4, p.getLength() - 4);
            ack(p, block);
        } while (p.getLength() == 516);
        assertEquals(count, block);
        return data.toByteArray();
    }

    /**
     * Receives an ERROR packet with the given code and returns its message.
     */
    String expectError(int code) throws IOException {
        DatagramPacket p = receive();
        assertNotNull("no ERROR packet", p);
        assertEquals(TftpProvider.OP_ERROR, word(p, 0));
        assertEquals(code, word(p, 2));
        return new String(p.getData(), 4, p.getLength() - 5, "ISO-8859-1");
    }
}
