/*
 * Holds the program's shared state as one Android Application object: fixed limits and protocol
 * byte codes as static constants, plus mutable public instance fields. There are no methods, so
 * other code reads and writes the fields directly and each array is allocated once, when the
 * object is built. Per-loop data is indexed first by loop (0 to MAX_LOOP-1). Per-sensor data is
 * then indexed by sensor (0 to MAX_SENSOR-1), and per-tower data by tower (0 to MAX_TOWER-1).
 * Service, adapter and activity references start null and stay so until assigned from outside.
 */
package lanvobex.wl410_legend_wifi.helper;

import lanvobex.wl410_legend_wifi.activity.MainActivity;
import lanvobex.wl410_legend_wifi.service.AudioService;
import lanvobex.wl410_legend_wifi.service.FileService;
import lanvobex.wl410_legend_wifi.service.GpsService;
import lanvobex.wl410_legend_wifi.service.UsbAccessoryService;
import lanvobex.wl410_legend_wifi.service.WifiService;

import android.app.Application;
import android.widget.ArrayAdapter;

/**
 * There is no constructor, so arrays exist as soon as the instance does. Numeric fields and
 * elements start at zero, booleans at false, and object references at null.
 */
public class GlobalVariables extends Application {

	/***** All Constants Below ******/
	
	public static final String AdminIAPPassword = "ADMIN_PASSWORD_PLACEHOLDER";
	
	// Sent Over USB Accessory
	public static final int PHYSICAL_LOOP = 2;
	/**
	 * MAX_LOOP and PHYSICAL_LOOP are both 2, so the [MAX_LOOP][PHYSICAL_LOOP] counter tables below
	 * are 2 by 2.
	 */
	public static final int MAX_LOOP = 2;
	public static final int MAX_TOWER = 12;
	public static final int MAX_PROD = 10;
	/**
	 * Derived from the tower count: 12 towers times 12 gives 144 sensor slots per loop, so each
	 * [MAX_LOOP][MAX_SENSOR] table holds 2 x 144 = 288 entries.
	 */
	public static final int MAX_SENSOR = (MAX_TOWER*12);
	
	/**
	 * These byte codes run without gaps from 0 to 16. Each state from SNR_GOOD to SNR_LOW is
	 * followed by a _COMM variant exactly one higher, so GOOD is 1 and GOOD_COMM is 2.
	 */
	static public final byte SNR_NODATA = 0;
	static public final byte SNR_GOOD = 1;
	static public final byte SNR_GOOD_COMM = 2;
	static public final byte SNR_SCT_GOOD = 3;
    static public final byte SNR_SCT_GOOD_COMM = 4;
    static public final byte SNR_CLEAN = 5;
    static public final byte SNR_CLEAN_COMM = 6;
    static public final byte SNR_BLOCK = 7;
    static public final byte SNR_BLOCK_COMM = 8;
    static public final byte SNR_SCT_FAIL = 9;
    static public final byte SNR_SCT_FAIL_COMM = 10;
    static public final byte SNR_HIGH = 11;
    static public final byte SNR_HIGH_COMM = 12;
    static public final byte SNR_LOW = 13;
    static public final byte SNR_LOW_COMM = 14;
    static public final byte SNR_COMM = 15;
    static public final byte SNR_IGNORE = 16;
	
	// Data Parse
	public static final int ECU_VERSION = 10;          //ECU firmware version
	/**
	 * These four message-type bytes are distinct, so a single byte can tell the types apart.
	 */
	public static final byte SYS_DATA = 0x20;
	public final static byte REQ_DATA = 0x30;
	public final static byte IAP_DATA = 0x50;
	public final static byte USB_DATA = 0x58;      //Front Pro data

    //autodetect limit range
    public static final int ATD_HIGH = 7500;
	
	/***** All Variables Below *****/
	
	// Activity Display Size
	public int Display_width, Display_height;
	public int ActionBar_height;	
	
	// System Setting
	public boolean mSMART;
	public boolean mLogGPSEn;
	public boolean mWsOn;
	public boolean mSysunit;
	public boolean mPolarity;
	public int mSpdInstalled;
	public float mSpdCal;
	public int mTDEnable;
	public int mTurnOffDelay;
    public int mSectLogic;
    public int mSectType;

	// Counter
	public int wiztotsnrcnt;
	public int mWifiTx, mWifiRx, mWifiTXMark;
	
	// Speed Sense
	public float mWheelSpeed;			// based on pulse sensor
	public float mGndSpeed;				// based on doppler or rda
	public boolean mExtWorkEn;			// Doppler Sense Speed Enable Flag
	public boolean mExtWorkSrc;			// Based On Doppler or RDA
	public boolean mGpsEnable;			// GPS Enable Flag
	public float mSatSpeed;
	public String mFixSat;
	public String mLocked3DSat;
	public String mViewedSat;
	public String mHeading;
	public String mLocation;
	public int mRunVariance;
	public float mSnrSpeed;
	public boolean mMyAppVisible;
	public float mMySpeed;
	public int mTestSpeed;			// used in test mode
	public float mMyHaPerSec;
	public String mSeederTestSpeed;			// used in test mode	
	
