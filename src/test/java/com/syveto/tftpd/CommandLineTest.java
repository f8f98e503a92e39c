/*
 * Launches tftpd as a separate java process and checks what it prints and how it exits: help and
 * version text, one resend of an unacknowledged block under a short timeout, refusal of a second
 * instance, and failure when the host name cannot be resolved. start gives each child its own
 * hosts file through jdk.net.hosts.file, so the child's name lookups see only the text the test
 * passes in.
 */
package com.syveto.tftpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs tftpd as a child JVM in a temporary working directory, with a hosts file that maps the
 * host's name to loopback.
 */
public class CommandLineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The child reuses this JVM's java binary and class path. It runs in the temporary folder, so
     * relative paths such as tftp_send resolve there, and its stderr is merged into stdout so
     * output sees both.
     */
    Process start(String hosts, String... args) throws IOException {
        File hostsFile = tmp.newFile();
        FileWriter w = new FileWriter(hostsFile);
        w.write(hosts);
        w.close();
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-Djdk.net.hosts.file=" + hostsFile);
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add("tftpd");
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).start();
    }

    static String loopbackHosts() throws IOException {
        return "127.0.0.1 " + new String(Files.readAllBytes(Paths.get("/proc/sys/kernel/hostname"))).trim() + "\n";
    }

    /**
     * Reading to end of stream returns once the child closes its output; the wait that follows
     * lets exitValue be called without an exception.
     */
    static String output(Process p) throws Exception {
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    @Test
    public void helpAndVersion() throws Exception {
        Process p = start("", "--help");
        assertTrue(output(p).contains("Usage: tftpd [OPTION]=[VALUE]"));
        assertEquals(0, p.exitValue());
        p = start("", "--version");
        assertEquals("tftpd version: 1.00-g01", output(p).trim());
        assertEquals(0, p.exitValue());
    }

    @Test
    public void resendsOnTimeoutAndRefusesSecondInstance() throws Exception {
        TftpClient.put(new File(tmp.getRoot(), "tftp_send"), "a.bin", 1300);
        Process first = start(loopbackHosts(), "--timeout=0.3", "--retries=1");
        try {
            // Only the first line is read, so the server keeps running for the rest of the test.
            String line = new BufferedReader(new InputStreamReader(first.getInputStream())).readLine();
            assertTrue(line, line.startsWith("TFTP server started at: 127.0.0.1"));
            TftpClient client = new TftpClient();
            client.request(TftpProvider.OP_RRQ, "a.bin");
            assertEquals(1, TftpClient.word(client.receive(), 2));
            long firstSent = System.currentTimeMillis();
            // Block 1 arrives again only after the timeout, and with one retry no third copy
            // follows.
            assertEquals(1, TftpClient.word(client.receive(), 2));
            assertTrue(System.currentTimeMillis() - firstSent >= 200);
            assertNull(client.receive());
            client.socket.close();

            Process second = start(loopbackHosts(), "--timeout=0.3", "--retries=1");
            assertTrue(output(second).contains("Could not start TFTP server!"));
            assertEquals(255, second.exitValue());
        } finally {
            // Destroying the child in finally stops the server even when an assertion fails, so
            // later tests do not meet it.
            first.destroy();
            first.waitFor();
        }
    }

    @Test
    public void reportsUnresolvableHostName() throws Exception {
        assertTrue(output(start("")).contains("Could not get localhost IP Address!"));
    }
}
