/*
 * Stand-in for the com.felhr.usbserial library, which no registry here serves: the members that
 * MainActivity calls, no more, doing their work on Android's USB API for a PL2303 adapter.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class UsbSerialDevice {

    private final UsbDevice device;
    private final UsbDeviceConnection connection;
    private UsbEndpoint inEndpoint, outEndpoint;
    // CDC line coding: rate in bits per second (little-endian), stop bits, parity, data bits
    private final byte[] lineCoding = new byte[7];
    private volatile UsbSerialInterface.UsbReadCallback callback;

    private UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        return device == null || connection == null ? null : new UsbSerialDevice(device, connection);
    }

    /** Claims the adapter's interface and finds its bulk endpoints. */
    public boolean open() {
        UsbInterface serial = device.getInterface(0);
        if (!connection.claimInterface(serial, true)) {
            return false;
        }
        for (int i = 0; i < serial.getEndpointCount(); i++) {
            UsbEndpoint endpoint = serial.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    inEndpoint = endpoint;
                } else {
                    outEndpoint = endpoint;
                }
            }
        }
        return inEndpoint != null && outEndpoint != null;
    }

    public void setBaudRate(int baudRate) {
        for (int i = 0; i < 4; i++) {
            lineCoding[i] = (byte) (baudRate >> (8 * i));
        }
        setLineCoding();
    }

    public void setStopBits(int stopBits) {
        lineCoding[4] = (byte) stopBits;
        setLineCoding();
    }

    public void setParity(int parity) {
        lineCoding[5] = (byte) parity;
        setLineCoding();
    }

    public void setDataBits(int dataBits) {
        lineCoding[6] = (byte) dataBits;
        setLineCoding();
    }

    /** The PL2303's vendor write of its flow control register, where 0 is off. */
    public void setFlowControl(int flowControl) {
        connection.controlTransfer(UsbConstants.USB_TYPE_VENDOR, 0x01, 0, flowControl, null, 0, 0);
    }

    public void write(byte[] data) {
        connection.bulkTransfer(outEndpoint, data, data.length, 0);
    }

    /**
     * Hands each chunk that comes in on the bulk endpoint to the callback, from a background thread.
     * Robolectric's UsbRequest keeps no packet bounds (it waits for as many bytes as are asked), so
     * bytes are taken one at a time and those that come together, with no 100 ms gap, make a chunk.
     * A later call only sets the callback.
     */
    public void read(UsbSerialInterface.UsbReadCallback readCallback) {
        boolean reading = callback != null;
        callback = readCallback;
        if (reading) {
            return;
        }
        final UsbRequest request = new UsbRequest();
        request.initialize(connection, inEndpoint);
        final BlockingQueue<Byte> received = new LinkedBlockingQueue<Byte>();
        new Thread() {
            @Override
            public void run() {
                ByteBuffer buffer = ByteBuffer.allocate(1);
                while (request.queue(buffer) && connection.requestWait() == request) {
                    received.add(buffer.get(0));
                    buffer.clear();
                }
            }
        }.start();
        new Thread() {
            @Override
            public void run() {
                try {
                    while (true) {
                        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
                        for (Byte b = received.take(); b != null; b = received.poll(100, TimeUnit.MILLISECONDS)) {
                            chunk.write(b);
                        }
                        callback.onReceivedData(chunk.toByteArray());
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void setLineCoding() {
        connection.controlTransfer(0x21, 0x20, 0, 0, lineCoding, lineCoding.length, 0);
    }
}
