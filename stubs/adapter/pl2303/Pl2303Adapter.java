/*
 * Stand-in for the device: a USB serial adapter with its board, attached to Robolectric's
 * UsbManager. One interface holds an interrupt endpoint and a bulk endpoint each way. What the app
 * sent and the board's reply go through the connection that the app opened to it.
 */
package pl2303;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.robolectric.RuntimeEnvironment;

public class Pl2303Adapter {

    /** Attaches an adapter with these ids: a PL2303 is vendor 1659, product 8963. */
    public static void attach(int vendorId, int productId) {
        UsbInterface serial = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        serial.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 10, 1),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {serial});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0,
                null, null, "3.00", new UsbConfiguration[] {configuration}, null, false, false, false, false,
                false).build(new IUsbSerialReader.Default());
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
    }

    /** What the app has written to the adapter since it last claimed it and this was last read. */
    public static String received(UsbDeviceConnection connection) throws IOException {
        InputStream sent = shadowOf(connection).getOutgoingDataStream();
        byte[] bytes = new byte[sent.available()];
        sent.read(bytes);
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    /** Sends the board's reply to the app. */
    public static void reply(UsbDeviceConnection connection, String reply) {
        shadowOf(connection).writeIncomingData(reply.getBytes(StandardCharsets.ISO_8859_1));
    }
}
