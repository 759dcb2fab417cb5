/*
 * Stand-in for the com.felhr.usbserial library, which no registry here serves: the members that
 * MainActivity calls, no more. The line settings are the codes of a CDC SET_LINE_CODING request.
 */
package com.felhr.usbserial;

public interface UsbSerialInterface {

    int DATA_BITS_8 = 8;
    int STOP_BITS_1 = 0;
    int PARITY_NONE = 0;
    int FLOW_CONTROL_OFF = 0;

    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
