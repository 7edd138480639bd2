/*
 * Runs a polling link to a USB serial device through the D2xx library and mirrors the device's
 * reported state into fields of the application-wide GlobalVariables object MyVar. A background
 * AsyncTask loops forever and handles one step of a state machine held in DevStatus every two
 * seconds: find a device, open it, configure the port, then on each later pass write one request
 * frame built from MyVar and read back one reply frame. UpdateVarViaUsb decodes that reply into
 * MyVar. A broadcast receiver on the main thread forces DevStatus back to disconnected on any USB
 * detach, and the loop then closes the handle and searches again. UsbClient and
 * UpdateUsbConnectionImage let other code see whether replies are arriving and whether the port is
 * configured.
 */
package lanvobex.wl410_legend_wifi.service;

import lanvobex.wl410_legend_wifi.helper.GlobalVariables;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

/**
 * Only the Context constructor does any work, and it starts the loop immediately, so each instance
 * built that way runs its own background loop and holds its own registered receiver. MyVar is the
 * only channel between this class and the rest of the app: settings are read from it when requests
 * are built, and decoded values are written back into it.
 */
public class UsbService {
    private static final String TAG = "Usb_Service";
    /**
     * Size of the reply payload buffer. The loop accepts reply lengths only below 10000 bytes, so
     * any accepted payload fits with room to spare.
     */
    private static final int MAX_USB_BUF = 16 * 1024;
    /**
     * Number of failed exchanges in a row after which UsbClient turns false. The loop also parks
     * UsbRxErr at this value in every state except CONFIGURED, so UsbClient reads false until real
     * replies arrive.
     */
    private static final int USB_MSG_ERR_TOLERANCE = 10;
    /**
     * The loop moves through these states in order, one step per two-second pass: DISCONNECT lists
     * devices, CONNECT opens one, ACTIVE configures it and CONFIGURED exchanges frames. A failed
     * open or a handle found closed sends the state back to DISCONNECT.
     */
    private static final int STATUS_DISCONNECT = 0;
    private static final int STATUS_CONNECT = 1;
    private static final int STATUS_ACTIVE = 2;
    private static final int STATUS_CONFIGURED = 3;
    /**
     * Count of failed exchanges since the last reply whose length matched its header. It is reset
     * to 0 on such a reply and capped at USB_MSG_ERR_TOLERANCE, so it never grows past that value.
     */
    private int UsbRxErr;
    UsbTask usbtask;
    /**
     * Opened and closed only on the loop thread. It is null until the first successful open and
     * afterwards keeps pointing at the last device, which is why the DISCONNECT step checks isOpen
     * before closing.
     */
    FT_Device ftDev = null;
    /**
     * Library entry point. It is set once in the constructor and then used by the loop to list and
     * open devices.
     */
    D2xxManager ftdid2xx;
    /**
     * Volatile because the broadcast receiver writes it on the main thread while the loop reads
     * and writes it on its worker thread. The volatile keyword makes a write from one thread
     * visible to the other.
     */
    private volatile int DevStatus = STATUS_DISCONNECT;
    /**
     * Context given to the constructor. It is used for toasts, receiver registration, device
     * listing and opening.
     */
    private Context mMainAct;
    /**
     * Shared application object. The decoder writes reply fields into it, and the request builder
     * reads outgoing settings from the same fields, so a value decoded from one reply is sent back
     * in the next request unless something changes it in between.
     */
    protected GlobalVariables MyVar;
    /**
     * Rewritten by the loop at the end of every pass. It is true while fewer than
     * USB_MSG_ERR_TOLERANCE exchanges in a row have failed, and false in every state before
     * CONFIGURED.
     */
    public boolean UsbClient = false;

    /**
     * Leaves every field at its default: MyVar and ftdid2xx stay null, no receiver is registered
     * and no loop starts. The only public method, UpdateUsbConnectionImage, then returns
     * INVISIBLE.
     */
    public UsbService() {

    }