	// ECU data @ Display Data Card
	public int mEcuInVolt;
	public int mEcuRegVolt;
	public int mEcuTemp;
	public int mErrHist;
	public int mErrBuff;
    /**
     * Indexed [loop][sensor], so mVarSeedRate[1][143] is the last slot of the second loop.
     */
    public float[][] mVarSeedRate = new float[MAX_LOOP][MAX_SENSOR];
    public float[] mLoopSeedPerSec = new float[MAX_LOOP];
    public float[] mVarLoopSeedPerSec = new float[MAX_LOOP];

	// Seed Array
    public int[] mSnrRpm = new int[16];
    public int[] mSnrLogic = new int[16];
    /**
     * The second index runs to 16, not to MAX_TOWER or MAX_SENSOR.
     */
    public int[][] mSct = new int[MAX_LOOP][16];
    /**
     * The three pressure arrays each have 4 entries and share the same index.
     */
    public boolean[] mPsiEnable = new boolean[4];// pressure sensor enable values
    public boolean[] mPsiLogic= new boolean[4];
    public boolean[] mPsi= new boolean[4];
    public int[] mBadRun= new int[MAX_LOOP];
    public float[] mTDSenRate= new float[4];
    public int[] mLoopSleep= new int[MAX_LOOP];
    public int[][] snrrun = new int[MAX_LOOP][MAX_SENSOR];
    public int[][] snrsct = new int[MAX_LOOP][MAX_SENSOR];
    /**
     * Every [loop][sensor] slot holds a pair, reached with a third index of 0 or 1.
     */
    public int[][][] sctrow = new int[MAX_LOOP][MAX_SENSOR][2];
    /**
     * Indexed [loop][tower], 2 x 12 entries.
     */
    public int[][] sctsize = new int[MAX_LOOP][MAX_TOWER];
	public int blk,hi,lo; // LED eye open counts for upload
	
	
	// Loop Data
	public SaveDataHelper SaveVar ; 
	public float[] mLpCalRate = new float[MAX_LOOP];
	public float[] mLpMaxRate = new float[MAX_LOOP];
	public float[] mLpMinRate = new float[MAX_LOOP];	
	public float[] mNormMaxRate = new float[MAX_LOOP];
	public float[] mNormMinRate = new float[MAX_LOOP];
	public float[][] mSnrDif = new float[MAX_LOOP][MAX_SENSOR];
	public float[][] mSctDif = new float[MAX_LOOP][MAX_TOWER];
	public int[][] mErrTimer = new int[MAX_LOOP][MAX_TOWER];
	public float[][] mNormRatio = new float[MAX_LOOP][MAX_SENSOR];	
	public int[] mLpType = new int[MAX_LOOP];
	/**
	 * Fixed lookup table of 101 ascending values, indexed 0 to 100. Up to index 30 each value
	 * equals its index; after that the steps widen, so index 31 gives 32, index 40 gives 53, and
	 * index 100 gives 2500.
	 */
	public float mSensTbl[] = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 
			11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
			 21, 22, 23, 24, 25, 26, 27, 28, 29, 30,
			 32, 34, 36, 38, 40, 42, 44, 47, 50,
			 53, 56, 59, 63, 67, 71, 75, 80, 85,
			 90, 96, 102, 109, 116, 123, 131, 139, 148,
			 158, 168, 179, 191, 204, 218, 232, 247, 263,
			 281, 300, 320, 341, 364, 389, 415, 443, 473,
			 505, 539, 576, 615, 657, 702, 750, 801, 856, 
			 914, 976, 1043, 1114, 1190, 1271, 1358, 1451, 
			 1550, 1656, 1769, 1890, 2019, 2157, 2305, 2500 };
	
	// Loop Wiz567 Sensor Check
	public int[][] mTowerSnrCnt = new int[MAX_LOOP][MAX_TOWER];	
	public int[] mRowCnt = new int[MAX_LOOP];
	public int[] mSensorCnt = new int[MAX_LOOP];
	public int[] mSeedDelay = new int[MAX_LOOP];
	public int[] mWorkDelay = new int[MAX_LOOP];
  	public int[][] mSnrState = new int[MAX_LOOP][MAX_SENSOR];
	public int[][] mSnrDelay = new int[MAX_LOOP][MAX_SENSOR];
	public int[][] mSnrSw = new int[MAX_LOOP][MAX_SENSOR];
	public int[][] mSnrHw = new int[MAX_LOOP][MAX_SENSOR];
	public int[][] mType = new int[MAX_LOOP][MAX_SENSOR];
	public int[][] mSeedCnt = new int[MAX_LOOP][MAX_SENSOR];
	public float[][] mSeedRate = new float[MAX_LOOP][MAX_SENSOR];
	public int[][] mSnrSerial = new int[MAX_LOOP][MAX_SENSOR];
	public int[][] mSnrVin = new int[MAX_LOOP][MAX_SENSOR];
	public int[][] mSnrTemp = new int[MAX_LOOP][MAX_SENSOR];
	public int[][] mSnrVreg = new int[MAX_LOOP][MAX_SENSOR];
	public int[][] mSnrTime = new int[MAX_LOOP][MAX_SENSOR];
	public int[][] mSnrAtd1 = new int[MAX_LOOP][MAX_SENSOR];
	public int[][] mSnrAtd2 = new int[MAX_LOOP][MAX_SENSOR];
	public int[][] mEye1Level = new int[MAX_LOOP][MAX_SENSOR];
	public int[][] mEye2Level = new int[MAX_LOOP][MAX_SENSOR];
	public int[][] mLedLevel = new int[MAX_LOOP][MAX_SENSOR];
	/**
	 * Boxed Boolean, so every element starts as null rather than false. Unboxing an element before
	 * it has been assigned throws NullPointerException.
	 */
	public Boolean[][] mSnrIgnore = new Boolean[MAX_LOOP][MAX_SENSOR]; 
	public String[] mName = new String[MAX_LOOP];
	public int[] mSensRX = new int[MAX_LOOP];
	public int[] mSens = new int[MAX_LOOP];
	public int[] mRateHi = new int[MAX_LOOP];
	public int[] mRateLo = new int[MAX_LOOP];
	public int[] mSnrCnt = new int[MAX_LOOP];	
	public int[] mLpVersion = new int[MAX_LOOP];
	public int[] mLpFwdLast = new int[MAX_LOOP];
	public int[] mLpRevLast = new int[MAX_LOOP];
	public int[] mLpSnrCnt = new int[MAX_LOOP];
	public int[] mLpDataCnt = new int[MAX_LOOP];
	public int[] mLpOverld = new int[MAX_LOOP];
	public int[] mLpAmp = new int[MAX_LOOP];
	public int[] mLpInpCnt = new int[MAX_LOOP];
	public int[] mLpInpCntRX = new int[MAX_LOOP];
	public float[] mRateWiz = new float[MAX_LOOP];
	/**
	 * The first index is the loop, the second the physical loop. Each table is 2 x 2 because both
	 * constants are 2.
	 */
	public int[][] mFwdTx = new int[MAX_LOOP][PHYSICAL_LOOP];
	public int[][] mRevTx = new int[MAX_LOOP][PHYSICAL_LOOP];
	public int[][] mFwdRx = new int[MAX_LOOP][PHYSICAL_LOOP];
	public int[][] mRevRx = new int[MAX_LOOP][PHYSICAL_LOOP];
	public int[][] mCrcErr = new int[MAX_LOOP][PHYSICAL_LOOP];
	
	
	// WiFi
	public WifiService mWifiService = null;
	public String mSSIDSerial;	
	/**
	 * Null until an adapter is assigned, like every adapter field in this class.
	 */
	public ArrayAdapter<String> mWirelessArrayAdapter;

	// GPS
	public GpsService mGpsService = null;

    // USB
	public UsbAccessoryService mUsbAccessoryService = null;

    // File
	public FileService mFileService = null;

    // Audio
	public AudioService mAudioService = null;
	/**
	 * Null until assigned, so callers must check it before use.
	 */
	public AlarmHelper AlarmSnr = null;

	// Array Adapter
	public ArrayAdapter<String> mSeedCountArrayAdapter;
	/**
	 * Starts false, since no initializer sets it.
	 */
	public boolean mSeedCountArrayEnable;
	public ArrayAdapter<String> mLoopErrorArrayAdapter;
    public ArrayAdapter<String> mEyeStrArrayAdapter;
	
	// Main Activity
	public String[] mProdName = new String[MAX_PROD];
	/**
	 * These product arrays run in parallel: the same index from 0 to MAX_PROD-1 (9) picks one
	 * product's name, sensitivity, limits, rate and wizard value.
	 */
	public int[] mProdSens = new int[MAX_PROD];
	public int[] mProdHigh = new int[MAX_PROD];
	public int[] mProdLow = new int[MAX_PROD];
	public float[] mProdRate = new float[MAX_PROD];	
	public float[] mProdWiz = new float[MAX_PROD];
	public String mBestSSID;
	/**
	 * Null until an activity stores itself here.
	 */
	public MainActivity mMainAct = null;
	
	// Drawing
    public SnrFifoBufferHelper[] SnrHistoryLoop = new SnrFifoBufferHelper[MAX_LOOP];

    /**
     * Starts false, since no initializer sets it.
     */
    public boolean mSingleShoot;
	
}
