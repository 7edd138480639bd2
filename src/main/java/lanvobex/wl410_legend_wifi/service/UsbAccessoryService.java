/*
 * Connects to a USB accessory as a serial link and polls the attached unit, decoding each reply
 * into the shared GlobalVariables application object. ResumeAccessory matches the first listed
 * accessory against fixed descriptor substrings and opens it, or asks for permission so that the
 * receiver opens it on grant. OpenAccessory starts a read thread that appends incoming bytes to
 * myrxdata at writeIndex, and a write thread that sends a UART config once, then loops: it sends a
 * 13-byte request, waits for the framed reply and decodes it. DestroyAccessory clears READ_ENABLE
 * and closes the streams, which ends both loops.
 */
package lanvobex.wl410_legend_wifi.service;

import lanvobex.wl410_legend_wifi.helper.GlobalVariables;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class UsbAccessoryService {

	/**
	 * Action string of the PendingIntent given to requestPermission. The receiver matches on it to
	 * tell the permission reply apart from attach and detach broadcasts.
	 */
	private static final String ACTION_USB_PERMISSION = "com.UARTLoopback.USB_PERMISSION";
	/**
	 * ResumeAccessory looks for these substrings in UsbAccessory.toString(), so each one carries
	 * its field label. The manufacturer and version strings must both appear, and either of the
	 * two model strings is enough. The fields are public static and not final, so other code can
	 * change what is accepted.
	 */
	public static String ManufacturerString  = "mManufacturer=FTDI";
	public static String ModelString1  = "mModel=FTDIUARTDemo";
	public static String ModelString2  = "mModel=Android Accessory FT312D";
	public static String VersionString  = "mVersion=1.0";

	/**
	 * Built once in the constructor and reused for every permission request. It broadcasts
	 * ACTION_USB_PERMISSION back to mUsbAccessoryReceiver.
	 */
	public PendingIntent mPermissionIntent;

	public UsbManager usbmanager;
	public UsbAccessory usbaccessory;
	/**
	 * Set by OpenAccessory when openAccessory returns a descriptor. Both streams wrap the same
	 * FileDescriptor, and CloseAccessory closes and nulls all three. ResumeAccessory treats two
	 * non-null streams as already open.
	 */
	public ParcelFileDescriptor filedescriptor = null;
	public FileInputStream inputstream = null;
	public FileOutputStream outputstream = null;
	public int current_iap_idx;

	/**
	 * Read and written while synchronized on mUsbAccessoryReceiver, so at most one permission
	 * dialog is requested at a time. The receiver clears it when the permission reply arrives,
	 * whether the reply is a grant or a denial.
	 */
	public boolean mPermissionRequestPending = false;
	private static final String TAG = "Usb_Accessory_Service";
	private Context mMainAct;
	/**
	 * The application object cast to GlobalVariables. The write loop reads sensor settings from
	 * it, and UpdateToolbarVarViaUsb writes every decoded field into it.
	 */
	protected GlobalVariables MyVar;
	
	/**
	 * Number of failed write-loop passes in a row after which EcuComm is cleared.
	 */
	private final static int USB_MSG_ERR_TOLERANCE = 10;
	/**
	 * Length of the three byte buffers. It is also the wrap modulus for writeIndex and the
	 * exclusive upper bound that readInputStreamWithTimeout accepts for a reply length.
	 */
	private final static int MAX_USB_BUF = 11000;

	// Side indexes
	private final static int LEFT = 0;
	private final static int RIGHT = 1;

	// Section control modes
	private final static int SCT_OFF = 0;
	/**
	 * Compared against MyVar.mSectType in the reply decoder. No case handles value 1, so in that
	 * mode the mSct section arrays are left as they are.
	 */
	private final static int SCT_ALL = 2;
	private final static int SCT_RIGHT = 3;
	
	/**
	 * mytx holds the outgoing frame, built either by SetConfig or by the write loop. myrx takes
	 * the raw chunk from one read call. myrxdata accumulates the reply, which is parsed from index
	 * 0.
	 */
	private byte mytx[] = new byte[MAX_USB_BUF];
	private byte myrx[] = new byte[MAX_USB_BUF];
	private byte myrxdata[] = new byte[MAX_USB_BUF];
	/**
	 * Result of the latest read. A value of -1 at end of stream, or 0, skips the copy loop.
	 */
	private int readcount;
	private volatile int writeIndex;	// written by the read thread, polled by the write thread
	/**
	 * Cleared by the constructor and by DestroyAccessory, so the next write thread sends the UART
	 * config before any request frame.
	 */
	private boolean setupflag;		// true if uart parameters has been set
	
	/**
	 * Set true by the write thread after a successful pass. Set false after USB_MSG_ERR_TOLERANCE
	 * failures, when threads start in OpenAccessory, and in CloseAccessory.
	 */
	public boolean EcuComm = false;	

	// Keeps the rx/tx threads running
	public volatile boolean READ_ENABLE = false;

	//class objects to handle send and receive thread; a pair that a reopen has replaced ends
	public volatile write_thread writeThread;
	public volatile read_thread readThread;

	/**
	 * Leaves usbmanager, MyVar and mMainAct unset and registers no receiver. The methods that use
	 * those fields rely on the Context constructor having run instead.
	 */
	public UsbAccessoryService() {
	}

	/**
	 * Registers the receiver on the given context for permission, detach and attach actions.
	 * Attach falls into the receiver's else branch and is only logged, so opening on attach
	 * happens through ResumeAccessory.
	 */
	public UsbAccessoryService(Context context) {

		Log.i(TAG, "Service Started");
		mMainAct = context;
		MyVar = (GlobalVariables) context.getApplicationContext();
		
		setupflag = false;

		usbmanager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
		filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED); 
		context.registerReceiver(mUsbAccessoryReceiver, filter);

	}

	/**
	 * Only fills the first 8 bytes of mytx; the write thread sends them. The baud rate goes into
	 * bytes 0..3 as a little-endian 32-bit value, followed by data bits, stop bits, parity and
	 * flow control. Example: 500000 is 0x0007A120, so bytes 0..3 become 0x20, 0xA1, 0x07, 0x00.
	 */
	public void SetConfig(int baud, byte dataBits, byte stopBits, byte parity, byte flowControl) {

		mytx[0] = (byte) baud;
		mytx[1] = (byte) (baud >> 8);
		mytx[2] = (byte) (baud >> 16);
		mytx[3] = (byte) (baud >> 24);
		mytx[4] = dataBits;
		mytx[5] = stopBits;
		mytx[6] = parity;
		mytx[7] = flowControl;
	}

	private final BroadcastReceiver mUsbAccessoryReceiver = new BroadcastReceiver() {
		// On a permission reply, opens the accessory carried in the intent if access was granted,
		// and clears the pending flag either way. On detach, stops the threads and closes the
		// streams through DestroyAccessory.
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				// Here this is the receiver object itself. That makes it the same monitor
				// ResumeAccessory locks, so clearing the pending flag cannot interleave with a new
				// request.
				synchronized (this) {
					UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						Toast.makeText(mMainAct, "Allow USB Permission", Toast.LENGTH_SHORT).show();
						OpenAccessory(accessory);
					} else {
						Toast.makeText(mMainAct, "Deny USB Permission", Toast.LENGTH_SHORT).show();
						Log.d("LED", "permission denied for accessory " + accessory);
					}
					mPermissionRequestPending = false;
				}
			} else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
				DestroyAccessory();
			} else {
				Log.d("LED", "....");
			}
		}
	};

	/**
	 * Returns 1 if the streams are already open or the descriptor does not match, and 2 if the
	 * system gives no accessory list. Otherwise it returns 0, including when permission has only
	 * been requested and the open waits for the broadcast. Only the first accessory in the list is
	 * examined.
	 */
	public int ResumeAccessory() {

		Log.i(TAG, "Resume Accessory");

		if (inputstream != null && outputstream != null) {
			return 1;
		}

		UsbAccessory[] accessories = usbmanager.getAccessoryList();
		if (accessories != null) {
			Toast.makeText(mMainAct, "Accessory Attached", Toast.LENGTH_SHORT).show();
		} else {
			return 2;
		}
		// accessories is known to be non-null at this point, so this always takes element 0.
		UsbAccessory accessory = (accessories == null ? null : accessories[0]);
		if (accessory != null) {
			// check if the accessory matches
			if ((-1 != accessory.toString().indexOf(ManufacturerString))) {
				if ((-1 != accessory.toString().indexOf(ModelString1)) || (-1 != accessory.toString().indexOf(ModelString2))) {
					if (-1 != accessory.toString().indexOf(VersionString)) {
						Toast.makeText(mMainAct, "Manufacturer, Model & Version are matched!", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mMainAct, "Version is not matched!", Toast.LENGTH_SHORT).show();
						return 1;
					}
				} else {
					Toast.makeText(mMainAct, "Model is not matched!", Toast.LENGTH_SHORT).show();
					return 1;
				}
			} else {
				Toast.makeText(mMainAct, "Manufacturer is not matched!", Toast.LENGTH_SHORT).show();
				return 1;
			}

			// If permission is already held, the accessory opens at once. Otherwise a request goes
			// out only when none is pending, and OpenAccessory later runs from the receiver if
			// access is granted.
			if (usbmanager.hasPermission(accessory)) {
				OpenAccessory(accessory);
			} else {
				synchronized (mUsbAccessoryReceiver) {
					if (!mPermissionRequestPending) {
						Toast.makeText(mMainAct, "Request USB Permission", Toast.LENGTH_SHORT).show();
						usbmanager.requestPermission(accessory, mPermissionIntent);
						mPermissionRequestPending = true;
					}
				}
			}

		}

		return 0;
	}

	/**
	 * Clearing READ_ENABLE makes both thread loops exit at their next check. Clearing setupflag
	 * makes the config frame go out first after the next open. The 10 ms sleep gives the threads a
	 * moment before the streams close; no join follows.
	 */
	public void DestroyAccessory() {

		Log.i(TAG, "Destroy Accessory");

		READ_ENABLE = false;
		setupflag = false;
		try {
			Thread.sleep(10);
		} catch (Exception e2) {

		}
		CloseAccessory();
	}

	/**
	 * Does nothing when openAccessory returns null. If READ_ENABLE is still true, only the stream
	 * fields are replaced, and the running threads use the new streams because they read the
	 * fields on every use.
	 */
	public void OpenAccessory(UsbAccessory accessory) {

		Log.i(TAG, "Open Accessory");

		filedescriptor = usbmanager.openAccessory(accessory);
		if (filedescriptor != null) {
			usbaccessory = accessory;
			FileDescriptor fd = filedescriptor.getFileDescriptor();
			outputstream = new FileOutputStream(fd);
			inputstream = new FileInputStream(fd);

			// READ_ENABLE must be set before the threads start, because both loops test it on
			// entry and would otherwise exit at once.
			if (inputstream != null && outputstream != null && false == READ_ENABLE) {
				READ_ENABLE = true;
				readThread = new read_thread();
				readThread.start();
				writeThread = new write_thread();
				writeThread.start();
				
				// Stays false until the new write thread completes its first successful pass.
				EcuComm = false;
			}
		}
	}

	/**
	 * Each close has its own try block, so a failure in one still lets the others run. The fields
	 * are then nulled, which makes ResumeAccessory see the accessory as closed and makes the
	 * threads' null checks skip I/O.
	 */
	private void CloseAccessory() {

		Log.i(TAG, "Close Accessory");

		try {
			if(filedescriptor!=null)
				filedescriptor.close();
		} catch (IOException e) {
		}
		try {
			if(inputstream!=null)
				inputstream.close();
		} catch (IOException e) {
		}
		try {
			if(outputstream!=null)
				outputstream.close();
		} catch (IOException e) {
		}

		filedescriptor = null;
		inputstream = null;
		outputstream = null;
		
		EcuComm = false;
	}

	/**
	 * Thread that appends every received byte to myrxdata, where the write thread waits for
	 * replies.
	 */
	private class read_thread extends Thread {

		read_thread() {

			this.setPriority(Thread.MAX_PRIORITY);
		}

		public void run() {

			// The loop stops when the service is disabled, or when a newer reader has replaced
			// this one in readThread.
			while (READ_ENABLE && readThread == this) {
				try {
					if (inputstream != null) {
						// Reads at most 1024 bytes per call. The read blocks until data arrives,
						// so READ_ENABLE is only seen again after a read returns or throws. An
						// IOException, such as one after the descriptor is closed, is logged and
						// the loop tries again.
						readcount = inputstream.read(myrx, 0, 1024);
						if (readcount > 0) {
							for (int rdcnt = 0; rdcnt < readcount; rdcnt++) {

								// Bytes go into a ring of MAX_USB_BUF, and the index wraps to 0 at
								// 11000. The write thread resets writeIndex to 0 before each
								// toolbar frame, so each reply is laid out from myrxdata[0].
								myrxdata[writeIndex] = myrx[rdcnt];
								writeIndex = (writeIndex + 1) % MAX_USB_BUF;
							}
						}
					}
				} catch (IOException e) {
					Log.e(TAG, "Msg Rx Error");
				}

			}

			Log.i(TAG, "Exit Rx Thread");
		}
	}

	/**
	 * Busy-polls writeIndex until a whole frame is in myrxdata. A frame is a type byte at 0, a
	 * little-endian payload length at 1..2, then that many bytes. Returns the length once
	 * writeIndex reaches length + 3. Returns -1 if the length is 0 or at least MAX_USB_BUF, or if
	 * the deadline passes. Example: bytes 1..2 of 0x2C, 0x01 give 300, so it waits for 303 bytes.
	 */
	private int readInputStreamWithTimeout(int TimeoutMilliSec) {

		long stopTime = System.currentTimeMillis() + TimeoutMilliSec;
		int msgSize = -1;
		
		while (System.currentTimeMillis() < stopTime) {
			// With fewer than 3 bytes the length is not known yet, so the loop spins again without
			// sleeping.
			if(writeIndex >= 3) {
				// Masking with 0xFF00 after the shift removes the sign extension of the high byte.
				// Example: a high byte of 0x80 is -128, shifting gives 0xFFFF8000, and the mask
				// leaves 0x8000.
				msgSize = (myrxdata[1] & 0xFF
						| (myrxdata[2] << 8) & 0xFF00);

				// When the length is valid but the frame is only partly received, neither branch
				// returns, so the loop waits for more bytes or for the timeout.
				if (msgSize > 0 && msgSize < MAX_USB_BUF) {
					if (writeIndex >= msgSize + 3) {
						String msg = "Rx'd Message: " + (myrxdata[0] & 0xFF);
						msg += " Size: " + msgSize + " bytes";
						Log.i(TAG, msg);
						return msgSize;
					} 
				}
				else {
					msgSize = -1;
					Log.e(TAG, "Msg Size Error");
					return msgSize;
				}
			}
			else {						
				continue;
			}
		}
		Log.e(TAG, "Timeout Reading Msg Stream");
		return -1;
	}

	/**
	 * After a 2 s start delay, each pass does one of two things. Before setup it sends the 8-byte
	 * UART config and sleeps 2.5 s. After setup it sends a 13-byte request, waits up to 6.5 s for
	 * the reply, and sleeps 0.5 s. msgError counts failed passes since the last success.
	 */
	private class write_thread extends Thread {
		write_thread() {
			this.setPriority(Thread.MAX_PRIORITY);
		}

		public void run() {

			int packcnt, msgError, msgSize;
			
			int msgDelay = 2500;
			msgError = 0;

			// Delay to allow time for datastreams to init
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
				Log.e(TAG, "Thread Failed to Sleep");

			}

			// The loop stops when the service is disabled, or when a newer writer has replaced
			// this one in writeThread.
			while (READ_ENABLE && writeThread == this) {

				if (setupflag == false) {
					// By SetConfig's parameter order this asks for 500000 baud, 8 data bits, 1
					// stop bit, parity 0 and flow control 0.
					SetConfig(500000, (byte) 8, (byte) 1, (byte) 0, (byte) 0);
					try {
						// If outputstream is null the write is skipped but setupflag still becomes
						// true. The config is then not sent again until DestroyAccessory clears
						// the flag.
						if (outputstream != null)
							outputstream.write(mytx, 0, 8);

						Log.i(TAG, "UART Init");
						setupflag = true;
					} catch (IOException e) {
						Log.e(TAG, "UART Init TX Error");
						msgError++;
					}

					// Delay before next message
					try {
						Thread.sleep(msgDelay);
					} catch (InterruptedException e) {
						Log.e(TAG, "Thread Failed to Sleep");
					}
				} else {

					// Header bytes 0..3 are the type, a 2-byte length and a fixed byte. The length
					// bytes start at zero and are set to 12 below, once the payload in bytes 4..11
					// and the checksum at byte 12 are laid out.
					mytx[0] = GlobalVariables.USB_DATA;		// Send working Msg
					mytx[1] = (byte) 0x00;
					mytx[2] = (byte) 0x00;
					mytx[3] = (byte) 0xFF;

					// Msg Data Begins
					mytx[4] = (byte) 0x58;
					mytx[5] = (byte) 0xFF;
					mytx[6] = (byte) 0x0A;		// Application Ver
					mytx[7] = (byte) 0x00;		// EcuSwVer		
					mytx[8] = (byte) MyVar.mSens[LEFT];
					mytx[9] = (byte) MyVar.mSens[RIGHT];
					mytx[10] = (byte) MyVar.mRowCnt[LEFT];
					mytx[11] = (byte) MyVar.mRowCnt[RIGHT];

					mytx[1] = (byte) (12);
					mytx[2] = (byte) (0x00);
					// The checksum byte is the sum of bytes 8..10 kept to 8 bits, because the
					// compound += on a byte wraps. Byte 11 is not part of it. Example: 5 + 7 + 250
					// = 262, which is stored as 6.
					mytx[12] = (byte) 0;
					for (packcnt = 8; packcnt < 8 + 3; packcnt++) {
						mytx[12] += mytx[packcnt];
					}				

					try {
						// The reply is laid out from myrxdata[0], so the index is reset before the
						// frame goes out and the reply can start.
						writeIndex = 0;
						if (outputstream != null)
							outputstream.write(mytx, 0, 8 + 5);

						Log.i(TAG, "STH04 Tx Toolbar Msg " + (8 + 5) + " bytes");

						// The timeout is msgDelay + 4000 = 6500 ms. Any result above 3 counts as
						// success and is decoded straight from myrxdata on this thread. A result
						// of -1 or a small size counts as a failed pass.
						msgSize = readInputStreamWithTimeout(msgDelay + 4000);
						if (msgSize > 3) {
							Log.i(TAG, "Process Msg " + msgSize + " bytes");
							UpdateToolbarVarViaUsb(myrxdata);
							msgError = 0;
						}
						else {
							Log.i(TAG, "Failed to Rx Msg " + msgSize + " bytes");
							msgError++;
							}
					} catch (IOException e) {
						Log.e(TAG, "STH04 Data TX Error");
						msgError++;
					}

					// Delay before next message
					try {
						// With msgDelay at 2500, the gap between requests is 500 ms.
						Thread.sleep(msgDelay/5);
					} catch (InterruptedException e) {
						Log.e(TAG, "Thread Failed to Sleep");							
					}
				}
				
				// After 10 failures in a row, EcuComm is cleared and the count restarts at 1. A
				// single success sets EcuComm back to true, unless the accessory was closed meanwhile.
				if(msgError==0 && READ_ENABLE) {
					EcuComm = true;
					Log.i(TAG, "Ecu Communicating well");
				}
				else if(msgError>=USB_MSG_ERR_TOLERANCE) {
					EcuComm = false;
					Log.i(TAG, "Ecu Fails to Communicate");
					msgError = 1;
				}
			}

			Log.i(TAG, "Exit Tx Thread");

		}
	}

	/**
	 * Dispatches on the type in rxbuf[0]. Type 0x00 can raise mIAPflag. USB_DATA is
	 * checksum-checked and then parsed field by field into MyVar. The length used here comes from
	 * bytes 4..5, whereas readInputStreamWithTimeout reads it from bytes 1..2.
	 */
	private void UpdateToolbarVarViaUsb(byte rxbuf[]) {

		int i, rx, msgSize, packcnt;

		// msgSize
		msgSize = (rxbuf[4] & 0xFF | (rxbuf[5] << 8) & 0xFF00);

		rx = (rxbuf[0] & 0xFF);

		switch (rx) {

		// Sets mIAPflag to 1 only when all of these hold: bytes 7, 8 and 14 are 0, 1 and at least
		// 1; the flag is 0 or at least 5; and mPermission is set. Otherwise nothing changes.
		case 0x00:
			// Signal IAP Thread when it is idle or finished
			if ((rxbuf[7] & 0xFF) == 0 && (rxbuf[8] & 0xFF) == 1 && (rxbuf[14] & 0xFF) >= 1
					&& (MyVar.mFileService.mIAPflag == 0 || MyVar.mFileService.mIAPflag >= 5)
					&& MyVar.mFileService.mPermission) {
				MyVar.mFileService.mIAPflag = 1;
			}
			break;

		case GlobalVariables.USB_DATA: {
			// Verify CRC
			if (msgSize + 2 >= rxbuf.length) {
				Log.e(TAG, "Msg Size Error");
				return;
			}
			// The checksum is the sum of bytes 6 through msgSize + 1, kept to 8 bits, and must
			// equal byte msgSize + 2. Example: a msgSize of 8 sums bytes 6..9 and compares the
			// result with byte 10.
			int calc_crc = 0;
			for (i = 6; i < msgSize + 2; i++) {
				calc_crc += rxbuf[i] & 0xFF;
			}
			int msg_crc = rxbuf[msgSize + 2] & 0xFF;
			calc_crc = calc_crc & 0xFF;

			if (msg_crc != calc_crc) {
				Log.i(TAG, "CRC Error: " + calc_crc + " Calc vs " + (rxbuf[msgSize + 2] & 0xFF));
				return;
			}	

			// Msg data begins
			rx = rxbuf[0] & 0xFF;
			Log.i(TAG, "Processed Toolbar Msg: " + rx + " Size: " + msgSize + " bytes");

			// Payload parsing starts at byte 6, and every field read advances i, so the fields
			// must be read in exactly this order. Multi-byte values are little-endian. Java
			// evaluates operands left to right, so the first rxbuf[i++] in an expression is always
			// the low byte.
			i = 6;

			// If this byte differs from ECU_VERSION, none of the fields below are parsed. Only the
			// mIAPflag branch at the end runs.
			rx = rxbuf[i++] & 0xFF;
			// Only proceed if our interface is the Legend Lcd (#10 = 0x0A)
			if(rx==GlobalVariables.ECU_VERSION) {	
				// Send lp ver
				MyVar.mLpVersion[LEFT] = rx;
				
				// Sent ECU input power
				MyVar.mEcuInVolt = (rxbuf[i++] & 0xFF | (rxbuf[i++] << 8) & 0xFF00);

				// Send ECU Temp
				MyVar.mEcuTemp = (short) (rxbuf[i++] & 0xFF | (rxbuf[i++] << 8) & 0xFF00);
				// Example: a raw value of 75 is stored as 25. A raw value below 50 becomes
				// negative.
				MyVar.mEcuTemp -= 50;	// Temp offset 

				// Send ECU Regulated Power
				MyVar.mEcuRegVolt = (rxbuf[i++] & 0xFF | (rxbuf[i++] << 8) & 0xFF00);

				// Send LP Left Stats
				MyVar.mFwdTx[LEFT][0] += rxbuf[i++] & 0xFF;
				// Like mFwdTx just above, this counter and the next three are added to rather than
				// replaced. They grow across replies, and this class never resets them.
				MyVar.mRevTx[LEFT][0] += rxbuf[i++] & 0xFF;
				MyVar.mFwdRx[LEFT][0] += rxbuf[i++] & 0xFF;
				MyVar.mRevRx[LEFT][0] += rxbuf[i++] & 0xFF;	
				MyVar.mCrcErr[LEFT][0] += rxbuf[i++] & 0xFF;

				// Send LP Left Last Fwd & Rev Rd    
				MyVar.mLpFwdLast[LEFT] = rxbuf[i++] & 0xFF;
				MyVar.mLpRevLast[LEFT] = rxbuf[i++] & 0xFF;

				// Send LP Left Data sniffed snr count
				MyVar.mLpSnrCnt[LEFT] = rxbuf[i++] & 0xFF;

				// Send LP Left Data sniffed cnt
				MyVar.mLpDataCnt[LEFT] = rxbuf[i++] & 0xFF;

				// Send LP Left Incoming Overload
				MyVar.mLpOverld[LEFT] = rxbuf[i++] & 0xFF;	

				// Send LP Left Incoming Amp Load
				MyVar.mLpAmp[LEFT] = (rxbuf[i++] & 0xFF | (rxbuf[i++] << 8) & 0xFF00);

				// Send LP Right Stats
				MyVar.mFwdTx[RIGHT][0] += rxbuf[i++] & 0xFF;
				// The right-side counters also accumulate across replies, in the same way as the
				// left.
				MyVar.mRevTx[RIGHT][0] += rxbuf[i++] & 0xFF;
				MyVar.mFwdRx[RIGHT][0] += rxbuf[i++] & 0xFF;
				MyVar.mRevRx[RIGHT][0] += rxbuf[i++] & 0xFF;
				MyVar.mCrcErr[RIGHT][0] += rxbuf[i++] & 0xFF;

				// Send LP Right Last Fwd & Rev Rd    
				MyVar.mLpFwdLast[RIGHT] = rxbuf[i++] & 0xFF;
				MyVar.mLpRevLast[RIGHT] = rxbuf[i++] & 0xFF;

				// Send LP Right Data sniffed snr count
				MyVar.mLpSnrCnt[RIGHT] = rxbuf[i++] & 0xFF;

				// Send LP Right Data sniffed cnt
				MyVar.mLpDataCnt[RIGHT] = rxbuf[i++] & 0xFF;

				// Send LP Right Incoming Overload
				MyVar.mLpOverld[RIGHT] = rxbuf[i++] & 0xFF;	

				// Send LP Right Incoming Amp Load
				MyVar.mLpAmp[RIGHT] = (rxbuf[i++] & 0xFF | (rxbuf[i++] << 8) & 0xFF00);

				// Send Sensor rpm & logic
				MyVar.mSnrRpm[0] = (rxbuf[i++] & 0xFF) | ((rxbuf[i++] << 8) & 0xFF00) |
						((rxbuf[i++] << 16) & 0xFF0000) | ((rxbuf[i++] << 24) & 0xFF000000);
				// Each of the 16 sensor entries is a 4-byte little-endian rpm followed by one
				// logic byte. That is 5 bytes per sensor, 80 bytes in total.
				MyVar.mSnrLogic[0] = rxbuf[i++] & 0xFF;


				MyVar.mSnrRpm[1] = (rxbuf[i++] & 0xFF) | ((rxbuf[i++] << 8) & 0xFF00) |
						((rxbuf[i++] << 16) & 0xFF0000) | ((rxbuf[i++] << 24) & 0xFF000000);
				MyVar.mSnrLogic[1] = rxbuf[i++] & 0xFF;   

				MyVar.mSnrRpm[2] = (rxbuf[i++] & 0xFF) | ((rxbuf[i++] << 8) & 0xFF00) |
						((rxbuf[i++] << 16) & 0xFF0000) | ((rxbuf[i++] << 24) & 0xFF000000);
				MyVar.mSnrLogic[2] = rxbuf[i++] & 0xFF;   

				MyVar.mSnrRpm[3] = (rxbuf[i++] & 0xFF) | ((rxbuf[i++] << 8) & 0xFF00) |
						((rxbuf[i++] << 16) & 0xFF0000) | ((rxbuf[i++] << 24) & 0xFF000000);
				MyVar.mSnrLogic[3] = rxbuf[i++] & 0xFF;    

				MyVar.mSnrRpm[4] = (rxbuf[i++] & 0xFF) | ((rxbuf[i++] << 8) & 0xFF00) |
						((rxbuf[i++] << 16) & 0xFF0000) | ((rxbuf[i++] << 24) & 0xFF000000);
				MyVar.mSnrLogic[4] = rxbuf[i++] & 0xFF;  

				MyVar.mSnrRpm[5] = (rxbuf[i++] & 0xFF) | ((rxbuf[i++] << 8) & 0xFF00) |
						((rxbuf[i++] << 16) & 0xFF0000) | ((rxbuf[i++] << 24) & 0xFF000000);
				MyVar.mSnrLogic[5] = rxbuf[i++] & 0xFF;   

				MyVar.mSnrRpm[6] = (rxbuf[i++] & 0xFF) | ((rxbuf[i++] << 8) & 0xFF00) |
						((rxbuf[i++] << 16) & 0xFF0000) | ((rxbuf[i++] << 24) & 0xFF000000);
				MyVar.mSnrLogic[6] = rxbuf[i++] & 0xFF;    

				MyVar.mSnrRpm[7] = (rxbuf[i++] & 0xFF) | ((rxbuf[i++] << 8) & 0xFF00) |
						((rxbuf[i++] << 16) & 0xFF0000) | ((rxbuf[i++] << 24) & 0xFF000000);
				MyVar.mSnrLogic[7] = rxbuf[i++] & 0xFF;

				MyVar.mSnrRpm[8] = (rxbuf[i++] & 0xFF) | ((rxbuf[i++] << 8) & 0xFF00) |
						((rxbuf[i++] << 16) & 0xFF0000) | ((rxbuf[i++] << 24) & 0xFF000000);
				// Entries 8 and 9 have bit 0 of the logic byte flipped, so a raw 1 is stored as 0
				// and a raw 0 as 1. The other entries are stored as received.
				MyVar.mSnrLogic[8] = (rxbuf[i++] & 0xFF) ^ 1;   

				MyVar.mSnrRpm[9] = (rxbuf[i++] & 0xFF) | ((rxbuf[i++] << 8) & 0xFF00) |
						((rxbuf[i++] << 16) & 0xFF0000) | ((rxbuf[i++] << 24) & 0xFF000000);
				MyVar.mSnrLogic[9] = (rxbuf[i++] & 0xFF) ^ 1;   

				MyVar.mSnrRpm[10] = (rxbuf[i++] & 0xFF) | ((rxbuf[i++] << 8) & 0xFF00) |
						((rxbuf[i++] << 16) & 0xFF0000) | ((rxbuf[i++] << 24) & 0xFF000000);
				MyVar.mSnrLogic[10] = rxbuf[i++] & 0xFF;     

				MyVar.mSnrRpm[11] = (rxbuf[i++] & 0xFF) | ((rxbuf[i++] << 8) & 0xFF00) |
						((rxbuf[i++] << 16) & 0xFF0000) | ((rxbuf[i++] << 24) & 0xFF000000);
				MyVar.mSnrLogic[11] = rxbuf[i++] & 0xFF;    

				MyVar.mSnrRpm[12] = (rxbuf[i++] & 0xFF) | ((rxbuf[i++] << 8) & 0xFF00) |
						((rxbuf[i++] << 16) & 0xFF0000) | ((rxbuf[i++] << 24) & 0xFF000000);
				MyVar.mSnrLogic[12] = rxbuf[i++] & 0xFF;   

				MyVar.mSnrRpm[13] = (rxbuf[i++] & 0xFF) | ((rxbuf[i++] << 8) & 0xFF00) |
						((rxbuf[i++] << 16) & 0xFF0000) | ((rxbuf[i++] << 24) & 0xFF000000);
				MyVar.mSnrLogic[13] = rxbuf[i++] & 0xFF;  

				MyVar.mSnrRpm[14] = (rxbuf[i++] & 0xFF) | ((rxbuf[i++] << 8) & 0xFF00) |
						((rxbuf[i++] << 16) & 0xFF0000) | ((rxbuf[i++] << 24) & 0xFF000000);
				MyVar.mSnrLogic[14] = rxbuf[i++] & 0xFF;   

				MyVar.mSnrRpm[15] = (rxbuf[i++] & 0xFF) | ((rxbuf[i++] << 8) & 0xFF00) |
						((rxbuf[i++] << 16) & 0xFF0000) | ((rxbuf[i++] << 24) & 0xFF000000);
				MyVar.mSnrLogic[15] = rxbuf[i++] & 0xFF;  

				// Update Section Count
				switch(MyVar.mSectType) {
				// Clears all 12 sections on both sides and leaves mWorkDelay untouched.
				case SCT_OFF:
					MyVar.mSct[LEFT][0]=0;
					MyVar.mSct[RIGHT][0]=0;

					MyVar.mSct[LEFT][1]=0;
					MyVar.mSct[RIGHT][1]=0;

					MyVar.mSct[LEFT][2]=0;
					MyVar.mSct[RIGHT][2]=0;

					MyVar.mSct[LEFT][3]=0;
					MyVar.mSct[RIGHT][3]=0;

					MyVar.mSct[LEFT][4]=0;
					MyVar.mSct[RIGHT][4]=0;

					MyVar.mSct[LEFT][5]=0;
					MyVar.mSct[RIGHT][5]=0;

					MyVar.mSct[LEFT][6]=0;
					MyVar.mSct[RIGHT][6]=0;

					MyVar.mSct[LEFT][7]=0;
					MyVar.mSct[RIGHT][7]=0;

					MyVar.mSct[LEFT][8]=0;
					MyVar.mSct[RIGHT][8]=0;

					MyVar.mSct[LEFT][9]=0;
					MyVar.mSct[RIGHT][9]=0;

					MyVar.mSct[LEFT][10]=0;
					MyVar.mSct[RIGHT][10]=0;

					MyVar.mSct[LEFT][11]=0;
					MyVar.mSct[RIGHT][11]=0;
					break;
				// Each of the 12 sections takes the logic of one fixed sensor XORed with
				// mSectLogic, and both sides get the same value. Sections 0..3 use sensors 3, 2,
				// 1, 0; sections 4..7 use 7, 6, 5, 4; sections 8..11 use 11, 10, 12, 15. Any
				// change from the stored value reloads mWorkDelay from mSeedDelay on both sides.
				// Sensors 8, 9, 13 and 14 are not used.
				case SCT_ALL:
					if(MyVar.mSct[LEFT][0] != (MyVar.mSnrLogic[3] ^ MyVar.mSectLogic)) {
						MyVar.mWorkDelay[RIGHT] = MyVar.mSeedDelay[RIGHT];		// add variable delay
						MyVar.mWorkDelay[LEFT] = MyVar.mSeedDelay[LEFT];
					}
					MyVar.mSct[LEFT][0] = MyVar.mSct[RIGHT][0] = (MyVar.mSnrLogic[3] ^ MyVar.mSectLogic);
					if(MyVar.mSct[LEFT][1] != (MyVar.mSnrLogic[2] ^ MyVar.mSectLogic)) {
						MyVar.mWorkDelay[RIGHT] = MyVar.mSeedDelay[RIGHT];		// add variable delay
						MyVar.mWorkDelay[LEFT] = MyVar.mSeedDelay[LEFT];
					}
					MyVar.mSct[LEFT][1] = MyVar.mSct[RIGHT][1] = (MyVar.mSnrLogic[2] ^ MyVar.mSectLogic);
					if(MyVar.mSct[LEFT][2] != (MyVar.mSnrLogic[1] ^ MyVar.mSectLogic)) {
						MyVar.mWorkDelay[RIGHT] = MyVar.mSeedDelay[RIGHT];		// add variable delay
						MyVar.mWorkDelay[LEFT] = MyVar.mSeedDelay[LEFT];
					}
					MyVar.mSct[LEFT][2] = MyVar.mSct[RIGHT][2] = (MyVar.mSnrLogic[1] ^ MyVar.mSectLogic);
					if(MyVar.mSct[LEFT][3] != (MyVar.mSnrLogic[0] ^ MyVar.mSectLogic)) {
						MyVar.mWorkDelay[RIGHT] = MyVar.mSeedDelay[RIGHT];		// add variable delay
						MyVar.mWorkDelay[LEFT] = MyVar.mSeedDelay[LEFT];
					}
					MyVar.mSct[LEFT][3] = MyVar.mSct[RIGHT][3] = (MyVar.mSnrLogic[0] ^ MyVar.mSectLogic);

					if(MyVar.mSct[LEFT][4] != (MyVar.mSnrLogic[7] ^ MyVar.mSectLogic)) {
						MyVar.mWorkDelay[RIGHT] = MyVar.mSeedDelay[RIGHT];		// add variable delay
						MyVar.mWorkDelay[LEFT] = MyVar.mSeedDelay[LEFT];
					}
					MyVar.mSct[LEFT][4] = MyVar.mSct[RIGHT][4] = (MyVar.mSnrLogic[7] ^ MyVar.mSectLogic);
					if(MyVar.mSct[LEFT][5] != (MyVar.mSnrLogic[6] ^ MyVar.mSectLogic)) {
						MyVar.mWorkDelay[RIGHT] = MyVar.mSeedDelay[RIGHT];		// add variable delay
						MyVar.mWorkDelay[LEFT] = MyVar.mSeedDelay[LEFT];
					}
					MyVar.mSct[LEFT][5] = MyVar.mSct[RIGHT][5] = (MyVar.mSnrLogic[6] ^ MyVar.mSectLogic);
					if(MyVar.mSct[LEFT][6] != (MyVar.mSnrLogic[5] ^ MyVar.mSectLogic)) {
						MyVar.mWorkDelay[RIGHT] = MyVar.mSeedDelay[RIGHT];		// add variable delay
						MyVar.mWorkDelay[LEFT] = MyVar.mSeedDelay[LEFT];
					}
					MyVar.mSct[LEFT][6] = MyVar.mSct[RIGHT][6] = (MyVar.mSnrLogic[5] ^ MyVar.mSectLogic);
					if(MyVar.mSct[LEFT][7] != (MyVar.mSnrLogic[4] ^ MyVar.mSectLogic)) {
						MyVar.mWorkDelay[RIGHT] = MyVar.mSeedDelay[RIGHT];		// add variable delay
						MyVar.mWorkDelay[LEFT] = MyVar.mSeedDelay[LEFT];
					}
					MyVar.mSct[LEFT][7] = MyVar.mSct[RIGHT][7] = (MyVar.mSnrLogic[4] ^ MyVar.mSectLogic);

					if(MyVar.mSct[LEFT][8] != (MyVar.mSnrLogic[11] ^ MyVar.mSectLogic)) {
						MyVar.mWorkDelay[RIGHT] = MyVar.mSeedDelay[RIGHT];		// add variable delay
						MyVar.mWorkDelay[LEFT] = MyVar.mSeedDelay[LEFT];
					}
					MyVar.mSct[LEFT][8] = MyVar.mSct[RIGHT][8] = (MyVar.mSnrLogic[11] ^ MyVar.mSectLogic);
					if(MyVar.mSct[LEFT][9] != (MyVar.mSnrLogic[10] ^ MyVar.mSectLogic)) {
						MyVar.mWorkDelay[RIGHT] = MyVar.mSeedDelay[RIGHT];		// add variable delay
						MyVar.mWorkDelay[LEFT] = MyVar.mSeedDelay[LEFT];
					}
					MyVar.mSct[LEFT][9] = MyVar.mSct[RIGHT][9] = (MyVar.mSnrLogic[10] ^ MyVar.mSectLogic);
					if(MyVar.mSct[LEFT][10] != (MyVar.mSnrLogic[12] ^ MyVar.mSectLogic)) {
						MyVar.mWorkDelay[RIGHT] = MyVar.mSeedDelay[RIGHT];		// add variable delay
						MyVar.mWorkDelay[LEFT] = MyVar.mSeedDelay[LEFT];
					}
					MyVar.mSct[LEFT][10] = MyVar.mSct[RIGHT][10] = (MyVar.mSnrLogic[12] ^ MyVar.mSectLogic);
					if(MyVar.mSct[LEFT][11] != (MyVar.mSnrLogic[15] ^ MyVar.mSectLogic)) {
						MyVar.mWorkDelay[RIGHT] = MyVar.mSeedDelay[RIGHT];		// add variable delay
						MyVar.mWorkDelay[LEFT] = MyVar.mSeedDelay[LEFT];
					}
					MyVar.mSct[LEFT][11] = MyVar.mSct[RIGHT][11] = (MyVar.mSnrLogic[15] ^ MyVar.mSectLogic);
					break;
				// A section is 1 when its sensor's rpm is below 1000 and 0 otherwise, with the
				// same sensor-to-section mapping as SCT_ALL. A switch between 0 and 1 reloads both
				// work delays. Example: mSnrRpm[3] of 950 while mSct[LEFT][0] is 0 sets section 0
				// to 1 and reloads both delays.
				case SCT_RIGHT:
					if(MyVar.mSnrRpm[3] < 1000) {
						if(MyVar.mSct[LEFT][0] == 0) 
						{
							MyVar.mWorkDelay[RIGHT] = MyVar.mSeedDelay[RIGHT];		// add variable delay
							MyVar.mWorkDelay[LEFT] = MyVar.mSeedDelay[LEFT];
						}
						MyVar.mSct[LEFT][0] = 1;
						MyVar.mSct[RIGHT][0] = 1;
					}
					else 
					{
						if(MyVar.mSct[LEFT][0] == 1) 
						{
							MyVar.mWorkDelay[RIGHT] = MyVar.mSeedDelay[RIGHT];		// add variable delay
							MyVar.mWorkDelay[LEFT] = MyVar.mSeedDelay[LEFT];
						}
						MyVar.mSct[LEFT][0] = 0;
						MyVar.mSct[RIGHT][0] = 0;
					}
					
					if(MyVar.mSnrRpm[2] < 1000) {
						if(MyVar.mSct[LEFT][1] == 0) 
						{
							MyVar.mWorkDelay[RIGHT] = MyVar.mSeedDelay[RIGHT];		// add variable delay
							MyVar.mWorkDelay[LEFT] = MyVar.mSeedDelay[LEFT];
						}
						MyVar.mSct[LEFT][1] = 1;
						MyVar.mSct[RIGHT][1] = 1;
					}
					else 
					{
						if(MyVar.mSct[LEFT][1] == 1) 
						{
							MyVar.mWorkDelay[RIGHT] = MyVar.mSeedDelay[RIGHT];		// add variable delay
							MyVar.mWorkDelay[LEFT] = MyVar.mSeedDelay[LEFT];
						}
						MyVar.mSct[LEFT][1] = 0;
						MyVar.mSct[RIGHT][1] = 0;
					}

					if(MyVar.mSnrRpm[1] < 1000) {
						if(MyVar.mSct[LEFT][2] == 0) 
						{
							MyVar.mWorkDelay[RIGHT] = MyVar.mSeedDelay[RIGHT];		// add variable delay
							MyVar.mWorkDelay[LEFT] = MyVar.mSeedDelay[LEFT];
						}
						MyVar.mSct[LEFT][2] = 1;
						MyVar.mSct[RIGHT][2] = 1;
					}
					else 
					{
						if(MyVar.mSct[LEFT][2] == 1) 
						{
							MyVar.mWorkDelay[RIGHT] = MyVar.mSeedDelay[RIGHT];		// add variable delay
							MyVar.mWorkDelay[LEFT] = MyVar.mSeedDelay[LEFT];
						}
						MyVar.mSct[LEFT][2] = 0;
						MyVar.mSct[RIGHT][2] = 0;
					}
					if(MyVar.mSnrRpm[0] < 1000) {
						if(MyVar.mSct[LEFT][3] == 0) 
						{
							MyVar.mWorkDelay[RIGHT] = MyVar.mSeedDelay[RIGHT];		// add variable delay
							MyVar.mWorkDelay[LEFT] = MyVar.mSeedDelay[LEFT];
						}
						MyVar.mSct[LEFT][3] = 1;
						MyVar.mSct[RIGHT][3] = 1;
					}
					else 
					{
						if(MyVar.mSct[LEFT][3] == 1) 
						{
							MyVar.mWorkDelay[RIGHT] = MyVar.mSeedDelay[RIGHT];		// add variable delay
							MyVar.mWorkDelay[LEFT] = MyVar.mSeedDelay[LEFT];
						}
						MyVar.mSct[LEFT][3] = 0;
						MyVar.mSct[RIGHT][3] = 0;
					}
					if(MyVar.mSnrRpm[7] < 1000) {
						if(MyVar.mSct[LEFT][4] == 0) 
						{
							MyVar.mWorkDelay[RIGHT] = MyVar.mSeedDelay[RIGHT];		// add variable delay
							MyVar.mWorkDelay[LEFT] = MyVar.mSeedDelay[LEFT];
						}
						MyVar.mSct[LEFT][4] = 1;
						MyVar.mSct[RIGHT][4] = 1;
					}
					else 
					{
						if(MyVar.mSct[LEFT][4] == 1) 
						{
							MyVar.mWorkDelay[RIGHT] = MyVar.mSeedDelay[RIGHT];		// add variable delay
							MyVar.mWorkDelay[LEFT] = MyVar.mSeedDelay[LEFT];
						}
						MyVar.mSct[LEFT][4] = 0;
						MyVar.mSct[RIGHT][4] = 0;
					}

					if(MyVar.mSnrRpm[6] < 1000) {
						if(MyVar.mSct[LEFT][5] == 0) 
						{
							MyVar.mWorkDelay[RIGHT] = MyVar.mSeedDelay[RIGHT];		// add variable delay
							MyVar.mWorkDelay[LEFT] = MyVar.mSeedDelay[LEFT];
						}
						MyVar.mSct[LEFT][5] = 1;
						MyVar.mSct[RIGHT][5] = 1;
					}
					else 
					{
						if(MyVar.mSct[LEFT][5] == 1) 
						{
							MyVar.mWorkDelay[RIGHT] = MyVar.mSeedDelay[RIGHT];		// add variable delay
							MyVar.mWorkDelay[LEFT] = MyVar.mSeedDelay[LEFT];
						}
						MyVar.mSct[LEFT][5] = 0;
						MyVar.mSct[RIGHT][5] = 0;
					}
					if(MyVar.mSnrRpm[5] < 1000) {
						if(MyVar.mSct[LEFT][6] == 0) 
						{
							MyVar.mWorkDelay[RIGHT] = MyVar.mSeedDelay[RIGHT];		// add variable delay
							MyVar.mWorkDelay[LEFT] = MyVar.mSeedDelay[LEFT];
						}
						MyVar.mSct[LEFT][6] = 1;
						MyVar.mSct[RIGHT][6] = 1;
					}
					else 
					{
						if(MyVar.mSct[LEFT][6] == 1) 
						{
							MyVar.mWorkDelay[RIGHT] = MyVar.mSeedDelay[RIGHT];		// add variable delay
							MyVar.mWorkDelay[LEFT] = MyVar.mSeedDelay[LEFT];
						}
						MyVar.mSct[LEFT][6] = 0;
						MyVar.mSct[RIGHT][6] = 0;
					}
					if(MyVar.mSnrRpm[4] < 1000) {
						if(MyVar.mSct[LEFT][7] == 0) 
						{
							MyVar.mWorkDelay[RIGHT] = MyVar.mSeedDelay[RIGHT];		// add variable delay
							MyVar.mWorkDelay[LEFT] = MyVar.mSeedDelay[LEFT];
						}
						MyVar.mSct[LEFT][7] = 1;
						MyVar.mSct[RIGHT][7] = 1;
					}
					else 
					{
						if(MyVar.mSct[LEFT][7] == 1) 
						{
							MyVar.mWorkDelay[RIGHT] = MyVar.mSeedDelay[RIGHT];		// add variable delay
							MyVar.mWorkDelay[LEFT] = MyVar.mSeedDelay[LEFT];
						}
						MyVar.mSct[LEFT][7] = 0;
						MyVar.mSct[RIGHT][7] = 0;
					}

					if(MyVar.mSnrRpm[11] < 1000) {
						if(MyVar.mSct[LEFT][8] == 0) 
						{
							MyVar.mWorkDelay[RIGHT] = MyVar.mSeedDelay[RIGHT];		// add variable delay
							MyVar.mWorkDelay[LEFT] = MyVar.mSeedDelay[LEFT];
						}
						MyVar.mSct[LEFT][8] = 1;
						MyVar.mSct[RIGHT][8] = 1;
					}
					else 
					{
						if(MyVar.mSct[LEFT][8] == 1) 
						{
							MyVar.mWorkDelay[RIGHT] = MyVar.mSeedDelay[RIGHT];		// add variable delay
							MyVar.mWorkDelay[LEFT] = MyVar.mSeedDelay[LEFT];
						}
						MyVar.mSct[LEFT][8] = 0;
						MyVar.mSct[RIGHT][8] = 0;
					}
					if(MyVar.mSnrRpm[10] < 1000) {
						if(MyVar.mSct[LEFT][9] == 0) 
						{
							MyVar.mWorkDelay[RIGHT] = MyVar.mSeedDelay[RIGHT];		// add variable delay
							MyVar.mWorkDelay[LEFT] = MyVar.mSeedDelay[LEFT];
						}
						MyVar.mSct[LEFT][9] = 1;
						MyVar.mSct[RIGHT][9] = 1;
					}
					else 
					{
						if(MyVar.mSct[LEFT][9] == 1) 
						{
							MyVar.mWorkDelay[RIGHT] = MyVar.mSeedDelay[RIGHT];		// add variable delay
							MyVar.mWorkDelay[LEFT] = MyVar.mSeedDelay[LEFT];
						}
						MyVar.mSct[LEFT][9] = 0;
						MyVar.mSct[RIGHT][9] = 0;
					}
					if(MyVar.mSnrRpm[12] < 1000) {
						if(MyVar.mSct[LEFT][10] == 0) 
						{
							MyVar.mWorkDelay[RIGHT] = MyVar.mSeedDelay[RIGHT];		// add variable delay
							MyVar.mWorkDelay[LEFT] = MyVar.mSeedDelay[LEFT];
						}
						MyVar.mSct[LEFT][10] = 1;
						MyVar.mSct[RIGHT][10] = 1;
					}
					else 
					{
						if(MyVar.mSct[LEFT][10] == 1) 
						{
							MyVar.mWorkDelay[RIGHT] = MyVar.mSeedDelay[RIGHT];		// add variable delay
							MyVar.mWorkDelay[LEFT] = MyVar.mSeedDelay[LEFT];
						}
						MyVar.mSct[LEFT][10] = 0;
						MyVar.mSct[RIGHT][10] = 0;
					}
					if(MyVar.mSnrRpm[15] < 1000) {
						if(MyVar.mSct[LEFT][11] == 0) 
						{
							MyVar.mWorkDelay[RIGHT] = MyVar.mSeedDelay[RIGHT];		// add variable delay
							MyVar.mWorkDelay[LEFT] = MyVar.mSeedDelay[LEFT];
						}
						MyVar.mSct[LEFT][11] = 1;
						MyVar.mSct[RIGHT][11] = 1;
					}
					else 
					{
						if(MyVar.mSct[LEFT][11] == 1) 
						{
							MyVar.mWorkDelay[RIGHT] = MyVar.mSeedDelay[RIGHT];		// add variable delay
							MyVar.mWorkDelay[LEFT] = MyVar.mSeedDelay[LEFT];
						}
						MyVar.mSct[LEFT][11] = 0;
						MyVar.mSct[RIGHT][11] = 0;
					}
					break;
				}

				// Copy Left
				if(MyVar.mLpType[LEFT]==1) {		// dual-path lp's
					MyVar.mSnrCnt[LEFT] = (rxbuf[i++] & 0xFF)/2; 
				}
				else {
					MyVar.mSnrCnt[LEFT] = (rxbuf[i++] & 0xFF); 
				}
				// The count is clamped to the shortest per-sensor array and to the number of whole
				// records left in rxbuf from i, so the loop cannot index past either. Example: a
				// count byte of 20 with mLpType 1 gives 10. With 500 bytes left, 500 / 58 = 8, so
				// 8 records are parsed if the arrays hold at least 8.
				MyVar.mSnrCnt[LEFT] = Math.min(MyVar.mSnrCnt[LEFT],
						Math.min(snrCapacity(LEFT), (rxbuf.length - i) / ((MyVar.mLpType[LEFT]==1) ? 58 : 29)));

				// A 29-byte record is laid out as: sw, hw, type, a 4-byte seed count, a 4-byte
				// rate in thousandths, vin, temp, vreg, a 4-byte time, two 2-byte values, three
				// level bytes and a 4-byte serial. Example: a raw rate of 12500 is stored as 12.5.
				for (packcnt = 0; packcnt < MyVar.mSnrCnt[LEFT]; packcnt++) {
					MyVar.mSnrSw[LEFT][packcnt] = rxbuf[i++] & 0xFF;
					MyVar.mSnrHw[LEFT][packcnt] = rxbuf[i++] & 0xFF;
					MyVar.mType[LEFT][packcnt] = rxbuf[i++] & 0xFF;

					// Update seed totals
					MyVar.mSeedCnt[LEFT][packcnt] = rxbuf[i++] & 0xFF;
					MyVar.mSeedCnt[LEFT][packcnt] |= ((rxbuf[i++] << 8) & 0xFF00);
					MyVar.mSeedCnt[LEFT][packcnt] |= ((rxbuf[i++] << 16) & 0xFF0000);
					MyVar.mSeedCnt[LEFT][packcnt] |= ((rxbuf[i++] << 24) & 0xFF000000);

					// Update seed rates
					MyVar.mSeedRate[LEFT][packcnt] = ((float)(rxbuf[i++] & 0xFF | (rxbuf[i++] << 8) & 0xFF00
							| ((rxbuf[i++] << 16) & 0xFF0000) | ((rxbuf[i++] << 24) & 0xFF000000)))/1000.0f;									

					MyVar.mSnrVin[LEFT][packcnt] = rxbuf[i++] & 0xFF;
					MyVar.mSnrTemp[LEFT][packcnt] = rxbuf[i++] & 0xFF;
					MyVar.mSnrVreg[LEFT][packcnt] = rxbuf[i++] & 0xFF;

					// Update seed time 
					MyVar.mSnrTime[LEFT][packcnt] = (rxbuf[i++] & 0xFF | (rxbuf[i++] << 8) & 0xFF00 |
							((rxbuf[i++] << 16) & 0xFF0000) | ((rxbuf[i++] << 24) & 0xFF000000));

					MyVar.mSnrAtd1[LEFT][packcnt] = (rxbuf[i++] & 0xFF | (rxbuf[i++] << 8) & 0xFF00);
					MyVar.mSnrAtd2[LEFT][packcnt] = (rxbuf[i++] & 0xFF | (rxbuf[i++] << 8) & 0xFF00);
					MyVar.mEye1Level[LEFT][packcnt] = rxbuf[i++] & 0xFF;
					MyVar.mEye2Level[LEFT][packcnt] = rxbuf[i++] & 0xFF;
					MyVar.mLedLevel[LEFT][packcnt] = rxbuf[i++] & 0xFF;

					// Update serial
					MyVar.mSnrSerial[LEFT][packcnt] = rxbuf[i++] & 0xFF;
					MyVar.mSnrSerial[LEFT][packcnt] |= ((rxbuf[i++] << 8) & 0xFF00);
					MyVar.mSnrSerial[LEFT][packcnt] |= ((rxbuf[i++] << 16) & 0xFF0000);
					MyVar.mSnrSerial[LEFT][packcnt] |= ((rxbuf[i++] << 24) & 0xFF000000);

					// Determine whether to check fwd or rev snr data
					if(MyVar.mLpType[LEFT]==1) {
						// For mLpType 1, the second half of the record adds its seed count and
						// rate to the first half's values. It also skips 3 bytes before them and
						// 18 bytes after them, so the record takes 58 bytes in all.
						i+=3;					// Skip fwd sub-loc

						MyVar.mSeedCnt[LEFT][packcnt] += (rxbuf[i++] & 0xFF | (rxbuf[i++] << 8) & 0xFF00
								| ((rxbuf[i++] << 16) & 0xFF0000) | ((rxbuf[i++] << 24) & 0xFF000000));

						MyVar.mSeedRate[LEFT][packcnt] += ((float)(rxbuf[i++] & 0xFF | (rxbuf[i++] << 8) & 0xFF00
								| ((rxbuf[i++] << 16) & 0xFF0000) | ((rxbuf[i++] << 24) & 0xFF000000)))/1000.0f;									

						i+=18;
					}
				}

				// Copy Right
				if(MyVar.mLpType[RIGHT]==1) {
					MyVar.mSnrCnt[RIGHT] = (rxbuf[i++] & 0xFF)/2; 
				}
				else {
					MyVar.mSnrCnt[RIGHT] = (rxbuf[i++] & 0xFF); 
				}
				MyVar.mSnrCnt[RIGHT] = Math.min(MyVar.mSnrCnt[RIGHT],
						Math.min(snrCapacity(RIGHT), (rxbuf.length - i) / ((MyVar.mLpType[RIGHT]==1) ? 58 : 29)));

				for (packcnt = 0; packcnt < MyVar.mSnrCnt[RIGHT]; packcnt++) {
					MyVar.mSnrSw[RIGHT][packcnt] = rxbuf[i++] & 0xFF;
					MyVar.mSnrHw[RIGHT][packcnt] = rxbuf[i++] & 0xFF;
					MyVar.mType[RIGHT][packcnt] = rxbuf[i++] & 0xFF;

					// Update seed totals
					MyVar.mSeedCnt[RIGHT][packcnt] = rxbuf[i++] & 0xFF;
					MyVar.mSeedCnt[RIGHT][packcnt] |= ((rxbuf[i++] << 8) & 0xFF00);
					MyVar.mSeedCnt[RIGHT][packcnt] |= ((rxbuf[i++] << 16) & 0xFF0000);
					MyVar.mSeedCnt[RIGHT][packcnt] |= ((rxbuf[i++] << 24) & 0xFF000000);

					// Update seed rates
					MyVar.mSeedRate[RIGHT][packcnt] = ((float)(rxbuf[i++] & 0xFF | (rxbuf[i++] << 8) & 0xFF00
							| ((rxbuf[i++] << 16) & 0xFF0000) | ((rxbuf[i++] << 24) & 0xFF000000)))/1000.0f;	

					MyVar.mSnrVin[RIGHT][packcnt] = rxbuf[i++] & 0xFF;
					MyVar.mSnrTemp[RIGHT][packcnt] = rxbuf[i++] & 0xFF;
					MyVar.mSnrVreg[RIGHT][packcnt] = rxbuf[i++] & 0xFF;

					// Update seed time 
					MyVar.mSnrTime[RIGHT][packcnt] = (rxbuf[i++] & 0xFF | (rxbuf[i++] << 8) & 0xFF00 |
							((rxbuf[i++] << 16) & 0xFF0000) | ((rxbuf[i++] << 24) & 0xFF000000));

					MyVar.mSnrAtd1[RIGHT][packcnt] = (rxbuf[i++] & 0xFF | (rxbuf[i++] << 8) & 0xFF00);
					MyVar.mSnrAtd2[RIGHT][packcnt] = (rxbuf[i++] & 0xFF | (rxbuf[i++] << 8) & 0xFF00);
					MyVar.mEye1Level[RIGHT][packcnt] = rxbuf[i++] & 0xFF;
					MyVar.mEye2Level[RIGHT][packcnt] = rxbuf[i++] & 0xFF;
					MyVar.mLedLevel[RIGHT][packcnt] = rxbuf[i++] & 0xFF;

					// Update serial
					MyVar.mSnrSerial[RIGHT][packcnt] = rxbuf[i++] & 0xFF;
					MyVar.mSnrSerial[RIGHT][packcnt] |= ((rxbuf[i++] << 8) & 0xFF00);
					MyVar.mSnrSerial[RIGHT][packcnt] |= ((rxbuf[i++] << 16) & 0xFF0000);
					MyVar.mSnrSerial[RIGHT][packcnt] |= ((rxbuf[i++] << 24) & 0xFF000000);

					// Determine whether to check fwd or rev snr data
					if(MyVar.mLpType[RIGHT]==1) {
						i+=3;					// Skip fwd sub-loc

						MyVar.mSeedCnt[RIGHT][packcnt] += (rxbuf[i++] & 0xFF | (rxbuf[i++] << 8) & 0xFF00
								| ((rxbuf[i++] << 16) & 0xFF0000) | ((rxbuf[i++] << 24) & 0xFF000000));

						MyVar.mSeedRate[RIGHT][packcnt] += ((float)(rxbuf[i++] & 0xFF | (rxbuf[i++] << 8) & 0xFF00
								| ((rxbuf[i++] << 16) & 0xFF0000) | ((rxbuf[i++] << 24) & 0xFF000000)))/1000.0f;									

						i+=18;
					}		
				}

			}

			// Other interface
			else {

				// Only proceed is permission is granted
				if (MyVar.mFileService.mPermission) {
					// Signal IAP Thread
					MyVar.mFileService.mIAPflag = 1;
				}
			}
			break;
		}
		}
	}

	/**
	 * Returns the shortest length among this side's per-sensor arrays in MyVar. That is the most
	 * records the copy loops can store without going out of bounds. Example: arrays of length 16
	 * and 12 give 12.
	 */
	private int snrCapacity(int side) {
		int cap = MyVar.mSnrSw[side].length;
		cap = Math.min(cap, MyVar.mSnrHw[side].length);
		cap = Math.min(cap, MyVar.mType[side].length);
		cap = Math.min(cap, MyVar.mSeedCnt[side].length);
		cap = Math.min(cap, MyVar.mSeedRate[side].length);
		cap = Math.min(cap, MyVar.mSnrVin[side].length);
		cap = Math.min(cap, MyVar.mSnrTemp[side].length);
		cap = Math.min(cap, MyVar.mSnrVreg[side].length);
		cap = Math.min(cap, MyVar.mSnrTime[side].length);
		cap = Math.min(cap, MyVar.mSnrAtd1[side].length);
		cap = Math.min(cap, MyVar.mSnrAtd2[side].length);
		cap = Math.min(cap, MyVar.mEye1Level[side].length);
		cap = Math.min(cap, MyVar.mEye2Level[side].length);
		cap = Math.min(cap, MyVar.mLedLevel[side].length);
		cap = Math.min(cap, MyVar.mSnrSerial[side].length);
		return cap;
	}

	/**
	 * Maps EcuComm to a status code, 0 when it is true and 4 when it is false, as the inline
	 * comments mark.
	 */
	public int UpdateUsbConnectionImage() {
		 
		if(EcuComm) {
			return 0;		// True
		}
		
		return 4;			// False
	}
}
