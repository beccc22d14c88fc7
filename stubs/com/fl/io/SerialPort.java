/*
 * STAND-IN, not the vendor's serial library (which no registry serves). Written for this project
 * from its own calls only: the constructor, getInputStream(), getOutputStream() and close().
 *
 * It opens the device like a tty: reads block until bytes arrive, available() counts the bytes
 * waiting, writes go straight out. Baud rate and flags are kept but have no effect.
 *
 * Mapping a device to a file of this machine — one system property, "serial.map":
 *
 *     -Dserial.map=/dev/ttyS2=/tmp/x/left,/dev/ttyS3=/tmp/x/right,/dev/ttyS1=/tmp/x/lock
 *
 * Entries are separated by ',', device and target by the first '='. A target is either
 *     PATH          the device reads from PATH and writes to PATH, or
 *     IN:OUT        the device reads from IN and writes to OUT (for a port that is both written and
 *                   read, e.g. the handheld's 125K reader, so the program doesn't read back its own
 *                   bytes).
 * A device that is not mapped is opened at its own path. The property is read at each open.
 *
 * A regular file (created empty if missing) behaves like a tty: reading starts at its beginning,
 * and at its end read() waits for more bytes to be appended instead of returning EOF; writes are
 * appended. A FIFO or a character device is opened read-write, so opening never waits for the
 * other end and reads never see EOF.
 */
package com.fl.io;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class SerialPort {

    public static final String MAP_PROPERTY = "serial.map";

    private final File device;
    private final int baudrate;
    private final int flags;
    private final InputStream inputStream;
    private final OutputStream outputStream;
    private RandomAccessFile rw;

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        this.device = device;
        this.baudrate = baudrate;
        this.flags = flags;
        String in = device.getPath();
        String out = in;
        String target = mapped(in);
        if (target != null) {
            int colon = target.indexOf(':');
            in = colon < 0 ? target : target.substring(0, colon);
            out = colon < 0 ? target : target.substring(colon + 1);
        }
        inputStream = openIn(new File(in), target != null);
        outputStream = openOut(new File(out), in.equals(out), target != null);
    }

    /** The target the property maps the device to, or null. */
    static String mapped(String device) {
        String map = System.getProperty(MAP_PROPERTY, "");
        for (String entry : map.split(",")) {
            int eq = entry.indexOf('=');
            if (eq > 0 && entry.substring(0, eq).trim().equals(device)) {
                return entry.substring(eq + 1).trim();
            }
        }
        return null;
    }

    private InputStream openIn(File file, boolean create) throws IOException {
        if (create && !file.exists()) {
            file.createNewFile();
        }
        if (!file.exists()) {
            throw new FileNotFoundException(file + " (no such device)");
        }
        if (file.isFile()) {
            return new TailInputStream(new RandomAccessFile(file, "r"));
        }
        return new FileInputStream(rwFd(file));
    }

    private OutputStream openOut(File file, boolean samePath, boolean create) throws IOException {
        if (file.isFile() || (create && !file.exists())) {
            return new FileOutputStream(file, true);
        }
        if (!file.exists()) {
            throw new FileNotFoundException(file + " (no such device)");
        }
        return new FileOutputStream(samePath ? rw.getFD() : new RandomAccessFile(file, "rw").getFD());
    }

    private FileDescriptor rwFd(File file) throws IOException {
        rw = new RandomAccessFile(file, "rw");
        return rw.getFD();
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void close() {
        try {
            inputStream.close();
        } catch (IOException ignored) {
        }
        try {
            outputStream.close();
        } catch (IOException ignored) {
        }
        try {
            if (rw != null) rw.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public String toString() {
        return "SerialPort(" + device + ", " + baudrate + ", " + flags + ")";
    }

    /** Reads a regular file like a tty: waits at its end for appended bytes. */
    private static final class TailInputStream extends InputStream {
        private static final long POLL_MS = 20;
        private final RandomAccessFile file;
        private volatile boolean closed;

        TailInputStream(RandomAccessFile file) {
            this.file = file;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) return 0;
            while (true) {
                if (closed) throw new IOException("port closed");
                int n = available();
                if (n > 0) {
                    return file.read(b, off, Math.min(n, len));
                }
                try {
                    Thread.sleep(POLL_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("read interrupted");
                }
            }
        }

        @Override
        public int available() throws IOException {
            if (closed) throw new IOException("port closed");
            long n = file.length() - file.getFilePointer();
            return n <= 0 ? 0 : (int) Math.min(n, Integer.MAX_VALUE);
        }

        @Override
        public void close() throws IOException {
            closed = true;
            file.close();
        }
    }
}