    /**
     * Set-up order matters: ftdid2xx and MyVar must be assigned before the task starts, because
     * the task's first pass calls createDeviceInfoList and later passes read MyVar.
     */
    public UsbService(Context mainActivity) {
        Log.i(TAG, "Service Started");
        mMainAct = mainActivity;

        // The application object must be a GlobalVariables, otherwise this cast throws
        // ClassCastException.
        MyVar = (GlobalVariables) mMainAct.getApplicationContext();

        try {
            ftdid2xx = D2xxManager.getInstance(mainActivity);
        } catch (D2xxManager.D2xxException ex) {
            ex.printStackTrace();
        }

        // Registers this vendor and product ID pair with the library so that it recognises devices
        // carrying them. A false return is only logged, and set-up carries on.
        if (!ftdid2xx.setVIDPID(1027, 0xada1)) {
            Log.i("ftdid2xx-java", "setVIDPID Error");
        }

        // broadcast for USB device disconnection and connection
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.setPriority(500);
        // The receiver only changes DevStatus and shows toasts and never touches ftDev, so opening
        // and closing the handle stays on the loop thread.
        mainActivity.registerReceiver(mUsbReceiver, filter);

        // Async process for sending and receiving control and diagnostic data via USB
        usbtask = new UsbTask();
        // From API 11 on, execute() runs tasks one at a time on a shared serial executor. Because
        // this task never returns, it goes on the thread pool executor so that other AsyncTasks in
        // the app are not queued behind it forever.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new UsbTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Before API 11, execute() already runs tasks on a pool, so the plain call is used
            // there.
            new UsbTask().execute();
        }

    }

    /**
     * Receives attach and detach broadcasts for any USB device, because the intent's device is
     * never checked. A detach of an unrelated device therefore also drops the link and forces a
     * fresh search.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only sets the state here. The loop closes the old handle on its next pass, at most
            // about two seconds later.
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                DevStatus = STATUS_DISCONNECT;
                Toast.makeText(mMainAct, "USB DETACHED...", Toast.LENGTH_SHORT).show();
            }

            // Nothing changes state here. The loop finds a new device on its own by calling
            // createDeviceInfoList on each pass while in DISCONNECT.
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                Toast.makeText(mMainAct, "USB ATTACHED...", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Decodes one reply payload into MyVar. pgnFrame and fromAddrSrc come from bytes 2 and 3 of
     * the reply header, and only the pair 0xFF and 0x0A is decoded; any other frame is ignored. In
     * the payload, bytes 1 and 2 hold the little-endian length, byte 3 echoes the control value,
     * byte 10 selects the layout and the last byte is a checksum. Every multi-byte field is
     * little-endian, and each byte is masked with 0xFF so that sign extension of Java bytes cannot
     * corrupt the assembled value.
     */
    private void UpdateVarViaUsb(byte pgnFrame, byte fromAddrSrc, byte[] usb_data) {
        // Starts at 3, and each case first steps past byte 3, so field reading begins at byte 4.
        // Every read advances the index, so the order of these reads must match the sender byte
        // for byte; inserting or removing one read shifts every later field.
        int usbRxIndex = 3;
        switch (pgnFrame) {
            case (byte) 0xFF:
                switch (fromAddrSrc) {
                    case (byte) 0xA:
                        // Little-endian length of the payload: bytes 0x58 and 0x00 give msgSize
                        // 88.
                        int msgSize = ((int) usb_data[1] & 0xFF) | (((int) usb_data[2] << 8) & 0xFF00);
                        // Rejects a zero length or one longer than the buffer, which keeps the
                        // checksum loop and the read of byte msgSize-1 inside the array. A
                        // rejected frame leaves MyVar untouched.
                        if ((msgSize <= 0) || (msgSize > usb_data.length)) break;
                        // The sum is an int, so it cannot overflow for any length up to the 16 KB
                        // buffer; only its low eight bits are compared.
                        int SumMsg = 0;
                        // Sums bytes 3 through msgSize-3. Byte msgSize-2 is not included, and byte
                        // msgSize-1 carries the checksum. Example: msgSize 10 sums bytes 3 to 7
                        // and compares the low eight bits with byte 9.
                        for (int i = 3; i < (msgSize - 2); i++) {
                            SumMsg += ((int) usb_data[i] & 0xFF);
                        }
                        // A mismatch drops the whole frame without any logging. The caller has
                        // already accepted the exchange by length and resets the error count
                        // regardless.
                        if ((((int) usb_data[msgSize - 1] & 0xFF) == (SumMsg & 0xFF))) {
                            // Byte 10 is the same byte stored into mLpVersion[0] below, and the
                            // request builder picks its layout from mLpVersion[0]. The version
                            // reported in this reply therefore decides the format of the next
                            // request.
                            switch ((int) usb_data[10] & 0xFF) {
                                // Version 8 layout: a shared header up to byte 11, two 12-byte
                                // groups for index 0 and 1, sixteen 5-byte slots, two counted
                                // sensor lists, an optional 63-byte control block, and finally two
                                // 4-byte speeds.
                                case 8:
                                    // Steps over byte 3, the control echo, which is compared
                                    // further down instead of read in sequence.
                                    usbRxIndex++;
                                    MyVar.mEcuInVolt = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00));
                                    // The cast to short makes this field signed: bytes 0xF6 and
                                    // 0xFF give 0xFFF6, which is stored as -10.
                                    MyVar.mEcuTemp = (short) (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00));
                                    // Unsigned 16-bit, from 0 to 65535, unlike the signed field
                                    // above.
                                    MyVar.mEcuRegVolt = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00));
                                    // Reads byte 10, the same byte that selected this case, so
                                    // mLpVersion[0] becomes 8 here.
                                    MyVar.mLpVersion[0] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    // Byte 11, the last field that all three layouts share.
                                    MyVar.mEcuInit = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    // These five counters are added to rather than overwritten, so
                                    // they accumulate across every decoded frame. Each frame adds
                                    // between 0 and 255 to each of them.
                                    MyVar.mFwdTx[0][0] += ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mRevTx[0][0] += ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mFwdRx[0][0] += ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mRevRx[0][0] += ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mCrcErr[0][0] += ((int) usb_data[usbRxIndex++] & 0xFF);
                                    // These fields, unlike the counters above, replace their
                                    // previous values.
                                    MyVar.mLpFwdLast[0] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mLpRevLast[0] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mLpSnrCnt[0] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mLpDataCnt[0] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mLpOverld[0] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    // Two-byte little-endian value: 0x34 followed by 0x12 gives
                                    // 0x1234, which is 4660.
                                    MyVar.mLpAmp[0] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00));

                                    // The same 12-byte group again, for index 1, with the same
                                    // rule of accumulating counters and replaced last values.
                                    MyVar.mFwdTx[1][0] += ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mRevTx[1][0] += ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mFwdRx[1][0] += ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mRevRx[1][0] += ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mCrcErr[1][0] += ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mLpFwdLast[1] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mLpRevLast[1] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mLpSnrCnt[1] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mLpDataCnt[1] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mLpOverld[1] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mLpAmp[1] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00));

                                    // Sixteen slots follow, each a 4-byte little-endian value and
                                    // then one byte. Example: 0x10, 0x27, 0x00, 0x00 gives 10000.
                                    // A top byte of 0x80 or more makes the int negative, because
                                    // the last mask keeps bit 31: 0x00, 0x00, 0x00, 0x80 gives
                                    // -2147483648.
                                    MyVar.mSnrRpm[0] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                    MyVar.mSnrLogic[0] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mSnrRpm[1] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                    MyVar.mSnrLogic[1] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mSnrRpm[2] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                    MyVar.mSnrLogic[2] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mSnrRpm[3] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                    MyVar.mSnrLogic[3] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mSnrRpm[4] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                    MyVar.mSnrLogic[4] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mSnrRpm[5] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                    MyVar.mSnrLogic[5] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mSnrRpm[6] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                    MyVar.mSnrLogic[6] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mSnrRpm[7] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                    MyVar.mSnrLogic[7] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mSnrRpm[8] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                    // Slots 8 and 9 have bit 0 of their byte flipped, so a
                                    // received 0 is stored as 1 and a received 1 as 0. Every other
                                    // slot stores its byte unchanged.
                                    MyVar.mSnrLogic[8] = ((int) usb_data[usbRxIndex++] & 0xFF) ^ 1;
                                    MyVar.mSnrRpm[9] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                    MyVar.mSnrLogic[9] = ((int) usb_data[usbRxIndex++] & 0xFF) ^ 1;
                                    MyVar.mSnrRpm[10] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                    MyVar.mSnrLogic[10] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mSnrRpm[11] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                    MyVar.mSnrLogic[11] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mSnrRpm[12] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                    MyVar.mSnrLogic[12] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mSnrRpm[13] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                    MyVar.mSnrLogic[13] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mSnrRpm[14] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                    MyVar.mSnrLogic[14] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mSnrRpm[15] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                    MyVar.mSnrLogic[15] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    // Checks the count byte against the length of every per-sensor
                                    // array for index 0 before storing it. If any array is too
                                    // short, decoding stops here: mSnrCnt keeps its old value,
                                    // while the fields decoded above this point are already
                                    // updated.
                                    if (!sensorCountFits(0, (int) usb_data[usbRxIndex] & 0xFF)) break;
                                    // Each listed sensor then takes 29 bytes, so the next count
                                    // byte sits 1 + 29 × count bytes past this one. With 2
                                    // sensors, that is 59 bytes further on.
                                    MyVar.mSnrCnt[0] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    // The loop bound is the mSnrCnt value just written, so the
                                    // count byte alone decides how many 29-byte records are
                                    // consumed.
                                    for (int idxPort1 = 0; idxPort1 < MyVar.mSnrCnt[0]; idxPort1++) {
                                        MyVar.mSnrSw[0][idxPort1] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mSnrHw[0][idxPort1] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mType[0][idxPort1] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mSeedCnt[0][idxPort1] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                        // The raw 32-bit value is divided by 1000: 12345 becomes
                                        // 12.345.
                                        MyVar.mSeedRate[0][idxPort1] = (float) ((float) (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000)) / 1000.0);
                                        MyVar.mSnrVin[0][idxPort1] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mSnrTemp[0][idxPort1] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mSnrVreg[0][idxPort1] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        // Four-byte little-endian value, assembled like the slot
                                        // values above.
                                        MyVar.mSnrTime[0][idxPort1] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                        MyVar.mSnrAtd1[0][idxPort1] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00));
                                        MyVar.mSnrAtd2[0][idxPort1] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00));
                                        MyVar.mEye1Level[0][idxPort1] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mEye2Level[0][idxPort1] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mLedLevel[0][idxPort1] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        // Last field of a record. The next record, or the count
                                        // byte for index 1, follows directly.
                                        MyVar.mSnrSerial[0][idxPort1] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                    }
                                    // Index 1 uses the same check and the same 29-byte record,
                                    // starting right after the last record of index 0.
                                    if (!sensorCountFits(1, (int) usb_data[usbRxIndex] & 0xFF)) break;
                                    MyVar.mSnrCnt[1] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    for (int idxPort2 = 0; idxPort2 < MyVar.mSnrCnt[1]; idxPort2++) {
                                        MyVar.mSnrSw[1][idxPort2] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mSnrHw[1][idxPort2] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mType[1][idxPort2] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mSeedCnt[1][idxPort2] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                        MyVar.mSeedRate[1][idxPort2] = (float) ((float) (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000)) / 1000.0);
                                        MyVar.mSnrVin[1][idxPort2] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mSnrTemp[1][idxPort2] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mSnrVreg[1][idxPort2] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mSnrTime[1][idxPort2] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                        MyVar.mSnrAtd1[1][idxPort2] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00));
                                        MyVar.mSnrAtd2[1][idxPort2] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00));
                                        MyVar.mEye1Level[1][idxPort2] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mEye2Level[1][idxPort2] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mLedLevel[1][idxPort2] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mSnrSerial[1][idxPort2] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                    }
                                    /* store raw control buffer return value for comparison */
                                    MyVar.mEcuCtrlBuf = ((int) usb_data[3] & 0xFF);
                                    // The control block is decoded only when mEcuCtrl is nonzero,
                                    // is not 2, and matches the value the device echoed in byte 3.
                                    // Otherwise its 63 bytes are skipped, so the two speeds below
                                    // still land on the right offsets. mEcuCtrlBuf above is
                                    // updated on every frame that reaches this point.
                                    if ((MyVar.mEcuCtrl > 0) && (MyVar.mEcuCtrl != 2) && (((int) usb_data[3] & 0xFF) == MyVar.mEcuCtrl)) {
                                        // These writes overwrite the MyVar fields that the request
                                        // builder reads, so the next request sends the device's
                                        // own copies back unless they are changed in between.
                                        MyVar.mSens[0] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mSens[1] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mTowerSnrCnt[0][0] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mTowerSnrCnt[0][1] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mTowerSnrCnt[0][2] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mTowerSnrCnt[0][3] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mTowerSnrCnt[0][4] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mTowerSnrCnt[0][5] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mTowerSnrCnt[0][6] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mTowerSnrCnt[0][7] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mTowerSnrCnt[0][8] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mTowerSnrCnt[0][9] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        // Two bytes after each group of ten are skipped. The
                                        // version 8 request writes two zero bytes at the same
                                        // places.
                                        usbRxIndex++;
                                        usbRxIndex++;
                                        MyVar.mTowerSnrCnt[1][0] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mTowerSnrCnt[1][1] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mTowerSnrCnt[1][2] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mTowerSnrCnt[1][3] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mTowerSnrCnt[1][4] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mTowerSnrCnt[1][5] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mTowerSnrCnt[1][6] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mTowerSnrCnt[1][7] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mTowerSnrCnt[1][8] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mTowerSnrCnt[1][9] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        usbRxIndex++;
                                        usbRxIndex++;
                                        // Shift binds tighter than the mask, so this decodes like
                                        // the other two-byte fields.
                                        MyVar.mTestSpeed = ((int) usb_data[usbRxIndex++] & 0xFF) | ((int) usb_data[usbRxIndex++] << 8 & 0xFF00);
                                        // Only a byte of exactly 1 gives true. Zero and any other
                                        // value give false.
                                        if (((int) usb_data[usbRxIndex++] & 0xFF) == 1)
                                            MyVar.mWsOn = true;
                                        else MyVar.mWsOn = false;
                                        if (((int) usb_data[usbRxIndex++] & 0xFF) == 1)
                                            MyVar.mExtWorkSrc = true;
                                        else MyVar.mExtWorkSrc = false;
                                        if (((int) usb_data[usbRxIndex++] & 0xFF) == 1)
                                            MyVar.mExtWorkEn = true;
                                        else MyVar.mExtWorkEn = false;
                                        if (((int) usb_data[usbRxIndex++] & 0xFF) == 1)
                                            MyVar.mPolarity = true;
                                        else MyVar.mPolarity = false;
                                        // Stored as the raw byte rather than mapped to a boolean,
                                        // so values other than 0 and 1 survive.
                                        MyVar.mSpdInstalled = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        if (((int) usb_data[usbRxIndex++] & 0xFF) == 1)
                                            MyVar.mSectType = true;
                                        else MyVar.mSectType = false;
                                        MyVar.mSectLogic = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        // The block's field sizes add up to 63 bytes (2 + 10 + 2 +
                                        // 10 + 2 + 2 + 4 + 1 + 1 + 1 + 4 + 16 + 8), matching the
                                        // skip in the else branch. Adding, removing or resizing a
                                        // field here needs that skip changed to match.
                                        MyVar.mSpdCal = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                        // RateHi and RateLo are kept as raw 32-bit integers with
                                        // no scaling.
                                        MyVar.mRateHi[0] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                        MyVar.mRateHi[1] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                        MyVar.mRateLo[0] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                        MyVar.mRateLo[1] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                        // Divided by 10,000,000: 25000000 becomes 2.5. The request
                                        // side multiplies by the same factor before sending.
                                        MyVar.mRateWiz[0] = (float) ((((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000)) / 10000000.0);
                                        MyVar.mRateWiz[1] = (float) ((((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000)) / 10000000.0);
                                    } else usbRxIndex += 63;

                                    // Read in every version 8 frame that passes the checksum and
                                    // both count checks, whether the control block was decoded or
                                    // skipped.
                                    MyVar.mGndSpeed = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                    MyVar.mWheelSpeed = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                    break;

                                // Version 9 layout: like version 8, except that the two groups of
                                // ten have no padding between them and the control block ends with
                                // two extra 4-byte values, which makes it 67 bytes long.
                                case 9:
                                    usbRxIndex++;
                                    // From here the version 9 reply repeats the version 8 layout
                                    // field for field up to the sensor lists, including the signed
                                    // temperature and the accumulating counters.
                                    MyVar.mEcuInVolt = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00));
                                    MyVar.mEcuTemp = (short) (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00));
                                    MyVar.mEcuRegVolt = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00));
                                    MyVar.mLpVersion[0] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mEcuInit = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mFwdTx[0][0] += ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mRevTx[0][0] += ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mFwdRx[0][0] += ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mRevRx[0][0] += ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mCrcErr[0][0] += ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mLpFwdLast[0] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mLpRevLast[0] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mLpSnrCnt[0] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mLpDataCnt[0] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mLpOverld[0] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mLpAmp[0] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00));

                                    MyVar.mFwdTx[1][0] += ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mRevTx[1][0] += ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mFwdRx[1][0] += ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mRevRx[1][0] += ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mCrcErr[1][0] += ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mLpFwdLast[1] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mLpRevLast[1] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mLpSnrCnt[1] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mLpDataCnt[1] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mLpOverld[1] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mLpAmp[1] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00));

                                    // The same sixteen 5-byte slots as version 8, including the
                                    // flipped bit 0 in slots 8 and 9.
                                    MyVar.mSnrRpm[0] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                    MyVar.mSnrLogic[0] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mSnrRpm[1] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                    MyVar.mSnrLogic[1] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mSnrRpm[2] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                    MyVar.mSnrLogic[2] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mSnrRpm[3] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                    MyVar.mSnrLogic[3] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mSnrRpm[4] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                    MyVar.mSnrLogic[4] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mSnrRpm[5] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                    MyVar.mSnrLogic[5] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mSnrRpm[6] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                    MyVar.mSnrLogic[6] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mSnrRpm[7] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                    MyVar.mSnrLogic[7] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mSnrRpm[8] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                    MyVar.mSnrLogic[8] = ((int) usb_data[usbRxIndex++] & 0xFF) ^ 1;
                                    MyVar.mSnrRpm[9] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                    MyVar.mSnrLogic[9] = ((int) usb_data[usbRxIndex++] & 0xFF) ^ 1;
                                    MyVar.mSnrRpm[10] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                    MyVar.mSnrLogic[10] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mSnrRpm[11] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                    MyVar.mSnrLogic[11] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mSnrRpm[12] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                    MyVar.mSnrLogic[12] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mSnrRpm[13] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                    MyVar.mSnrLogic[13] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mSnrRpm[14] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                    MyVar.mSnrLogic[14] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mSnrRpm[15] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                    MyVar.mSnrLogic[15] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    // The same count check as version 8: a count too large for the
                                    // arrays ends decoding at this point.
                                    if (!sensorCountFits(0, (int) usb_data[usbRxIndex] & 0xFF)) break;
                                    MyVar.mSnrCnt[0] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    for (int idxPort1 = 0; idxPort1 < MyVar.mSnrCnt[0]; idxPort1++) {
                                        MyVar.mSnrSw[0][idxPort1] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mSnrHw[0][idxPort1] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mType[0][idxPort1] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mSeedCnt[0][idxPort1] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                        MyVar.mSeedRate[0][idxPort1] = (float) ((float) (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000)) / 1000.0);
                                        MyVar.mSnrVin[0][idxPort1] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mSnrTemp[0][idxPort1] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mSnrVreg[0][idxPort1] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mSnrTime[0][idxPort1] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                        MyVar.mSnrAtd1[0][idxPort1] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00));
                                        MyVar.mSnrAtd2[0][idxPort1] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00));
                                        MyVar.mEye1Level[0][idxPort1] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mEye2Level[0][idxPort1] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mLedLevel[0][idxPort1] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mSnrSerial[0][idxPort1] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                    }
                                    // Index 1 list, checked and read exactly as for index 0.
                                    if (!sensorCountFits(1, (int) usb_data[usbRxIndex] & 0xFF)) break;
                                    MyVar.mSnrCnt[1] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    for (int idxPort2 = 0; idxPort2 < MyVar.mSnrCnt[1]; idxPort2++) {
                                        MyVar.mSnrSw[1][idxPort2] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mSnrHw[1][idxPort2] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mType[1][idxPort2] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mSeedCnt[1][idxPort2] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                        MyVar.mSeedRate[1][idxPort2] = (float) ((float) (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000)) / 1000.0);
                                        MyVar.mSnrVin[1][idxPort2] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mSnrTemp[1][idxPort2] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mSnrVreg[1][idxPort2] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mSnrTime[1][idxPort2] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                        MyVar.mSnrAtd1[1][idxPort2] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00));
                                        MyVar.mSnrAtd2[1][idxPort2] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00));
                                        MyVar.mEye1Level[1][idxPort2] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mEye2Level[1][idxPort2] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mLedLevel[1][idxPort2] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mSnrSerial[1][idxPort2] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                    }

                                    /* store raw control buffer return value for comparison */
                                    MyVar.mEcuCtrlBuf = ((int) usb_data[3] & 0xFF);
                                    // The same echo condition as version 8. The skipped length
                                    // here is 67: 2 + 20 + 2 + 4 + 1 + 1 + 1 + 4 + 16 + 8 + 8.
                                    if ((MyVar.mEcuCtrl > 0) && (MyVar.mEcuCtrl != 2) && (((int) usb_data[3] & 0xFF) == MyVar.mEcuCtrl)) {
                                        MyVar.mSens[0] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mSens[1] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mTowerSnrCnt[0][0] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mTowerSnrCnt[0][1] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mTowerSnrCnt[0][2] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mTowerSnrCnt[0][3] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mTowerSnrCnt[0][4] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mTowerSnrCnt[0][5] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mTowerSnrCnt[0][6] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mTowerSnrCnt[0][7] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mTowerSnrCnt[0][8] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mTowerSnrCnt[0][9] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        // No padding between the two groups in this version, which
                                        // matches the version 9 request writing them back to back.
                                        MyVar.mTowerSnrCnt[1][0] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mTowerSnrCnt[1][1] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mTowerSnrCnt[1][2] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mTowerSnrCnt[1][3] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mTowerSnrCnt[1][4] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mTowerSnrCnt[1][5] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mTowerSnrCnt[1][6] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mTowerSnrCnt[1][7] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mTowerSnrCnt[1][8] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mTowerSnrCnt[1][9] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        // Two-byte little-endian, decoded as in version 8.
                                        MyVar.mTestSpeed = ((int) usb_data[usbRxIndex++] & 0xFF) | ((int) usb_data[usbRxIndex++] << 8 & 0xFF00);
                                        if (((int) usb_data[usbRxIndex++] & 0xFF) == 1)
                                            MyVar.mWsOn = true;
                                        else MyVar.mWsOn = false;
                                        if (((int) usb_data[usbRxIndex++] & 0xFF) == 1)
                                            MyVar.mExtWorkSrc = true;
                                        else MyVar.mExtWorkSrc = false;
                                        if (((int) usb_data[usbRxIndex++] & 0xFF) == 1)
                                            MyVar.mExtWorkEn = true;
                                        else MyVar.mExtWorkEn = false;
                                        if (((int) usb_data[usbRxIndex++] & 0xFF) == 1)
                                            MyVar.mPolarity = true;
                                        else MyVar.mPolarity = false;
                                        MyVar.mSpdInstalled = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        if (((int) usb_data[usbRxIndex++] & 0xFF) == 1)
                                            MyVar.mSectType = true;
                                        else MyVar.mSectType = false;
                                        MyVar.mSectLogic = ((int) usb_data[usbRxIndex++] & 0xFF);
                                        MyVar.mSpdCal = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                        MyVar.mRateHi[0] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                        MyVar.mRateHi[1] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                        MyVar.mRateLo[0] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                        MyVar.mRateLo[1] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                        MyVar.mRateWiz[0] = (float) ((((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000)) / 10000000.0);
                                        MyVar.mRateWiz[1] = (float) ((((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000)) / 10000000.0);
                                        // These two values appear only in version 9 frames. Frames
                                        // of other versions never update them.
                                        MyVar.mSeedDelay[0] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                        MyVar.mSeedDelay[1] = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                    } else usbRxIndex += 67;

                                    // Read at the same position whether the control block was
                                    // decoded or skipped.
                                    MyVar.mGndSpeed = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                    MyVar.mWheelSpeed = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00) | (((int) usb_data[usbRxIndex++] << 16) & 0xFF0000) | (((int) usb_data[usbRxIndex++] << 24) & 0xFF000000));
                                    break;

                                // Any other version byte: only the header fields up to mEcuInit
                                // are taken. The version still goes into mLpVersion[0], so the
                                // next request uses the short layout.
                                default:
                                    // Steps past byte 3, as the other cases do.
                                    usbRxIndex++;
                                    MyVar.mEcuInVolt = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00));
                                    MyVar.mEcuTemp = (short) (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00));
                                    MyVar.mEcuRegVolt = (((int) usb_data[usbRxIndex++] & 0xFF) | (((int) usb_data[usbRxIndex++] << 8) & 0xFF00));
                                    MyVar.mLpVersion[0] = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    MyVar.mEcuInit = ((int) usb_data[usbRxIndex++] & 0xFF);
                                    // Counters, sensor data, control values and speeds all keep
                                    // their previous values.
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
            // Frames with any other pgnFrame come here and are ignored. The 0xFF case also ends
            // here after its inner switch.
            default:
                break;
        }
    }

    /**
     * True when count fits every per-sensor array for the given port index, so the record loop
     * that follows cannot write past any of them. A count of 0 always passes. The port index
     * itself is not checked and must be a valid first index of those arrays.
     */
    private boolean sensorCountFits(int port, int count) {
        return count <= MyVar.mSnrSw[port].length
                && count <= MyVar.mSnrHw[port].length
                && count <= MyVar.mType[port].length
                && count <= MyVar.mSeedCnt[port].length
                && count <= MyVar.mSeedRate[port].length
                && count <= MyVar.mSnrVin[port].length
                && count <= MyVar.mSnrTemp[port].length
                && count <= MyVar.mSnrVreg[port].length
                && count <= MyVar.mSnrTime[port].length
                && count <= MyVar.mSnrAtd1[port].length
                && count <= MyVar.mSnrAtd2[port].length
                && count <= MyVar.mEye1Level[port].length
                && count <= MyVar.mEye2Level[port].length
                && count <= MyVar.mLedLevel[port].length
                && count <= MyVar.mSnrSerial[port].length;
    }

    /**
     * Returns View.VISIBLE only in the CONFIGURED state and INVISIBLE in every other state. A
     * configured port whose exchanges are failing still shows as visible; UsbClient reports that
     * case separately.
     */
    public int UpdateUsbConnectionImage() {
        if (DevStatus == STATUS_CONFIGURED)
            return View.VISIBLE;
        else return View.INVISIBLE;
    }

    /**
     * Runs the whole connection life cycle on one worker thread. The header and payload buffers
     * belong to the task and are reused on every pass.
     */
    private class UsbTask extends AsyncTask<Void, Void, Void> {
        /**
         * Holds the 6-byte reply header. Bytes 0 and 1 carry the payload length, and bytes 2 and 3
         * the two values handed to the decoder.
         */
        byte[] readheader = new byte[7];
        byte[] readdata = new byte[MAX_USB_BUF];

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "Async Thread PreExecuted.");
        }

        /**
         * Never returns. Each pass handles one state, updates UsbClient and sleeps two seconds, so
         * the first exchange happens on the fourth pass: about six seconds after a device is first
         * listed.
         */
        @Override
        protected Void doInBackground(Void... params) {

            while (true) {
                // Closes any handle left from the previous connection before listing devices, so
                // the next open starts from a released device.
                if (DevStatus == STATUS_DISCONNECT) {
                    if (ftDev != null) {
                        if (ftDev.isOpen()) {
                            ftDev.close();
                        }
                    }

                    // Lists the devices the library recognises. The count only decides whether to
                    // go on and open index 0.
                    int devCount = ftdid2xx.createDeviceInfoList(mMainAct);

                    // A count of 0 keeps the state at DISCONNECT, and the next pass lists devices
                    // again.
                    if (devCount > 0) {
                        if (DevStatus == STATUS_DISCONNECT) {
                            DevStatus = STATUS_CONNECT;
                        }
                    } else DevStatus = STATUS_DISCONNECT;

                    // Held at the tolerance so that UsbClient reads false while no device is
                    // connected.
                    UsbRxErr = USB_MSG_ERR_TOLERANCE;
                } else if (DevStatus == STATUS_CONNECT) {
                    if (DevStatus != STATUS_ACTIVE) {
                        // Always opens the first listed device. With several matching devices
                        // attached, only index 0 is ever used.
                        ftDev = ftdid2xx.openByIndex(mMainAct, 0);
                        // A device that does not open yet is looked for again from DISCONNECT.
                        DevStatus = (ftDev != null) ? STATUS_ACTIVE : STATUS_DISCONNECT;
                    }
                    // Reset on every pass through this state, so UsbClient stays false until the
                    // first reply succeeds.
                    UsbRxErr = USB_MSG_ERR_TOLERANCE;
                } else if (DevStatus == STATUS_ACTIVE) {
                    if (ftDev != null) {
                        // A handle found closed between passes sends the state back to DISCONNECT
                        // without any configuration.
                        if (!ftDev.isOpen()) {
                            Log.e("j2xx", "SetConfig: device not open");
                            DevStatus = STATUS_DISCONNECT;
                        } else {
                            // Bit mode 0 with mask 0 resets the chip to its default serial mode
                            // before the line settings are applied.
                            ftDev.setBitMode((byte) 0, (byte) 0);

                            ftDev.setBaudRate(500000);

                            // 8 data bits, 1 stop bit, no parity
                            ftDev.setDataCharacteristics((byte) 8, (byte) 0, (byte) 0);

                            ftDev.setFlowControl((short) 0, (byte) 0x0b, (byte) 0x0d);
                            // Configuration happens once per connection and is not repeated on
                            // later passes, so a change to these settings takes effect only after
                            // a reconnect.
                            DevStatus = STATUS_CONFIGURED;
                        }
                        UsbRxErr = USB_MSG_ERR_TOLERANCE;
                    }
                } else if (DevStatus == STATUS_CONFIGURED) {
                    if (ftDev != null) {
                        int writestatus = 0;
                        int readstatus = 0;
                        int sndindex = 0;
                        // 100 bytes covers the longest layout, which is 80 bytes including its
                        // checksum.
                        byte[] mytx = new byte[100];

                        // A handle closed outside the loop sends the state back to DISCONNECT.
                        // UsbRxErr is not reset on this pass, so UsbClient can stay true for one
                        // more pass.
                        if (ftDev.isOpen() == false) {
                            Log.e("j2xx", "SetConfig: device not open");
                            DevStatus = STATUS_DISCONNECT;
                        } else {

                            // The layout follows the version byte last decoded from a reply, so
                            // the request format switches one exchange after the device reports a
                            // new version.
                            if (MyVar.mLpVersion[0] == 0x08) {
                                /* preamble */
                                mytx[sndindex++] = (byte) 0xFF;
                                mytx[sndindex++] = 0x0A;
                                mytx[sndindex++] = (byte) 0x92;
                                mytx[sndindex++] = (byte) 0x88;
                                mytx[sndindex++] = (byte) 0xF8;
                                /* get special chksum */
                                mytx[sndindex++] = (byte) (0x100 - mytx[0]);
                                // Byte 5 above comes out as 0x01: mytx[0] holds 0xFF as the signed
                                // byte -1, so 0x100 - (-1) = 257, which truncates to 1. Byte 6
                                // carries mEcuCtrl, the value the decoder later compares with the
                                // reply's byte 3.
                                mytx[sndindex++] = (byte) MyVar.mEcuCtrl;
                                mytx[sndindex++] = 2;
                                mytx[sndindex++] = (byte) MyVar.mSens[0];
                                mytx[sndindex++] = (byte) MyVar.mSens[1];
                                mytx[sndindex++] = (byte) MyVar.mTowerSnrCnt[0][0];
                                mytx[sndindex++] = (byte) MyVar.mTowerSnrCnt[0][1];
                                mytx[sndindex++] = (byte) MyVar.mTowerSnrCnt[0][2];
                                mytx[sndindex++] = (byte) MyVar.mTowerSnrCnt[0][3];
                                mytx[sndindex++] = (byte) MyVar.mTowerSnrCnt[0][4];
                                mytx[sndindex++] = (byte) MyVar.mTowerSnrCnt[0][5];
                                mytx[sndindex++] = (byte) MyVar.mTowerSnrCnt[0][6];
                                mytx[sndindex++] = (byte) MyVar.mTowerSnrCnt[0][7];
                                mytx[sndindex++] = (byte) MyVar.mTowerSnrCnt[0][8];
                                mytx[sndindex++] = (byte) MyVar.mTowerSnrCnt[0][9];
                                // Two zero padding bytes after each group of ten in this layout,
                                // matching the two bytes the version 8 decoder skips.
                                mytx[sndindex++] = 0;
                                mytx[sndindex++] = 0;
                                mytx[sndindex++] = (byte) MyVar.mTowerSnrCnt[1][0];
                                mytx[sndindex++] = (byte) MyVar.mTowerSnrCnt[1][1];
                                mytx[sndindex++] = (byte) MyVar.mTowerSnrCnt[1][2];
                                mytx[sndindex++] = (byte) MyVar.mTowerSnrCnt[1][3];
                                mytx[sndindex++] = (byte) MyVar.mTowerSnrCnt[1][4];
                                mytx[sndindex++] = (byte) MyVar.mTowerSnrCnt[1][5];
                                mytx[sndindex++] = (byte) MyVar.mTowerSnrCnt[1][6];
                                mytx[sndindex++] = (byte) MyVar.mTowerSnrCnt[1][7];
                                mytx[sndindex++] = (byte) MyVar.mTowerSnrCnt[1][8];
                                mytx[sndindex++] = (byte) MyVar.mTowerSnrCnt[1][9];
                                mytx[sndindex++] = 0;
                                mytx[sndindex++] = 0;
                                // Low byte first, then high byte. Only the low 16 bits of
                                // mTestSpeed are sent.
                                mytx[sndindex++] = (byte) MyVar.mTestSpeed;
                                mytx[sndindex++] = (byte) (MyVar.mTestSpeed >> 8);
                                // Booleans go out as 1 or 0, the same values the decoder maps back
                                // to true and false.
                                if (MyVar.mWsOn) mytx[sndindex++] = 1;
                                else mytx[sndindex++] = 0;
                                if (MyVar.mExtWorkSrc) mytx[sndindex++] = 1;
                                else mytx[sndindex++] = 0;
                                if (MyVar.mExtWorkEn) mytx[sndindex++] = 1;
                                else mytx[sndindex++] = 0;
                                if (MyVar.mPolarity) mytx[sndindex++] = 1;
                                else mytx[sndindex++] = 0;
                                mytx[sndindex++] = (byte) MyVar.mSpdInstalled;
                                if (MyVar.mSectType) mytx[sndindex++] = 1;
                                else mytx[sndindex++] = 0;
                                mytx[sndindex++] = (byte) MyVar.mSectLogic;
                                // Cast to int before being split into four little-endian bytes.
                                mytx[sndindex++] = (byte) (int) MyVar.mSpdCal;
                                mytx[sndindex++] = (byte) ((int) MyVar.mSpdCal >> 8);
                                mytx[sndindex++] = (byte) ((int) MyVar.mSpdCal >> 16);
                                mytx[sndindex++] = (byte) ((int) MyVar.mSpdCal >> 24);
                                // Four-byte fields go out least significant byte first, matching
                                // how the decoder reassembles them.
                                mytx[sndindex++] = (byte) MyVar.mRateHi[0];
                                mytx[sndindex++] = (byte) (MyVar.mRateHi[0] >> 8);
                                mytx[sndindex++] = (byte) (MyVar.mRateHi[0] >> 16);
                                mytx[sndindex++] = (byte) (MyVar.mRateHi[0] >> 24);
                                mytx[sndindex++] = (byte) MyVar.mRateHi[1];
                                mytx[sndindex++] = (byte) (MyVar.mRateHi[1] >> 8);
                                mytx[sndindex++] = (byte) (MyVar.mRateHi[1] >> 16);
                                mytx[sndindex++] = (byte) (MyVar.mRateHi[1] >> 24);
                                mytx[sndindex++] = (byte) MyVar.mRateLo[0];
                                mytx[sndindex++] = (byte) (MyVar.mRateLo[0] >> 8);
                                mytx[sndindex++] = (byte) (MyVar.mRateLo[0] >> 16);
                                mytx[sndindex++] = (byte) (MyVar.mRateLo[0] >> 24);
                                mytx[sndindex++] = (byte) MyVar.mRateLo[1];
                                mytx[sndindex++] = (byte) (MyVar.mRateLo[1] >> 8);
                                mytx[sndindex++] = (byte) (MyVar.mRateLo[1] >> 16);
                                mytx[sndindex++] = (byte) (MyVar.mRateLo[1] >> 24);
                                // Scaled by 10,000,000 and truncated to int: 2.5 becomes 25000000,
                                // which is 0x017D7840 and goes out as 0x40, 0x78, 0x7D, 0x01.
                                // Java's float-to-int cast clamps any value above about 214.7 to
                                // Integer.MAX_VALUE.
                                int ratetemp1 = (int) (MyVar.mRateWiz[0] * 10000000.0);
                                mytx[sndindex++] = (byte) ratetemp1;
                                mytx[sndindex++] = (byte) (ratetemp1 >> 8);
                                mytx[sndindex++] = (byte) (ratetemp1 >> 16);
                                mytx[sndindex++] = (byte) (ratetemp1 >> 24);
                                // The same scaling for index 1.
                                int ratetemp2 = (int) (MyVar.mRateWiz[1] * 10000000.0);
                                mytx[sndindex++] = (byte) ratetemp2;
                                mytx[sndindex++] = (byte) (ratetemp2 >> 8);
                                mytx[sndindex++] = (byte) (ratetemp2 >> 16);
                                mytx[sndindex++] = (byte) (ratetemp2 >> 24);
                                // Last four bytes of the version 8 request. sndindex ends at 75
                                // here, and at 76 once the checksum is added.
                                mytx[sndindex++] = (byte) (int) MyVar.mSatSpeed;
                                mytx[sndindex++] = (byte) ((int) MyVar.mSatSpeed >> 8);
                                mytx[sndindex++] = (byte) ((int) MyVar.mSatSpeed >> 16);
                                mytx[sndindex++] = (byte) ((int) MyVar.mSatSpeed >> 24);
                            } else if (MyVar.mLpVersion[0] == 0x09) {
                                /* preamble */
                                mytx[sndindex++] = (byte) 0xFF;
                                mytx[sndindex++] = 0x0A;
                                mytx[sndindex++] = (byte) 0x92;
                                mytx[sndindex++] = (byte) 0x88;
                                mytx[sndindex++] = (byte) 0xF8;
                                /* get special chksum */
                                mytx[sndindex++] = (byte) (0x100 - mytx[0]);
                                mytx[sndindex++] = (byte) MyVar.mEcuCtrl;
                                mytx[sndindex++] = 2;
                                mytx[sndindex++] = (byte) MyVar.mSens[0];
                                mytx[sndindex++] = (byte) MyVar.mSens[1];
                                // In this layout the two groups of ten follow each other with no
                                // padding, as the version 9 decoder expects.
                                mytx[sndindex++] = (byte) MyVar.mTowerSnrCnt[0][0];
                                mytx[sndindex++] = (byte) MyVar.mTowerSnrCnt[0][1];
                                mytx[sndindex++] = (byte) MyVar.mTowerSnrCnt[0][2];
                                mytx[sndindex++] = (byte) MyVar.mTowerSnrCnt[0][3];
                                mytx[sndindex++] = (byte) MyVar.mTowerSnrCnt[0][4];
                                mytx[sndindex++] = (byte) MyVar.mTowerSnrCnt[0][5];
                                mytx[sndindex++] = (byte) MyVar.mTowerSnrCnt[0][6];
                                mytx[sndindex++] = (byte) MyVar.mTowerSnrCnt[0][7];
                                mytx[sndindex++] = (byte) MyVar.mTowerSnrCnt[0][8];
                                mytx[sndindex++] = (byte) MyVar.mTowerSnrCnt[0][9];
                                mytx[sndindex++] = (byte) MyVar.mTowerSnrCnt[1][0];
                                mytx[sndindex++] = (byte) MyVar.mTowerSnrCnt[1][1];
                                mytx[sndindex++] = (byte) MyVar.mTowerSnrCnt[1][2];
                                mytx[sndindex++] = (byte) MyVar.mTowerSnrCnt[1][3];
                                mytx[sndindex++] = (byte) MyVar.mTowerSnrCnt[1][4];
                                mytx[sndindex++] = (byte) MyVar.mTowerSnrCnt[1][5];
                                mytx[sndindex++] = (byte) MyVar.mTowerSnrCnt[1][6];
                                mytx[sndindex++] = (byte) MyVar.mTowerSnrCnt[1][7];
                                mytx[sndindex++] = (byte) MyVar.mTowerSnrCnt[1][8];
                                mytx[sndindex++] = (byte) MyVar.mTowerSnrCnt[1][9];
                                // From here the layout matches the version 8 request, apart from
                                // the two mSeedDelay values placed before mSatSpeed.
                                mytx[sndindex++] = (byte) MyVar.mTestSpeed;
                                mytx[sndindex++] = (byte) (MyVar.mTestSpeed >> 8);
                                if (MyVar.mWsOn) mytx[sndindex++] = 1;
                                else mytx[sndindex++] = 0;
                                if (MyVar.mExtWorkSrc) mytx[sndindex++] = 1;
                                else mytx[sndindex++] = 0;
                                if (MyVar.mExtWorkEn) mytx[sndindex++] = 1;
                                else mytx[sndindex++] = 0;
                                if (MyVar.mPolarity) mytx[sndindex++] = 1;
                                else mytx[sndindex++] = 0;
                                mytx[sndindex++] = (byte) MyVar.mSpdInstalled;
                                if (MyVar.mSectType) mytx[sndindex++] = 1;
                                else mytx[sndindex++] = 0;
                                mytx[sndindex++] = (byte) MyVar.mSectLogic;
                                mytx[sndindex++] = (byte) (int) MyVar.mSpdCal;
                                mytx[sndindex++] = (byte) ((int) MyVar.mSpdCal >> 8);
                                mytx[sndindex++] = (byte) ((int) MyVar.mSpdCal >> 16);
                                mytx[sndindex++] = (byte) ((int) MyVar.mSpdCal >> 24);
                                mytx[sndindex++] = (byte) MyVar.mRateHi[0];
                                mytx[sndindex++] = (byte) (MyVar.mRateHi[0] >> 8);
                                mytx[sndindex++] = (byte) (MyVar.mRateHi[0] >> 16);
                                mytx[sndindex++] = (byte) (MyVar.mRateHi[0] >> 24);
                                mytx[sndindex++] = (byte) MyVar.mRateHi[1];
                                mytx[sndindex++] = (byte) (MyVar.mRateHi[1] >> 8);
                                mytx[sndindex++] = (byte) (MyVar.mRateHi[1] >> 16);
                                mytx[sndindex++] = (byte) (MyVar.mRateHi[1] >> 24);
                                mytx[sndindex++] = (byte) MyVar.mRateLo[0];
                                mytx[sndindex++] = (byte) (MyVar.mRateLo[0] >> 8);
                                mytx[sndindex++] = (byte) (MyVar.mRateLo[0] >> 16);
                                mytx[sndindex++] = (byte) (MyVar.mRateLo[0] >> 24);
                                mytx[sndindex++] = (byte) MyVar.mRateLo[1];
                                mytx[sndindex++] = (byte) (MyVar.mRateLo[1] >> 8);
                                mytx[sndindex++] = (byte) (MyVar.mRateLo[1] >> 16);
                                mytx[sndindex++] = (byte) (MyVar.mRateLo[1] >> 24);
                                int ratetemp1 = (int) (MyVar.mRateWiz[0] * 10000000.0);
                                mytx[sndindex++] = (byte) ratetemp1;
                                mytx[sndindex++] = (byte) (ratetemp1 >> 8);
                                mytx[sndindex++] = (byte) (ratetemp1 >> 16);
                                mytx[sndindex++] = (byte) (ratetemp1 >> 24);
                                int ratetemp2 = (int) (MyVar.mRateWiz[1] * 10000000.0);
                                mytx[sndindex++] = (byte) ratetemp2;
                                mytx[sndindex++] = (byte) (ratetemp2 >> 8);
                                mytx[sndindex++] = (byte) (ratetemp2 >> 16);
                                mytx[sndindex++] = (byte) (ratetemp2 >> 24);
                                // The two mSeedDelay values are sent only in this layout.
                                mytx[sndindex++] = (byte) MyVar.mSeedDelay[0];
                                mytx[sndindex++] = (byte) (MyVar.mSeedDelay[0] >> 8);
                                mytx[sndindex++] = (byte) (MyVar.mSeedDelay[0] >> 16);
                                mytx[sndindex++] = (byte) (MyVar.mSeedDelay[0] >> 24);
                                mytx[sndindex++] = (byte) MyVar.mSeedDelay[1];
                                mytx[sndindex++] = (byte) (MyVar.mSeedDelay[1] >> 8);
                                mytx[sndindex++] = (byte) (MyVar.mSeedDelay[1] >> 16);
                                mytx[sndindex++] = (byte) (MyVar.mSeedDelay[1] >> 24);
                                // sndindex ends at 79 here, and at 80 once the checksum is added.
                                mytx[sndindex++] = (byte) (int) MyVar.mSatSpeed;
                                mytx[sndindex++] = (byte) ((int) MyVar.mSatSpeed >> 8);
                                mytx[sndindex++] = (byte) ((int) MyVar.mSatSpeed >> 16);
                                mytx[sndindex++] = (byte) ((int) MyVar.mSatSpeed >> 24);
                            } else {
                                /* preamble */
                                mytx[sndindex++] = (byte) 0xFF;
                                // Short request used for any other version value: the same first
                                // ten bytes plus three zero bytes, 14 bytes including the
                                // checksum.
                                mytx[sndindex++] = (byte) 0x0A;
                                mytx[sndindex++] = (byte) 0x92;
                                mytx[sndindex++] = (byte) 0x88;
                                mytx[sndindex++] = (byte) 0xF8;
                                /* get special sum */
                                mytx[sndindex++] = (byte) (0x100 - mytx[0]);
                                mytx[sndindex++] = (byte) MyVar.mEcuCtrl;
                                mytx[sndindex++] = 2;
                                mytx[sndindex++] = (byte) MyVar.mSens[0];
                                mytx[sndindex++] = (byte) MyVar.mSens[1];
                                // Three zero bytes stand where the longer layouts carry their
                                // remaining fields.
                                mytx[sndindex++] = 0;
                                mytx[sndindex++] = 0;
                                mytx[sndindex++] = 0;
                            }
                            /* compute sum */
                            mytx[sndindex] = 0;
                            // Sums bytes 4 through sndindex-1 in byte arithmetic, so the total
                            // wraps modulo 256, and bytes 0 to 3 are left out. The sum lands in
                            // the byte right after the payload, which is why sndindex is
                            // incremented afterwards.
                            for (int chksumidx = 4; chksumidx < sndindex; chksumidx++) {
                                mytx[sndindex] += mytx[chksumidx];
                            }
                            /* add sum to data buffer */
                            sndindex++;
                            // A 16 ms latency timer, set again before every exchange.
                            ftDev.setLatencyTimer((byte) 16);
                            // purge TX, then RX
                            ftDev.purge((byte) 2);
                            // Purging before the write discards stale bytes from earlier
                            // exchanges, so the header read below starts at the reply to this
                            // request.
                            ftDev.purge((byte) 1);
                            // A short write is only logged, and the loop still waits for a reply.
                            writestatus = ftDev.write(mytx, sndindex);
                            if (writestatus != sndindex) {
                                Log.e(TAG, "USB Device TX Error");
                            } else
                                Log.i(TAG, "Tx'd Message Size: " + Integer.toString(sndindex) + " bytes");
                            // Waits up to 3000 ms for the 6-byte header. Anything shorter counts
                            // as a failed exchange.
                            readstatus = ftDev.read(readheader, 6, 3000);
                            if (readstatus == 6) {
                                // Header bytes 0 and 1 give the payload length, little-endian:
                                // 0x58 and 0x00 give 88.
                                int USB_size = ((int) readheader[0] & 0xFF) | ((((int) readheader[1]) << 8) & 0xFF00);
                                // Only lengths from 1 to 9999 are read, which keeps the read
                                // inside the 16 KB buffer.
                                if ((USB_size > 0) && (USB_size < 10000)) {
                                    // A second read of exactly USB_size bytes with the same 3000
                                    // ms limit. A short read counts as a failure, and the payload
                                    // is not decoded.
                                    readstatus = ftDev.read(readdata, USB_size, 3000);
                                    if (readstatus == (int) USB_size) {
                                        Log.i(TAG, "Rx'd Message: Size: " + Integer.toString(USB_size) + " bytes");
                                        // The error count resets once the payload length matches,
                                        // even when the decoder then rejects the frame on its
                                        // checksum or header values.
                                        UpdateVarViaUsb(readheader[2], readheader[3], readdata);
                                        UsbRxErr = 0;
                                    } else {
                                        Log.e(TAG, "USB Device RX Data Error");
                                        UsbRxErr++;
                                    }
                                } else {
                                    // A header that arrived but gave a length of 0, or of 10000 or
                                    // more, also counts as a failure.
                                    Log.e(TAG, "USB Device RX No Data Error");
                                    UsbRxErr++;
                                }
                            } else {
                                // A timeout or short header is counted, and the next pass sends a
                                // fresh request after purging.
                                Log.e(TAG, "USB Device RX Header Error");
                                UsbRxErr++;
                            }
                        }
                    }
                }
                // Example: after a good reply UsbRxErr is 0. Nine failed passes leave it at 9 with
                // UsbClient still true; the tenth raises it to 10 and UsbClient becomes false. The
                // count is then held at 10, so further failures do not push it higher.
                if (UsbRxErr >= USB_MSG_ERR_TOLERANCE) {
                    UsbClient = false;
                    UsbRxErr = USB_MSG_ERR_TOLERANCE;
                } else {
                    UsbClient = true;
                }
                try {
                    // Two-second period per pass. This also bounds how soon the loop acts on a
                    // detach or notices a new device.
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    // An interrupt is only logged, and the loop carries on.
                    Log.e(TAG, "Thread Failed to Sleep", e);
                }
            }
        }

        /**
         * Only logs. doInBackground never checks for cancellation, so cancelling does not end the
         * loop.
         */
        @Override
        protected void onCancelled() {
            Log.i(TAG, "Async Thread Cancelled.");
        }
    }
}
