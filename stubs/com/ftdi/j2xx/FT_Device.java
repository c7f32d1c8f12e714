// Stand-in for FTDI's D2xx USB serial library (com.ftdi.j2xx, not on Maven Central): an attached
// device as two byte queues. feed() puts bytes the device sends; takeWritten() takes the bytes the
// app wrote to it.
package com.ftdi.j2xx;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;

public class FT_Device {

    // Read waits at most this long for the bytes asked for
    private static final long READ_TIMEOUT_MS = 5000;

    final String description;
    final String serialNumber;
    private final ArrayDeque<Byte> rx = new ArrayDeque<>();
    private final ByteArrayOutputStream tx = new ByteArrayOutputStream();
    private boolean open;

    FT_Device(String description, String serialNumber) {
        this.description = description;
        this.serialNumber = serialNumber;
    }

    synchronized void open() {
        open = true;
    }

    /** Not in the library: bytes the device sends to the app. */
    public synchronized void feed(byte[] bytes) {
        for (byte b : bytes) rx.add(b);
        notifyAll();
    }

    /** Not in the library: the bytes the app has written since the last call. */
    public synchronized byte[] takeWritten() {
        byte[] out = tx.toByteArray();
        tx.reset();
        return out;
    }

    public synchronized boolean isOpen() {
        return open;
    }

    public synchronized void close() {
        open = false;
        notifyAll();
    }

    // Bytes waiting to be read
    public synchronized int getQueueStatus() {
        return open ? rx.size() : -1;
    }

    public int read(byte[] data) {
        return read(data, data.length);
    }

    // Waits up to the timeout for length bytes; returns how many were read, -1 when closed.
    public synchronized int read(byte[] data, int length) {
        if (!open) return -1;
        long end = System.currentTimeMillis() + READ_TIMEOUT_MS;
        long left;
        while (open && rx.size() < length && (left = end - System.currentTimeMillis()) > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        int n = Math.min(length, rx.size());
        for (int i = 0; i < n; i++) data[i] = rx.poll();
        return n;
    }

    public synchronized int write(byte[] data) {
        if (!open) return -1;
        tx.write(data, 0, data.length);
        return data.length;
    }

    // Flag 1 empties the receive queue, 2 the transmit queue.
    public synchronized boolean purge(byte flags) {
        if ((flags & 1) != 0) rx.clear();
        if ((flags & 2) != 0) tx.reset();
        return open;
    }

    public synchronized boolean resetDevice() {
        return open;
    }

    public void restartInTask() {
    }

    public synchronized boolean setBaudRate(int baudRate) {
        return open;
    }

    public synchronized boolean setBitMode(byte mask, byte bitMode) {
        return open;
    }

    public synchronized boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
        return open;
    }

    public synchronized boolean setFlowControl(short flowControl, byte xon, byte xoff) {
        return open;
    }

    public synchronized boolean setLatencyTimer(byte latency) {
        return open;
    }
}
