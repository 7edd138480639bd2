/*
 * Keeps the device joined to a Wi-Fi access point whose SSID starts with "LEGEND_AP_" and polls a
 * controller over short-lived TCP connections on that network. A handler timer set up by the
 * constructor starts NetworkTask once. After that, every 5 s it averages the signal of the current
 * SSID and picks the strongest matching access point. NetworkTask's endless background loop either
 * joins current_ssid or, once the supplicant reports a completed association, opens one socket per
 * exchange to send a poll or an IAP transfer message and read the reply. Poll replies go to
 * UpdateVarViaTcp, which decodes them into the shared GlobalVariables object and may answer on the
 * same socket through Update_TCP_Data. mTcp_state, mTcp_alive, current_ssid and the file service's
 * IAP fields are shared by the main thread and the background thread, and connection events reach
 * a CSV file and a list adapter through UpdateNetworkConnection.
 */
package lanvobex.wl410_legend_wifi.service;

import lanvobex.wl410_legend_wifi.helper.GlobalVariables;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Each instance owns one NetworkTask and one timer runnable, and reaches the rest of the app only
 * through the GlobalVariables application object. That includes MyVar.mWifiService, which the
 * parser and switchconnect use instead of this. The warning suppression covers the pre-Q
 * WifiConfiguration path and AsyncTask.
 */
@SuppressWarnings("deprecation")
public class WifiService {
    /*
     **********************************************************************
     * All public and private data structures, attributes and methods  *
     **********************************************************************
     */

    public int current_iap_idx, rssi_percentage;

    /**
     * mNetwork_added becomes true once connectAndroidQ has issued its request; while it is true
     * further calls return at once, and only switchconnect clears it.
     */
    public boolean wificonnectivity, mNetwork_added;

    /**
     * Holds TCP_PORT_OK after a poll reply of the expected length and TCP_PORT_FAIL while the loop
     * is trying to join the network; it is reset to FAIL only in that joining branch, not inside
     * the TCP phase.
     */
    public int mTcp_alive;

    /**
     * SSID the device should be on. The constructor builds it from the serial in GlobalVariables
     * and switchconnect replaces it. The timer, the saved-network scan and the suggestion builder
     * all match against it by substring or use it as the passphrase.
     */
    public String current_ssid;

    /**
     * Values for mTcp_alive, which UpdateTCPConnectionImage turns into an image index.
     */
    public static final int TCP_PORT_FAIL = 0;
    public static final int TCP_PORT_OK = 1;
    /**
     * States for mTcp_state: OFF until the timer starts NetworkTask, OPEN while the background
     * loop runs TCP exchanges. Setting CLOSED from any thread ends the exchange loop after its
     * current pass.
     */
    private static final int TCP_PORT_OFF = 0;
    private static final int TCP_PORT_CLOSED = 1;
    private static final int TCP_PORT_OPEN = 2;
    private static final String TAG = "Wifi_Service";
    /**
     * Event codes; the UDP values reuse the numbers 0 to 3 of the WIFI_CX codes below, so
     * UpdateNetworkConnection, which switches on the number, treats equal numbers alike.
     */
    public static final int WIFI_UDP_CX   = 0;  //WiFi Connected
    public static final int WIFI_UDP_DC   = 1;  //WiFi disconnected
    public static final int WIFI_UDP_RX   = 2;  //UDP msg rx (WiFi connected)
    public static final int WIFI_UDP_TX   = 3;  //UDP msg tx (WiFi connected)
    public static final int WIFI_TCP_RX   = 5;  //TCP msg rx (WiFi connected)
    public static final int WIFI_TCP_TX   = 6;  //TCP msg tx (WiFi connected)
    /**
     * Controller address, read once at class load from the system property ecu.host with a fixed
     * fallback, and the port that every exchange connects to.
     */
    public static final String TCP_HOST = System.getProperty("ecu.host", "1.1.1.1");
    public static final int TCP_PORT = 61123;
    /**
     * Codes passed to UpdateNetworkConnection; each one selects a screen log line and a CSV row,
     * and no code 4 is defined.
     */
    public static final int WIFI_CX_NONE = 0;
    public static final int WIFI_CX_NEW = 1;
    public static final int WIFI_CX_CHANGE = 2;
    public static final int WIFI_CX_AVAILABLE = 3;
    public static final int WIFI_CX_CLOSED = 5;
    public static final int WIFI_CX_RX_ERROR = 6;
    public static final int WIFI_CX_TX_ERROR = 7;
    public static final int WIFI_CX_PORT_ERROR = 8;


    /**
     * Running sum and count of signal levels for the current SSID; they persist across timer ticks
     * until four samples have been collected.
     */
    private int scanidx,scanresult;

    private Context mMainAct;
    /**
     * Written by the timer, switchconnect and the background loop, and read by the loop to decide
     * when the TCP phase ends.
     */
    private int mTcp_state;
    private List<ScanResult> results;

    WifiManager wifi = null;
    protected GlobalVariables MyVar;
    NetworkTask networktask;
    ConnectivityManager connManager = null;
    /**
     * Callback of the Android Q+ network request; connectAndroidQ replaces it each time it issues
     * a request and switchconnect unregisters it.
     */
    ConnectivityManager.NetworkCallback WifiConnectCallback = null;

    /*
     **********************************************************************
     * WifiReceiver - logs when a suggested network has been connected
     **********************************************************************
     */
    public class WifiReceiver extends BroadcastReceiver{
        /**
         * The system sends this broadcast only for suggestions built with
         * setIsAppInteractionRequired(true), as the background loop builds them; the receiver just
         * logs it.
         */
        public void onReceive(Context context, Intent intent) {
            if(WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION.equals(intent.getAction())){
                Log.i(TAG,"Wifi Suggestion Connected");
            }
        }
    }

    /*  Wifi Connect Timer */
    private final Handler WiFiTimerHandler = new Handler();
    /**
     * Runs on the constructing thread's looper, first 1 s after construction and then every 5 s.
     * Besides starting NetworkTask once, it averages the signal of access points matching
     * current_ssid into rssi_percentage and records the strongest LEGEND_AP_ access point in
     * MyVar.mBestSSID.
     */
    private Runnable update = new Runnable() {
        public void run() {
            // An AsyncTask can be executed only once, so the task starts only while the state is
            // still OFF; nothing in this class sets OFF again after the constructor.
            if (mTcp_state==TCP_PORT_OFF) {
                mTcp_state=TCP_PORT_CLOSED;
                // From Honeycomb on, plain execute() runs tasks one at a time on a shared serial
                // executor, so the thread pool keeps this never-ending loop from blocking other
                // AsyncTasks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    networktask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    networktask.execute();
            }

            if(current_ssid!=null){
                // getScanResults returns the last completed scan; no new scan is requested here,
                // so the readings change only when the system scans.
                results=wifi.getScanResults();
                ScanResult bestSignal=null;
                for (int i=0; i<results.size(); i++){
                    if(results.get(i).SSID.contains(current_ssid)){
                        // calculateSignalLevel with 100 levels maps the dBm value to 0 to 99.
                        // Samples accumulate across ticks, and on the fourth match the average is
                        // published and both sums reset. Example: 80, 70, 60 and 90 give 300 / 4 =
                        // 75. Several matching entries in one scan each count as a sample.
                        scanresult+=  wifi.calculateSignalLevel(results.get(i).level,100);
                        if(++scanidx>3 ){
                            rssi_percentage=scanresult/scanidx;
                            scanresult=0;
                            scanidx=0;
                        }
                    }
                    // The current SSID also carries this prefix, so it competes too;
                    // compareSignalLevel below zero means the stored best is weaker than this
                    // result.
                    if(results.get(i).SSID.contains("LEGEND_AP_")){
                        if(bestSignal==null||wifi.compareSignalLevel(bestSignal.level,results.get(i).level)<0)
                            bestSignal=results.get(i);
                    }
                }
                // Cleared to null when no LEGEND_AP_ network is in the scan list; when
                // current_ssid is null the previous value is left as it was.
                if(bestSignal!=null)
                    MyVar.mBestSSID=bestSignal.SSID;
                else
                    MyVar.mBestSSID=null;
            }
            else
                rssi_percentage=0;

            // Rescheduling itself keeps the 5 s cycle going; once started, the background loop
            // does not depend on it.
            WiFiTimerHandler.postDelayed(this, 5000);
        }
    };


    /**
     * Leaves every field at its default: no services, no receiver, no timer chain and no
     * NetworkTask.
     */
    public WifiService() {}

    /*
     **********************************************************************
     * WifiService - Create new WifiService object.
     **********************************************************************
     */
    public WifiService(Context context) {
        Log.i(TAG, "Service Started");

        // context must belong to an application whose Application class is GlobalVariables, or the
        // cast below throws ClassCastException. Nothing starts here directly: the timer posted at
        // the end starts the background work one second after this returns.
        mMainAct = context;
        MyVar = (GlobalVariables) context.getApplicationContext();
        // The initial target is the prefix plus the stored serial; the same string later serves as
        // the passphrase when joining.
        current_ssid ="LEGEND_AP_"+MyVar.mSSIDSerial;

        //get WiFi Connectivity Manager Service for connecting
        wifi = (WifiManager) mMainAct.getSystemService(Context.WIFI_SERVICE);
        wificonnectivity=false;

        connManager = (ConnectivityManager) mMainAct.getSystemService(Context.CONNECTIVITY_SERVICE);

        // OFF lets the first timer tick start NetworkTask.
        mTcp_state=TCP_PORT_OFF;

        mNetwork_added=false;

        IntentFilter intentFilter = new IntentFilter(WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION);
        WifiReceiver wifiReceiver = new WifiReceiver();
        // The receiver stays registered with context; nothing in this class unregisters it.
        context.registerReceiver(wifiReceiver, intentFilter);

        networktask = new NetworkTask();

        // Clearing pending runs first keeps the handler to a single chain of update.
        WiFiTimerHandler.removeCallbacks(update);
        WiFiTimerHandler.postDelayed(update, 1000);

    }

    /**
     * On Android Q and later, requests a Wi-Fi network by name, using ssid as the WPA2 passphrase,
     * and binds the whole process to it once it is available, so the TCP socket goes over it.
     * Removing the internet capability lets a network without internet access satisfy the request.
     * The background loop calls this on every join attempt, and the mNetwork_added guard makes all
     * but the first call return until switchconnect clears it.
     */
    public void connectAndroidQ(String ssid) {
        if(mNetwork_added) return;

        WifiNetworkSpecifier wifiNetworkSpecifier
                = new WifiNetworkSpecifier.Builder()
                .setSsid(ssid)
                .setWpa2Passphrase(ssid)
                .build();

        NetworkRequest request =
                new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .setNetworkSpecifier(wifiNetworkSpecifier)
                        .build();
        // onUnavailable and onLost unbind the process so its sockets use the default network
        // again, and unregister the callback; mNetwork_added stays true, so a new request is made
        // only after switchconnect.
        WifiConnectCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Log.i(TAG, "AndroidQ+ connected to wifi ");
                connManager.bindProcessToNetwork(network);
            }
            @Override
            public void onUnavailable() {
                connManager.bindProcessToNetwork(null);
                connManager.unregisterNetworkCallback(WifiConnectCallback);
            }
            @Override
            public void onLost(Network network) {
                connManager.bindProcessToNetwork(null);
                connManager.unregisterNetworkCallback(WifiConnectCallback);
            }
        };
            // Exceptions from the request are only logged, and mNetwork_added is set in every
            // case, so the loop makes no further request until switchconnect.
            try {
                connManager.requestNetwork(request, WifiConnectCallback);
            } catch(IllegalArgumentException e1){
                Log.e(TAG,String.valueOf(e1));
            }catch(SecurityException e2){
                Log.e(TAG,String.valueOf(e2));
            }catch(RuntimeException e3){
                Log.e(TAG,String.valueOf(e3));
            }
        mNetwork_added=true;
       }

    /*
     **********************************************************************
     * switchconnect - Switch Connect to new SSID ID
     **********************************************************************
     */
    public void switchconnect(String ssid) {

        // switchconnect moves the device to another SSID. On Q and later, an empty list passed to
        // removeNetworkSuggestions removes every suggestion this app added. The callback is then
        // unregistered, and an exception for a null or unregistered callback is logged.
        // mNetwork_added is cleared so the next loop pass makes a fresh request. On older
        // versions, disconnect drops the association, so the loop sees no completed state and
        // joins the new SSID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            List<WifiNetworkSuggestion> list = new ArrayList<>();
            wifi.removeNetworkSuggestions(list);
            try {
                connManager.unregisterNetworkCallback(WifiConnectCallback);
            }catch(Exception e){
                Log.e(TAG,String.valueOf(e));
            }
            mNetwork_added=false;
        } else
            wifi.disconnect();


            // The SSID is written through the global service reference, so it changes this
            // instance only when MyVar.mWifiService is this one. Setting CLOSED ends the
            // background TCP loop after its current pass.
            MyVar.mWifiService.current_ssid=ssid;
            UpdateNetworkConnection(WIFI_CX_CHANGE,MyVar.mWifiService.current_ssid);
            mTcp_state = TCP_PORT_CLOSED;
    }

    /*
     **********************************************************************
     * UpdateTCPConnectionImage - Return the TCP connection status image index
     **********************************************************************
     */
    public int UpdateTCPConnectionImage() {
        // Index 0 when the last poll reply had the expected length, 4 otherwise.
        int  msg;

        if(mTcp_alive==TCP_PORT_OK)
            msg = 0;
        else
            msg = 4;

        return (msg);
    }


    /*
     **********************************************************************
     * UpdateNetworkConnection - Update the Network Message Queue
     **********************************************************************
     */
    private void UpdateNetworkConnection(int state, String wifi_name) {
                // Called from both the background loop and switchconnect. Lost, new, change,
                // closed and port-error events go to the screen log and the CSV file. RX and TX
                // errors go only to the file, and any other code writes nothing.
                CharSequence timeDate = DateFormat.format("hh:mm:ss @ dd-MM-yyyy", new Date().getTime());
                switch (state) {
                    case WIFI_CX_NONE:
                        AddToLog("Lost connection: "+wifi_name+"  \tdate:"+  timeDate);
                        // Each CSV row holds the event, the medium, the SSID and two blank fields;
                        // every event uses the same file name and flags.
                        MyVar.mFileService.write_logg(String.format("Disconnect,WiFi,%s, ,", wifi_name), "AutoErrLogg.csv", true, true);
                        break;
                    // WIFI_UDP_TX and WIFI_CX_AVAILABLE share the value 3, so this case also
                    // catches WIFI_CX_AVAILABLE and writes nothing.
                    case WIFI_UDP_TX:
                        break;
                    case WIFI_CX_NEW:
                        AddToLog("Connection: "+wifi_name+"  \tdate:"+timeDate);
                        MyVar.mFileService.write_logg(String.format("Connect,WiFi,%s, ,", wifi_name), "AutoErrLogg.csv", true, true);
                        break;
                    case WIFI_CX_CHANGE:
                        AddToLog("Reconnection: "+wifi_name+"  \tdate:"+timeDate);
                        MyVar.mFileService.write_logg(String.format("Reconnect,WiFi,%s, ,", wifi_name), "AutoErrLogg.csv", true, true);
                        break;
                    case WIFI_CX_CLOSED:
                        AddToLog("Connection CLOSED: "+wifi_name+"  \tdate:"+timeDate);
                        MyVar.mFileService.write_logg(String.format("Closed,WiFi,%s, ,", wifi_name), "AutoErrLogg.csv", true, true);
                        break;
                    case WIFI_CX_RX_ERROR:
                        MyVar.mFileService.write_logg(String.format("RXErr,WiFi,%s, ,", wifi_name), "AutoErrLogg.csv", true, true);
                        break;
                    case WIFI_CX_TX_ERROR:
                        MyVar.mFileService.write_logg(String.format("TXErr,WiFi,%s, ,", wifi_name), "AutoErrLogg.csv", true, true);
                        break;
                    case WIFI_CX_PORT_ERROR:
                        AddToLog("TCP Port Error: "+wifi_name+"  \tdate:"+timeDate);
                        MyVar.mFileService.write_logg(String.format("PORTErr,WiFi,%s, ,", wifi_name), "AutoErrLogg.csv", true, true);
                        break;
                }
    }
    /*
     **********************************************************************
     * AddToLog - Add a line to the on-screen connection log
     **********************************************************************
     */
    private void AddToLog(final String line) {
        // The list view reads the adapter on the main thread, so the line is added there too.
        WiFiTimerHandler.post(new Runnable() {
            // Handler() binds to the looper of the thread that built this object, so the adapter
            // is only touched there even when UpdateNetworkConnection runs on the background
            // thread.
            public void run() {
                MyVar.mWirelessArrayAdapter.add(line);
            }
        });
    }

    /*
     **********************************************************************
     * sensorCount - Limit a sensor count to the records that fit
     **********************************************************************
     */
    private int sensorCount(int lp, int count, int start, int buflen) {
        // Returns how many sensor records of loop lp can be read from start without passing the
        // buffer end or any destination array. A record is 29 bytes: 3 single bytes, two 4-byte
        // values, 3 single bytes, a 4-byte time, two 2-byte values, 3 single bytes and a 4-byte
        // serial. Type 1 loops use 58 bytes per record.
        int recLen = (MyVar.mLpType[lp] == 1) ? 58 : 29;
        // Five bytes are held back for the next count byte and the 4-byte mWifiTx trailer.
        // Example: buflen 24000, start 116 and 29-byte records give (24000 - 116 - 5) / 29 = 823.
        int max = (buflen - start - 5) / recLen;
        // Every array the record loop writes caps the count, so a count from the message larger
        // than any of them is cut down.
        max = Math.min(max, MyVar.mSnrSw[lp].length);
        max = Math.min(max, MyVar.mSnrHw[lp].length);
        max = Math.min(max, MyVar.mType[lp].length);
        max = Math.min(max, MyVar.mSeedCnt[lp].length);
        max = Math.min(max, MyVar.mSeedRate[lp].length);
        max = Math.min(max, MyVar.mSnrVin[lp].length);
        max = Math.min(max, MyVar.mSnrTemp[lp].length);
        max = Math.min(max, MyVar.mSnrVreg[lp].length);
        max = Math.min(max, MyVar.mSnrTime[lp].length);
        max = Math.min(max, MyVar.mSnrAtd1[lp].length);
        max = Math.min(max, MyVar.mSnrAtd2[lp].length);
        max = Math.min(max, MyVar.mEye1Level[lp].length);
        max = Math.min(max, MyVar.mEye2Level[lp].length);
        max = Math.min(max, MyVar.mLedLevel[lp].length);
        max = Math.min(max, MyVar.mSnrSerial[lp].length);
        // The floor of 0 covers a start so close to the end that max went negative; a zero count
        // skips the record loop.
        return Math.max(0, Math.min(count, max));
    }

    /*
     **********************************************************************
     * UpdateVarViaTcp - Parse TCP msg to get values
     **********************************************************************
     */
    private void UpdateVarViaTcp(byte[] rxbuf){
        // Decodes one controller reply by its first byte. A sensor-data reply is checked, decoded
        // into GlobalVariables and acknowledged. A connection check is answered with input counts
        // and sensitivities, and an alive reply may set the file service's IAP flag to 1. Answers
        // are built by overwriting rxbuf and written through MyVar.mWifiService.networktask while
        // the background loop still has the socket open. Multi-byte fields are little-endian.
        int i,k;
        int crc;
        int msglen;

        // Counts every reply passed in, whatever its type and whether or not it passes the checks.
        MyVar.mWifiRx++;

        switch (rxbuf[0]) {
            case GlobalVariables.SYS_DATA: //Sensor Values Response
                // Length is a 16-bit value in bytes 1 and 2. The checksum sums bytes 3 to
                // msglen-3, and its low eight bits are compared with byte msglen-1; byte msglen-2
                // is not part of the check. Example: msglen 120 sums bytes 3 to 117 and compares
                // with byte 119.
                msglen=(rxbuf[1]&0xFF)+((rxbuf[2]<<8)&0xFF00);
                crc=0;
                for(i=3;i<msglen-2 && i<rxbuf.length;i++)
                    crc+=rxbuf[i]&0xFF;
                // msglen must fit rxbuf; when called from the background loop, rxbuf is the whole
                // 24000-byte read buffer, so rxbuf.length is that size rather than the received
                // count.
                if(msglen>=1 && msglen<=rxbuf.length && (rxbuf[msglen-1]&0xFF)==(crc&0xFF)) {
                    // Byte 10 is the controller version. Any other version yields only input
                    // voltage, temperature, regulated voltage and version; the full layout below
                    // is read only when it equals ECU_VERSION.
                    if ((rxbuf[10] & 0xFF) != GlobalVariables.ECU_VERSION) {  //Not V10 Controller
                        MyVar.mEcuInVolt = (rxbuf[4] & 0xFF) + ((rxbuf[5] << 8) & 0xFF00);
                        // The temperature is cast to short to make it signed, then offset by 50:
                        // bytes 0x4B, 0x00 give 75 - 50 = 25, and 0xFF, 0xFF give -1 - 50 = -51.
                        MyVar.mEcuTemp = ((short) ((rxbuf[6] & 0xFF)+((rxbuf[7]<<8)&0xFF00))) - 50;
                        MyVar.mEcuRegVolt = (rxbuf[8]&0xFF) + ((rxbuf[9]<<8)&0xFF00);
                        MyVar.mLpVersion[0] = rxbuf[10] & 0xFF;

                    }else {
                        MyVar.mEcuInVolt = (rxbuf[4] & 0xFF) + ((rxbuf[5] << 8) & 0xFF00);
                        MyVar.mEcuTemp = ((short) ((rxbuf[6] & 0xFF) + ((rxbuf[7] << 8) & 0xFF00))) - 50;
                        MyVar.mEcuRegVolt = (rxbuf[8] & 0xFF) + ((rxbuf[9] << 8) & 0xFF00);
                        MyVar.mLpVersion[0] = rxbuf[10] & 0xFF;
                        // The per-loop traffic and CRC counters are added to running totals, while
                        // the other per-loop fields are replaced. Loop 0 uses bytes 11 to 22 and
                        // loop 1 bytes 23 to 34.
                        MyVar.mFwdTx[0][0]+=(rxbuf[11] & 0xFF);
                        MyVar.mRevTx[0][0] +=(rxbuf[12] & 0xFF);
                        MyVar.mFwdRx[0][0]+=(rxbuf[13] & 0xFF);
                        MyVar.mRevRx[0][0]+=(rxbuf[14] & 0xFF);
                        MyVar.mCrcErr[0][0] += (rxbuf[15] & 0xFF);
                        MyVar.mLpFwdLast[0] = rxbuf[16] & 0xFF;
                        MyVar.mLpRevLast[0] = rxbuf[17] & 0xFF;
                        MyVar.mLpSnrCnt[0] = rxbuf[18] & 0xFF;
                        MyVar.mLpDataCnt[0] = rxbuf[19] & 0xFF;
                        MyVar.mLpOverld[0] = rxbuf[20] & 0xFF;
                        MyVar.mLpAmp[0] = (rxbuf[21] & 0xFF) + ((rxbuf[22] << 8) & 0x0000FF00);
                        MyVar.mFwdTx[1][0] += (rxbuf[23] & 0xFF);
                        MyVar.mRevTx[1][0] += (rxbuf[24] & 0xFF);
                        MyVar.mFwdRx[1][0] += (rxbuf[25] & 0xFF);
                        MyVar.mRevRx[1][0] += (rxbuf[26] & 0xFF);
                        MyVar.mCrcErr[1][0] += (rxbuf[27] & 0xFF);
                        MyVar.mLpFwdLast[1] = rxbuf[28] & 0xFF;
                        MyVar.mLpRevLast[1] = rxbuf[29] & 0xFF;
                        MyVar.mLpSnrCnt[1] = rxbuf[30] & 0xFF;
                        MyVar.mLpDataCnt[1] = rxbuf[31] & 0xFF;
                        MyVar.mLpOverld[1] = rxbuf[32] & 0xFF;
                        MyVar.mLpAmp[1] = (rxbuf[33] & 0xFF) + ((rxbuf[34] << 8) & 0x0000FF00);
                        // Sixteen sensor channels follow at 5 bytes each from byte 35: a 32-bit
                        // value, then a logic byte.
                        MyVar.mSnrRpm[0] = (rxbuf[35] & 0xFF) + ((rxbuf[36] << 8) & 0x0000FF00) + ((rxbuf[37] << 16) & 0x00FF0000) + ((rxbuf[38] << 24) & 0xFF000000);
                        MyVar.mSnrLogic[0] = (rxbuf[39] & 0xFF);
                        MyVar.mSnrRpm[1] = (rxbuf[40] & 0xFF) + ((rxbuf[41] << 8) & 0x0000FF00) + ((rxbuf[42] << 16) & 0x00FF0000) + ((rxbuf[43] << 24) & 0xFF000000);
                        MyVar.mSnrLogic[1] = (rxbuf[44] & 0xFF);
                        MyVar.mSnrRpm[2] = (rxbuf[45] & 0xFF) + ((rxbuf[46] << 8) & 0x0000FF00) + ((rxbuf[47] << 16) & 0x00FF0000) + ((rxbuf[48] << 24) & 0xFF000000);
                        MyVar.mSnrLogic[2] = (rxbuf[49] & 0xFF);
                        MyVar.mSnrRpm[3] = (rxbuf[50] & 0xFF) + ((rxbuf[51] << 8) & 0x0000FF00) + ((rxbuf[52] << 16) & 0x00FF0000) + ((rxbuf[53] << 24) & 0xFF000000);
                        MyVar.mSnrLogic[3] = (rxbuf[54] & 0xFF);
                        MyVar.mSnrRpm[4] = (rxbuf[55] & 0xFF) + ((rxbuf[56] << 8) & 0x0000FF00) + ((rxbuf[57] << 16) & 0x00FF0000) + ((rxbuf[58] << 24) & 0xFF000000);
                        MyVar.mSnrLogic[4] = (rxbuf[59] & 0xFF);
                        MyVar.mSnrRpm[5] = (rxbuf[60] & 0xFF) + ((rxbuf[61] << 8) & 0x0000FF00) + ((rxbuf[62] << 16) & 0x00FF0000) + ((rxbuf[63] << 24) & 0xFF000000);
                        MyVar.mSnrLogic[5] = (rxbuf[64] & 0xFF);
                        MyVar.mSnrRpm[6] = (rxbuf[65] & 0xFF) + ((rxbuf[66] << 8) & 0x0000FF00) + ((rxbuf[67] << 16) & 0x00FF0000) + ((rxbuf[68] << 24) & 0xFF000000);
                        MyVar.mSnrLogic[6] = (rxbuf[69] & 0xFF);
                        MyVar.mSnrRpm[7] = (rxbuf[70] & 0xFF) + ((rxbuf[71] << 8) & 0x0000FF00) + ((rxbuf[72] << 16) & 0x00FF0000) + ((rxbuf[73] << 24) & 0xFF000000);
                        MyVar.mSnrLogic[7] = (rxbuf[74] & 0xFF);
                        MyVar.mSnrRpm[8] = (rxbuf[75] & 0xFF) + ((rxbuf[76] << 8) & 0x0000FF00) + ((rxbuf[77] << 16) & 0x00FF0000) + ((rxbuf[78] << 24) & 0xFF000000);
                        // Channels 8 and 9 have the low bit of their logic byte inverted; the
                        // others are stored as received.
                        MyVar.mSnrLogic[8] = (rxbuf[79] & 0xFF)^1;
                        MyVar.mSnrRpm[9] = (rxbuf[80] & 0xFF) + ((rxbuf[81] << 8) & 0x0000FF00) + ((rxbuf[82] << 16) & 0x00FF0000) + ((rxbuf[83] << 24) & 0xFF000000);
                        MyVar.mSnrLogic[9] = (rxbuf[84] & 0xFF)^1;
                        MyVar.mSnrRpm[10] = (rxbuf[85] & 0xFF) + ((rxbuf[86] << 8) & 0x0000FF00) + ((rxbuf[87] << 16) & 0x00FF0000) + ((rxbuf[88] << 24) & 0xFF000000);
                        MyVar.mSnrLogic[10] = (rxbuf[89] & 0xFF);
                        MyVar.mSnrRpm[11] = (rxbuf[90] & 0xFF) + ((rxbuf[91] << 8) & 0x0000FF00) + ((rxbuf[92] << 16) & 0x00FF0000) + ((rxbuf[93] << 24) & 0xFF000000);
                        MyVar.mSnrLogic[11] = (rxbuf[94] & 0xFF);
                        MyVar.mSnrRpm[12] = (rxbuf[95] & 0xFF) + ((rxbuf[96] << 8) & 0x0000FF00) + ((rxbuf[97] << 16) & 0x00FF0000) + ((rxbuf[98] << 24) & 0xFF000000);
                        MyVar.mSnrLogic[12] = (rxbuf[99] & 0xFF);
                        MyVar.mSnrRpm[13] = (rxbuf[100] & 0xFF) + ((rxbuf[101] << 8) & 0x0000FF00) + ((rxbuf[102] << 16) & 0x00FF0000) + ((rxbuf[103] << 24) & 0xFF000000);
                        MyVar.mSnrLogic[13] = (rxbuf[104] & 0xFF);
                        MyVar.mSnrRpm[14] = (rxbuf[105] & 0xFF) + ((rxbuf[106] << 8) & 0x0000FF00) + ((rxbuf[107] << 16) & 0x00FF0000) + ((rxbuf[108] << 24) & 0xFF000000);
                        MyVar.mSnrLogic[14] = (rxbuf[109] & 0xFF);
                        MyVar.mSnrRpm[15] = (rxbuf[110] & 0xFF) + ((rxbuf[111] << 8) & 0x0000FF00) + ((rxbuf[112] << 16) & 0x00FF0000) + ((rxbuf[113] << 24) & 0xFF000000);
                        MyVar.mSnrLogic[15] = (rxbuf[114] & 0xFF);

                        // mSectType selects how the 12 sectors of both rows are set: 0 clears them
                        // all, 1 leaves them unchanged, 2 copies channel logic levels, and 3
                        // compares channel values against 1000. Rows 0 and 1 always receive the
                        // same value.
                        if (MyVar.mSectType == 0) { //Regular Setup
                            MyVar.mSct[0][0] = MyVar.mSct[0][1] = MyVar.mSct[0][2] = MyVar.mSct[0][3] = MyVar.mSct[0][4] = MyVar.mSct[0][5] = MyVar.mSct[0][6] = MyVar.mSct[0][7] = MyVar.mSct[0][8] = MyVar.mSct[0][9] = MyVar.mSct[0][10] = MyVar.mSct[0][11] = 0;
                            MyVar.mSct[1][0] = MyVar.mSct[1][1] = MyVar.mSct[1][2] = MyVar.mSct[1][3] = MyVar.mSct[1][4] = MyVar.mSct[1][5] = MyVar.mSct[1][6] = MyVar.mSct[1][7] = MyVar.mSct[1][8] = MyVar.mSct[1][9] = MyVar.mSct[1][10] = MyVar.mSct[1][11] = 0;
                        } else if (MyVar.mSectType == 1) { //Use sector sensors cut rate
                        } else if (MyVar.mSectType == 2) { //Use snr active as cut
                            // Sectors 0 to 11 take channels 3, 2, 1, 0, 7, 6, 5, 4, 11, 10, 12 and
                            // 15, each XORed with mSectLogic. Only row 0 is compared, since both
                            // rows are set together, and any change reloads both work delays from
                            // the seed delays. Example: with mSectLogic 1, channel 3 logic 0 gives
                            // sector 0 the value 1, and if it was 0 the delays reload.
                            if (MyVar.mSct[0][0] != (MyVar.mSnrLogic[3] ^ MyVar.mSectLogic)) {
                                MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
                                MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];
                            }
                            MyVar.mSct[0][0] = MyVar.mSct[1][0] = MyVar.mSnrLogic[3] ^ MyVar.mSectLogic;
                            if (MyVar.mSct[0][1] != (MyVar.mSnrLogic[2] ^ MyVar.mSectLogic)) {
                                MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
                                MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];
                            }
                            MyVar.mSct[0][1] = MyVar.mSct[1][1] = MyVar.mSnrLogic[2] ^ MyVar.mSectLogic;
                            if (MyVar.mSct[0][2] != (MyVar.mSnrLogic[1] ^ MyVar.mSectLogic)) {
                                MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
                                MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];
                            }
                            MyVar.mSct[0][2] = MyVar.mSct[1][2] = MyVar.mSnrLogic[1] ^ MyVar.mSectLogic;
                            if (MyVar.mSct[0][3] != (MyVar.mSnrLogic[0] ^ MyVar.mSectLogic)) {
                                MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
                                MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];
                            }
                            MyVar.mSct[0][3] = MyVar.mSct[1][3] = MyVar.mSnrLogic[0] ^ MyVar.mSectLogic;
                            if (MyVar.mSct[0][4] != (MyVar.mSnrLogic[7] ^ MyVar.mSectLogic)) {
                                MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
                                MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];
                            }
                            MyVar.mSct[0][4] = MyVar.mSct[1][4] = MyVar.mSnrLogic[7] ^ MyVar.mSectLogic;
                            if (MyVar.mSct[0][5] != (MyVar.mSnrLogic[6] ^ MyVar.mSectLogic)) {
                                MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
                                MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];
                            }
                            MyVar.mSct[0][5] = MyVar.mSct[1][5] = MyVar.mSnrLogic[6] ^ MyVar.mSectLogic;
                            if (MyVar.mSct[0][6] != (MyVar.mSnrLogic[5] ^ MyVar.mSectLogic)) {
                                MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
                                MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];
                            }
                            MyVar.mSct[0][6] = MyVar.mSct[1][6] = MyVar.mSnrLogic[5] ^ MyVar.mSectLogic;
                            if (MyVar.mSct[0][7] != (MyVar.mSnrLogic[4] ^ MyVar.mSectLogic)) {
                                MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
                                MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];
                            }
                            MyVar.mSct[0][7] = MyVar.mSct[1][7] = MyVar.mSnrLogic[4] ^ MyVar.mSectLogic;
                            if (MyVar.mSct[0][8] != (MyVar.mSnrLogic[11] ^ MyVar.mSectLogic)) {
                                MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
                                MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];
                            }
                            MyVar.mSct[0][8] = MyVar.mSct[1][8] = MyVar.mSnrLogic[11] ^ MyVar.mSectLogic;
                            if (MyVar.mSct[0][9] != (MyVar.mSnrLogic[10] ^ MyVar.mSectLogic)) {
                                MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
                                MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];
                            }
                            MyVar.mSct[0][9] = MyVar.mSct[1][9] = MyVar.mSnrLogic[10] ^ MyVar.mSectLogic;
                            if (MyVar.mSct[0][10] != (MyVar.mSnrLogic[12] ^ MyVar.mSectLogic)) {
                                MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
                                MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];
                            }
                            MyVar.mSct[0][10] = MyVar.mSct[1][10] = MyVar.mSnrLogic[12] ^ MyVar.mSectLogic;
                            if (MyVar.mSct[0][11] != (MyVar.mSnrLogic[15] ^ MyVar.mSectLogic)) {
                                MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
                                MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];
                            }
                            MyVar.mSct[0][11] = MyVar.mSct[1][11] = MyVar.mSnrLogic[15] ^ MyVar.mSectLogic;
                        } else if(MyVar.mSectType==3){ //Use Time on for CUT
                            // Same channel order as type 2: a sector is 1 when its channel value
                            // is below 1000 and 0 otherwise, and a change in either direction
                            // reloads both work delays. Example: channel 3 going from 1500 to 800
                            // turns sector 0 from 0 to 1 and reloads them.
                            if (MyVar.mSnrRpm[3] < 1000) {
                                if (MyVar.mSct[0][0] == 0) {
                                    MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
                                    MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];
                                }
                                MyVar.mSct[0][0] = MyVar.mSct[1][0] = 1;
                            } else {
                                if (MyVar.mSct[0][0] == 1) {
                                    MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
                                    MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];
                                }
                                MyVar.mSct[0][0] = MyVar.mSct[1][0] = 0;
                            }
                            if (MyVar.mSnrRpm[2] < 1000) {
                                if (MyVar.mSct[0][1] == 0) {
                                    MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
                                    MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];
                                }
                                MyVar.mSct[0][1] = MyVar.mSct[1][1] = 1;
                            } else {
                                if (MyVar.mSct[0][1] == 1) {
                                    MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
                                    MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];
                                }
                                MyVar.mSct[0][1] = MyVar.mSct[1][1] = 0;
                            }
                            if (MyVar.mSnrRpm[1] < 1000) {
                                if (MyVar.mSct[0][2] == 0) {
                                    MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
                                    MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];
                                }
                                MyVar.mSct[0][2] = MyVar.mSct[1][2] = 1;
                            } else {
                                if (MyVar.mSct[0][2] == 1) {
                                    MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
                                    MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];
                                }
                                MyVar.mSct[0][2] = MyVar.mSct[1][2] = 0;
                            }
                            if (MyVar.mSnrRpm[0] < 1000) {
                                if (MyVar.mSct[0][3] == 0) {
                                    MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
                                    MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];
                                }
                                MyVar.mSct[0][3] = MyVar.mSct[1][3] = 1;
                            } else {
                                if (MyVar.mSct[0][3] == 1) {
                                    MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
                                    MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];
                                }
                                MyVar.mSct[0][3] = MyVar.mSct[1][3] = 0;
                            }
                            if (MyVar.mSnrRpm[7] < 1000) {
                                if (MyVar.mSct[0][4] == 0) {
                                    MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
                                    MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];
                                }
                                MyVar.mSct[0][4] = MyVar.mSct[1][4] = 1;
                            } else {
                                if (MyVar.mSct[0][4] == 1) {
                                    MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
                                    MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];
                                }
                                MyVar.mSct[0][4] = MyVar.mSct[1][4] = 0;
                            }
                            if (MyVar.mSnrRpm[6] < 1000) {
                                if (MyVar.mSct[0][5] == 0) {
                                    MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
                                    MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];
                                }
                                MyVar.mSct[0][5] = MyVar.mSct[1][5] = 1;
                            } else {
                                if (MyVar.mSct[0][5] == 1) {
                                    MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
                                    MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];
                                }
                                MyVar.mSct[0][5] = MyVar.mSct[1][5] = 0;
                            }
                            if (MyVar.mSnrRpm[5] < 1000) {
                                if (MyVar.mSct[0][6] == 0) {
                                    MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
                                    MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];
                                }
                                MyVar.mSct[0][6] = MyVar.mSct[1][6] = 1;
                            } else {
                                if (MyVar.mSct[0][6] == 1) {
                                    MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
                                    MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];
                                }
                                MyVar.mSct[0][6] = MyVar.mSct[1][6] = 0;
                            }
                            if (MyVar.mSnrRpm[4] < 1000) {
                                if (MyVar.mSct[0][7] == 0) {
                                    MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
                                    MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];
                                }
                                MyVar.mSct[0][7] = MyVar.mSct[1][7] = 1;
                            } else {
                                if (MyVar.mSct[0][7] == 1) {
                                    MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
                                    MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];
                                }
                                MyVar.mSct[0][7] = MyVar.mSct[1][7] = 0;
                            }
                            if (MyVar.mSnrRpm[11] < 1000) {
                                if (MyVar.mSct[0][8] == 0) {
                                    MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
                                    MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];
                                }
                                MyVar.mSct[0][8] = MyVar.mSct[1][8] = 1;
                            } else {
                                if (MyVar.mSct[0][8] == 1) {
                                    MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
                                    MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];
                                }
                                MyVar.mSct[0][8] = MyVar.mSct[1][8] = 0;
                            }
                            if (MyVar.mSnrRpm[10] < 1000) {
                                if (MyVar.mSct[0][9] == 0) {
                                    MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
                                    MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];
                                }
                                MyVar.mSct[0][9] = MyVar.mSct[1][9] = 1;
                            } else {
                                if (MyVar.mSct[0][9] == 1) {
                                    MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
                                    MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];
                                }
                                MyVar.mSct[0][9] = MyVar.mSct[1][9] = 0;
                            }
                            if (MyVar.mSnrRpm[12] < 1000) {
                                if (MyVar.mSct[0][10] == 0) {
                                    MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
                                    MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];
                                }
                                MyVar.mSct[0][10] = MyVar.mSct[1][10] = 1;
                            } else {
                                if (MyVar.mSct[0][10] == 1) {
                                    MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
                                    MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];
                                }
                                MyVar.mSct[0][10] = MyVar.mSct[1][10] = 0;
                            }
                            if (MyVar.mSnrRpm[15] < 1000) {
                                if (MyVar.mSct[0][11] == 0) {
                                    MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
                                    MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];
                                }
                                MyVar.mSct[0][11] = MyVar.mSct[1][11] = 1;
                            } else {
                                if (MyVar.mSct[0][11] == 1) {
                                    MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
                                    MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];
                                }
                                MyVar.mSct[0][11] = MyVar.mSct[1][11] = 0;
                            }
                        }
                        // The count byte at 115 is halved for a type 1 loop, whose records are
                        // read at 58 bytes each; a count of 6 gives 3 records.
                        if (MyVar.mLpType[0] == 1)
                            MyVar.mSnrCnt[0] = sensorCount(0, (rxbuf[115] & 0xFF)/2, 116, rxbuf.length);
                        else
                            MyVar.mSnrCnt[0] = sensorCount(0, (rxbuf[115] & 0xFF), 116, rxbuf.length);

                        // Records start at byte 116, and k advances through each field in the
                        // fixed 29-byte order; afterwards k points at loop 1's count byte.
                        for (k = 116, i = 0; i < MyVar.mSnrCnt[0]; i++) {
                            MyVar.mSnrSw[0][i] = rxbuf[k++] & 0xFF;
                            MyVar.mSnrHw[0][i] = rxbuf[k++] & 0xFF;
                            MyVar.mType[0][i] = rxbuf[k++] & 0xFF;
                            MyVar.mSeedCnt[0][i] = (rxbuf[k++] & 0xFF) + ((rxbuf[k++] << 8) & 0x0000FF00) + ((rxbuf[k++] << 16) & 0x00FF0000) + ((rxbuf[k++] << 24) & 0xFF000000);
                            MyVar.mSeedRate[0][i] = (float) ((rxbuf[k++] & 0xFF) + ((rxbuf[k++] << 8) & 0x0000FF00) + ((rxbuf[k++] << 16) & 0x00FF0000) + ((rxbuf[k++] << 24) & 0xFF000000)) / 1000;
                            MyVar.mSnrVin[0][i] = (rxbuf[k++] & 0xFF);
                            MyVar.mSnrTemp[0][i] = (rxbuf[k++] & 0xFF);
                            MyVar.mSnrVreg[0][i] = (rxbuf[k++] & 0xFF);
                            MyVar.mSnrTime[0][i] = (rxbuf[k++] & 0xFF) + ((rxbuf[k++] << 8) & 0x0000FF00) + ((rxbuf[k++] << 16) & 0x00FF0000) + ((rxbuf[k++] << 24) & 0xFF000000);
                            MyVar.mSnrAtd1[0][i] = (rxbuf[k++] & 0xFF) + ((rxbuf[k++] << 8) & 0x0000FF00);
                            MyVar.mSnrAtd2[0][i] = (rxbuf[k++] & 0xFF) + ((rxbuf[k++] << 8) & 0x0000FF00);
                            MyVar.mEye1Level[0][i] = rxbuf[k++] & 0xFF;
                            MyVar.mEye2Level[0][i] = rxbuf[k++] & 0xFF;
                            MyVar.mLedLevel[0][i] = rxbuf[k++] & 0xFF;
                            MyVar.mSnrSerial[0][i] = (rxbuf[k++] & 0xFF) + ((rxbuf[k++] << 8) & 0x0000FF00) + ((rxbuf[k++] << 16) & 0x00FF0000) + ((rxbuf[k++] << 24) & 0xFF000000);
                            // Type 1 records skip 3 bytes, add a second seed count and rate to the
                            // first, then skip the remaining 18 bytes: 29 + 3 + 8 + 18 = 58.
                            if(MyVar.mLpType[0]==1) {
                                k+=3;
                                MyVar.mSeedCnt[0][i] += (rxbuf[k++] & 0xFF) + ((rxbuf[k++] << 8) & 0x0000FF00) + ((rxbuf[k++] << 16) & 0x00FF0000) + ((rxbuf[k++] << 24) & 0xFF000000);
                                MyVar.mSeedRate[0][i] += (float) ((rxbuf[k++] & 0xFF) + ((rxbuf[k++] << 8) & 0x0000FF00) + ((rxbuf[k++] << 16) & 0x00FF0000) + ((rxbuf[k++] << 24) & 0xFF000000)) / 1000;
                                k+=18;
                            }
                        }
                        // Arguments are evaluated left to right, so k++ has consumed the count
                        // byte before k is passed as the start of loop 1's records.
                        if(MyVar.mLpType[1]==1)
                            MyVar.mSnrCnt[1] = sensorCount(1, (rxbuf[k++] & 0xFF)/2, k, rxbuf.length);
                        else
                            MyVar.mSnrCnt[1] = sensorCount(1, (rxbuf[k++] & 0xFF), k, rxbuf.length);
                        for (i = 0; i < MyVar.mSnrCnt[1]; i++) {
                            MyVar.mSnrSw[1][i] = rxbuf[k++] & 0xFF;
                            MyVar.mSnrHw[1][i] = rxbuf[k++] & 0xFF;
                            MyVar.mType[1][i] = rxbuf[k++] & 0xFF;
                            MyVar.mSeedCnt[1][i] = (rxbuf[k++] & 0xFF) + ((rxbuf[k++] << 8) & 0x0000FF00) + ((rxbuf[k++] << 16) & 0x00FF0000) + ((rxbuf[k++] << 24) & 0xFF000000);
                            MyVar.mSeedRate[1][i] = (float) ((rxbuf[k++] & 0xFF) + ((rxbuf[k++] << 8) & 0x0000FF00) + ((rxbuf[k++] << 16) & 0x00FF0000) + ((rxbuf[k++] << 24) & 0xFF000000)) / 1000;
                            MyVar.mSnrVin[1][i] = (rxbuf[k++] & 0xFF);
                            MyVar.mSnrTemp[1][i] = (rxbuf[k++] & 0xFF);
                            MyVar.mSnrVreg[1][i] = (rxbuf[k++] & 0xFF);
                            MyVar.mSnrTime[1][i] = (rxbuf[k++] & 0xFF) + ((rxbuf[k++] << 8) & 0x0000FF00) + ((rxbuf[k++] << 16) & 0x00FF0000) + ((rxbuf[k++] << 24) & 0xFF000000);
                            MyVar.mSnrAtd1[1][i] = (rxbuf[k++] & 0xFF) + ((rxbuf[k++] << 8) & 0x0000FF00);
                            MyVar.mSnrAtd2[1][i] = (rxbuf[k++] & 0xFF) + ((rxbuf[k++] << 8) & 0x0000FF00);
                            MyVar.mEye1Level[1][i] = rxbuf[k++] & 0xFF;
                            MyVar.mEye2Level[1][i] = rxbuf[k++] & 0xFF;
                            MyVar.mLedLevel[1][i] = rxbuf[k++] & 0xFF;
                            MyVar.mSnrSerial[1][i] = (rxbuf[k++] & 0xFF) + ((rxbuf[k++] << 8) & 0x0000FF00) + ((rxbuf[k++] << 16) & 0x00FF0000) + ((rxbuf[k++] << 24) & 0xFF000000);
                            if(MyVar.mLpType[1]==1) {
                                k+=3;
                                MyVar.mSeedCnt[1][i] += (rxbuf[k++] & 0xFF) + ((rxbuf[k++] << 8) & 0x0000FF00) + ((rxbuf[k++] << 16) & 0x00FF0000) + ((rxbuf[k++] << 24) & 0xFF000000);
                                MyVar.mSeedRate[1][i] += (float) ((rxbuf[k++] & 0xFF) + ((rxbuf[k++] << 8) & 0x0000FF00) + ((rxbuf[k++] << 16) & 0x00FF0000) + ((rxbuf[k++] << 24) & 0xFF000000)) / 1000;
                                k+=18;
                            }
                        }
                        // The 32-bit trailer after loop 1's records is the controller's transmit
                        // counter.
                        MyVar.mWifiTx = (rxbuf[k++] & 0xFF) + ((rxbuf[k++] << 8) & 0x0000FF00) + ((rxbuf[k++] << 16) & 0x00FF0000) + ((rxbuf[k++] << 24) & 0xFF000000);

                        // When the received counter is below the stored mark, the mark drops back
                        // to 0.
                        if(MyVar.mWifiTXMark>MyVar.mWifiTx)
                            MyVar.mWifiTXMark=0;

                    }
                }
                // This acknowledgement goes out for every sensor-data reply, including ones whose
                // length or checksum test failed. The byte cast keeps the low eight bits, so the
                // signed first byte gives the same result: 256 - (-6) = 262, low byte 6, the same
                // as 256 - 250. The first two bytes therefore sum to 256.
                rxbuf[0] = (byte)0xfa;
                rxbuf[1] = (byte)(256 - rxbuf[0]);
                MyVar.mWifiService.networktask.Update_TCP_Data(rxbuf,2);
                break;
            case GlobalVariables.REQ_DATA: //Check Connection
                rxbuf[0] = (byte)0xf8;
                rxbuf[1] = (byte)(256 - rxbuf[0]);
                // The answer carries the two type bytes, then input counts and sensitivities for
                // both loops, 6 bytes in all.
                rxbuf[2] = (byte) MyVar.mLpInpCnt[0];
                rxbuf[3] = (byte) MyVar.mLpInpCnt[1];
                rxbuf[4] = (byte) MyVar.mSens[0];
                rxbuf[5] = (byte) MyVar.mSens[1];
                MyVar.mWifiService.networktask.Update_TCP_Data(rxbuf,6);
                break;
            case GlobalVariables.IAP_DATA: //response for I'm Alive
                // Sets the IAP flag to 1 only when bytes 3 and 4 are 0 and 1, the file service has
                // permission, and the flag is 0 or at least 5.
                if (rxbuf[3] == 0 && rxbuf[4] == 1 && (MyVar.mFileService.mIAPflag==0||MyVar.mFileService.mIAPflag>=5) && MyVar.mFileService.mPermission) {
                    MyVar.mFileService.mIAPflag = 1;
                }
                break;
        }
    }

    /*
     **********************************************************************
     * NetworkTask - Create new ASyncThread to wrap Sockets using threads
     **********************************************************************
     */
    private class NetworkTask extends AsyncTask<Void, Void, Void> {
        /**
         * NetworkTask runs the endless join-and-poll loop on a background thread. The socket and
         * its streams are fields, so Update_TCP_Data, called from UpdateVarViaTcp on the same
         * thread, writes to the connection the loop opened. Each exchange replaces them.
         */
        Socket nsocket; //Network Socket
        InputStream nis; //Network Input Stream
        OutputStream nos; //Network Output Stream
        byte[] tx;
        byte[] defbuf=new byte[6];
        int tx_size=6;


        @Override
        protected  void onPreExecute(){
            // Runs on the thread that called execute, the timer's. Dropping the current
            // association makes the first loop pass find no completed state and start by joining
            // current_ssid.
            Log.i(TAG, "Async Thread PreExecuted.");
            wifi.disconnect();
        }

        /**
         * Loops forever with a 2 s pause per pass. Each pass either runs the TCP phase while
         * associated or tries to join current_ssid; the TCP phase keeps control until it ends.
         */
        @Override
        protected Void doInBackground(Void... params) { //This runs on a different thread

            // attempts counts consecutive failed exchanges, and five end the TCP phase;
            // config_handle records whether a saved network matched current_ssid.
            int attempts=0;
            boolean config_handle=false;
            int milliseconds;
            int i, j, k;

            while (true) {
                WifiInfo wifiINFO = wifi.getConnectionInfo();

                // The TCP phase starts only when the supplicant reports a completed association
                // and the USB accessory service is not talking to the controller.
                if (wifiINFO.getSupplicantState() == SupplicantState.COMPLETED&&!MyVar.mUsbAccessoryService.EcuComm) {

                    mTcp_state=TCP_PORT_OPEN;
                    // Logged once per entry into the TCP phase, not per exchange.
                    UpdateNetworkConnection(WIFI_CX_NEW, MyVar.mWifiService.current_ssid);

                    // Each pass of this loop opens a new socket, sends once, reads one reply and
                    // closes the socket; CLOSED set by another thread, or by five failures, ends
                    // it.
                    while (mTcp_state==TCP_PORT_OPEN) {
                        // Default pause after a pass. The branches below change it to 0 after an
                        // accepted IAP data reply, 2000 after a read timeout and 2500 after a
                        // socket error.
                        milliseconds=1000;
                        try {
                            Log.i(TAG, "Creating TCP Socket Attempt Number: "+ (attempts + 1));
                            InetSocketAddress remoteAddress = new InetSocketAddress(TCP_HOST, TCP_PORT);
                            nsocket = new Socket();
                            // Connect waits up to 10 s, and reads give up after 5 s with an
                            // IOException, which the reply readers count as a failed attempt.
                            // Linger on with 0 s makes close reset the connection at once.
                            nsocket.connect(remoteAddress, 10000);
                            nsocket.setTcpNoDelay(true);
                            nsocket.setSoTimeout(5000);
                            nsocket.setSoLinger(true, 0);
                            nsocket.setReceiveBufferSize(24000);
                            nis = nsocket.getInputStream();
                            nos = nsocket.getOutputStream();
                            byte[] txbuf=new byte[16500];
                            // IAP flag 3 sends the start message and flag 4 sends data records.
                            // Flag 5 returns to 0, and flag 6 rewinds to the first record and goes
                            // back to 3. Any other value does a normal poll.
                            if(MyVar.mFileService.mIAPflag==3){
                                i = 0;
                                // IAP frame: two type bytes summing to 256, a 16-bit big-endian
                                // length that excludes the checksum, the payload, then a checksum
                                // of all preceding bytes. Here the payload is 0, 1, so the length
                                // is 6 and the checksum is 0x28 + 0xd8 + 0x00 + 0x06 + 0x00 + 0x01
                                // = 0x107, low byte 0x07.
                                txbuf[i++] = 0x28;
                                txbuf[i++] = (byte) 0xd8;//checksum of type
                                txbuf[i++] = 0;
                                txbuf[i++] = 0;
                                txbuf[i++] = 0;
                                txbuf[i++] = 1;
                                txbuf[2] = (byte) (i >> 8);
                                txbuf[3] = (byte) i;
                                txbuf[i] = 0;
                                for (int q = 0; q < i; q++) {
                                    txbuf[i] += txbuf[q];
                                }
                                i++;
                                try {
                                    nos.write(txbuf, 0, i);//write out buffer
                                    Log.i(TAG, "Tx'd IAP Init Message Size: " + i + " bytes");
                                } catch (Exception e) {
                                    Log.e(TAG, "TCP Port Failed to Write Stream", e);
                                    nsocket.close();
                                    // break leaves the exchange loop without the pause or an
                                    // attempt count, with mTcp_state still OPEN; the outer loop
                                    // waits 2 s and re-enters if still associated. If close itself
                                    // throws, the IOException handler of the socket try runs
                                    // instead.
                                    break;
                                }
                                try {
                                    byte[] readbuf = new byte[100];
                                    int len = 0;

                                    try {
                                        // The reply header is read as 4 bytes. Bytes 1 and 2 give
                                        // the total length, little-endian, and 4 is subtracted for
                                        // the header: 0x0A, 0x00 leaves 6 bytes. The rest must
                                        // arrive in one read, which overwrites the header. A
                                        // shorter read is only logged and counts no attempt.
                                        if ((nis.read(readbuf, 0, 4))== 4) {
                                            len = (readbuf[1]&0xff) + ((readbuf[2]<<8)&0xff00) - 4;
                                            if(len>0&&len<10000) {
                                                if ((nis.read(readbuf, 0, len)) >= len) {
                                                    attempts = 0;
                                                    Log.i(TAG, "Rx'd Message: " + (readbuf[0]&0xff) + " Size: " + len + " bytes");
                                                    // Only an accepted reply moves the transfer to data
                                                    // records; otherwise flag 3 stays, and the start
                                                    // message is sent again on the next pass.
                                                    MyVar.mFileService.mIAPflag = 4;  //next message to send
                                                }else
                                                    Log.e(TAG, "TCP Device RX Data Error");
                                            }else
                                                Log.e(TAG, "TCP Device RX No Data Error");
                                        }else
                                            Log.e(TAG, "TCP Device RX Header Error");
                                    } catch (IOException e) {
                                        Log.e(TAG, "TCP Socket Rx Timeout Rx'd: " + 0 + " bytes of: " + len + " bytes", e);
                                        attempts++;
                                        milliseconds = 2000;
                                    }
                                    nos.flush();
                                } catch (Exception e) {
                                    Log.e(TAG, "TCP Port Failed to Close Write Stream", e);
                                }
                                //Done with IAP init message
                                try {
                                    nsocket.close();
                                    Log.i(TAG, "Closing TCP Socket");
                                } catch (IOException e) {
                                    Log.e(TAG, "TCP Socket Failed to Close", e);
                                }
                            }else if(MyVar.mFileService.mIAPflag==4){
                                // current_iap_idx runs ahead of mIAPidx: records are taken from
                                // it, and mIAPidx catches up only after an accepted reply. An
                                // unacknowledged message is therefore rebuilt from the same
                                // records on the next pass.
                                current_iap_idx = MyVar.mFileService.mIAPidx;
                                i = 0;
                                txbuf[i++] = 0x28;
                                txbuf[i++] = (byte) 0xd8;//checksum of type
                                txbuf[i++] = 0;
                                txbuf[i++] = 0;
                                // The record type is the record's first two bytes, big-endian.
                                // Type 0x0f sends 6 bytes, 0x20 sends 10, 0x24 records are packed
                                // together, and any other type sends just its 2 type bytes. Each
                                // case appends after the 4-byte header.
                                j = (MyVar.mFileService.mIAPbuf[current_iap_idx][1] & 0xFF) | ((MyVar.mFileService.mIAPbuf[current_iap_idx][0] << 8) & 0xFF00);
                                switch (j) {
                                    case 0x0f:
                                        for (j = 0; j < 6; j++) {
                                            txbuf[i++] = (byte) MyVar.mFileService.mIAPbuf[current_iap_idx][j];
                                        }
                                        current_iap_idx++;
                                        break;
                                    case 0x20:
                                        for (j = 0; j < 10; j++) {
                                            txbuf[i++] = (byte) MyVar.mFileService.mIAPbuf[current_iap_idx][j];
                                        }
                                        current_iap_idx++;
                                        break;
                                    case 0x24:
                                        // pack consecutive 0x24 records into one message
                                        while ((i < 15000) && (current_iap_idx <= MyVar.mFileService.mIAPendidx) && (j == 0x24)) {
                                            // Each 0x24 record is byte 6 plus 7 bytes long, so 16
                                            // in byte 6 adds 23 bytes. Packing stops at the first
                                            // record of another type, past mIAPendidx, or once the
                                            // message reaches 15000 bytes, so the last record can
                                            // carry it past that mark.
                                            for (k = 0; k < MyVar.mFileService.mIAPbuf[current_iap_idx][6] + 7; k++) {
                                                txbuf[i++] = (byte) MyVar.mFileService.mIAPbuf[current_iap_idx][k];
                                            }
                                            current_iap_idx++;
                                            j = (MyVar.mFileService.mIAPbuf[current_iap_idx][1] & 0xFF) | ((MyVar.mFileService.mIAPbuf[current_iap_idx][0] << 8) & 0xFF00);
                                        }
                                        break;
                                    default:
                                        for (j = 0; j < 2; j++) {
                                            txbuf[i++] = (byte) MyVar.mFileService.mIAPbuf[current_iap_idx][j];
                                        }
                                        current_iap_idx++;
                                        break;
                                }
                                // The length field holds i before the checksum byte. The checksum
                                // covers the whole frame, including both type bytes, unlike the
                                // poll checksum.
                                txbuf[2] = (byte) (i >> 8);
                                txbuf[3] = (byte) i;
                                txbuf[i] = 0;
                                for (j = 0; j < i; j++)
                                    txbuf[i] += txbuf[j];
                                i++;

                                try {
                                    nos.write(txbuf, 0, i);//write out buffer
                                    Log.i(TAG, "Tx'd IAP Data Message: " + current_iap_idx + " of " + MyVar.mFileService.mIAPendidx + " Size: " + i + " bytes");
                                } catch (Exception e) {
                                    Log.e(TAG, "TCP Port Failed to Write Stream", e);
                                    nsocket.close();
                                    break;
                                }
                                try {
                                    byte[] readbuf = new byte[24000];
                                    int len = 0;

                                    try {
                                        if ((nis.read(readbuf, 0, 4))== 4) {
                                            len = (readbuf[1]&0xff) + ((readbuf[2]<<8)&0xff00) - 4;
                                            if(len>0&&len<10000) {
                                                if ((nis.read(readbuf, 0, len)) >= len) {
                                                    attempts = 0;
                                                    // A 0 ms pause sends the next data message right
                                                    // after an accepted reply.
                                                    milliseconds = 0;
                                                    Log.i(TAG, "Rx'd Message: " + (readbuf[0]&0xff) + " Size: " + len + " bytes");
                                                    MyVar.mFileService.mIAPidx=current_iap_idx;
                                                }else
                                                    Log.e(TAG, "TCP Device RX Data Error");
                                            }else
                                                Log.e(TAG, "TCP Device RX No Data Error");
                                        }else
                                            Log.e(TAG, "TCP Device RX Header Error");
                                    } catch (IOException e) {
                                        Log.e(TAG, "TCP Socket Rx Timeout Rx'd: " + 0 + " bytes of: " + len + " bytes", e);
                                        attempts++;
                                        milliseconds = 2000;
                                    }
                                    nos.flush();
                                } catch (Exception e) {
                                    Log.e(TAG, "TCP Port Failed to Close Write Stream", e);
                                }
                                //Done with IAP data message
                                try {
                                    nsocket.close();
                                    Log.i(TAG, "Closing TCP Socket");
                                } catch (IOException e) {
                                    Log.e(TAG, "TCP Socket Failed to Close", e);
                                }
                                // The transfer counts as finished once the index passes
                                // mIAPendidx, whether or not this last message was accepted. Flag
                                // 5 becomes 0 on the next pass, after this 2.5 s wait and the
                                // usual pause.
                                if (current_iap_idx > MyVar.mFileService.mIAPendidx) {
                                    MyVar.mFileService.mIAPflag = 5;
                                    try {
                                        Thread.sleep(2500);
                                    } catch (InterruptedException e) {
                                        Log.e(TAG, "Thread Failed to Sleep", e);
                                    }
                                }
                            }
                            else if(MyVar.mFileService.mIAPflag==5) {
                                // No message is sent on the pass that clears flag 5.
                                MyVar.mFileService.mIAPflag=0;
                            }
                            else if(MyVar.mFileService.mIAPflag==6) {
                                // Flag 6 is set while rejoining when a data transfer was cut off;
                                // it restarts the records from index 0 by way of the start
                                // message.
                                MyVar.mFileService.mIAPidx=0;
                                MyVar.mFileService.mIAPflag = 3;  //start flash loader command to V10, resume IAP
                            }else{
                                // Poll for the ECU_VERSION controller: two type bytes summing to
                                // 256, two zero bytes, sensitivities and row counts for both
                                // loops, then a checksum, 9 bytes in all. Version 0 leaves out the
                                // row counts and sends 7 bytes.
                                if (MyVar.mLpVersion[0] == GlobalVariables.ECU_VERSION) {
                                    i = 0;
                                    txbuf[i++] = (byte) 0xf8;
                                    txbuf[i++] = (byte) (256 - txbuf[0]);
                                    txbuf[i++] = 0;
                                    txbuf[i++] = 0;
                                    txbuf[i++] = (byte) MyVar.mSens[0];
                                    txbuf[i++] = (byte) MyVar.mSens[1];
                                    txbuf[i++] = (byte) MyVar.mRowCnt[0];
                                    txbuf[i++] = (byte) MyVar.mRowCnt[1];
                                } else if (MyVar.mLpVersion[0] == 0x00) {
                                    i = 0;
                                    txbuf[i++] = (byte) 0xf8;
                                    txbuf[i++] = (byte) (256 - txbuf[0]);
                                    txbuf[i++] = 0;
                                    txbuf[i++] = 0;
                                    txbuf[i++] = (byte) MyVar.mSens[0];
                                    txbuf[i++] = (byte) MyVar.mSens[1];
                                } else {
                                    // Any other version sends a single zero byte and sets the IAP
                                    // flag to 1.
                                    i = 0;
                                    MyVar.mFileService.mIAPflag=1;
                                }
                                txbuf[i] = 0;
                                // The checksum starts at byte 2; leaving out the first two bytes
                                // doesn't change its low eight bits, since 0xf8 + 0x08 = 0x100.
                                for (j = 2; j < i; j++) {
                                    txbuf[i] +=txbuf[j];
                                }
                                i++;

                                try {
                                    nos.write(txbuf, 0, i);//write out buffer
                                    Log.i(TAG, "Tx'd Message Size: " + i + " bytes");
                                } catch (Exception e) {
                                    Log.e(TAG, "TCP Port Failed to Write Stream", e);
                                    // Only the poll path writes a TX error to the CSV file when
                                    // sending fails.
                                    UpdateNetworkConnection(WIFI_CX_TX_ERROR,MyVar.mWifiService.current_ssid);
                                    nsocket.close();
                                    break;
                                }
                                try {
                                    byte[] readbuf = new byte[24000];
                                    int len = 0; // no rx until we know length needed
                                    j = 0;

                                    try {
                                        // The first read takes whatever has arrived, up to 24000
                                        // bytes; its bytes 1 and 2, little-endian, give the
                                        // expected total j.
                                        if ((len = nis.read(readbuf, 0, readbuf.length)) > 0) {
                                            int jj,kk=0;
                                            j=0xffff & ((readbuf[1]&0xFF) + ((readbuf[2] << 8)&0xFF00));
                                            while (true) {
                                                // Reading continues while fewer than j-1 bytes have
                                                // arrived and j fits the buffer. Each read is
                                                // limited to the rest of the buffer.
                                                if ((len < j - 1) && (j <= 24000)) {
                                                    // Example: j = 300 and a first read of 200 bytes
                                                    // gives 200 < 299, so a second read of 100 brings
                                                    // len to 300, the loop test fails, and the length
                                                    // check accepts it. A read returning no data
                                                    // increments kk, and the third such read falls
                                                    // through to the check.
                                                    jj = nis.read(readbuf, len, readbuf.length - len);
                                                    if (jj > 0) len += jj;
                                                    else kk++;  // count how long no data
                                                    if (kk <= 2) continue;  // exit before read blocks
                                                }
                                                // A reply one byte short of j is also accepted.
                                                // mTcp_alive is set from this length test alone,
                                                // while the checksum is checked later inside
                                                // UpdateVarViaTcp.
                                                if ((len == j) || (len==j-1)) {
                                                    mTcp_alive=TCP_PORT_OK;
                                                    Log.i(TAG, "Rx'd Message: Size: " + len + " bytes");
                                                    // function to update values
                                                    UpdateVarViaTcp(readbuf);
                                                    attempts = 0;
                                                }else
                                                    Log.i(TAG, "Bad Message: Size: " + len + " bytes of: " + j + " bytes");
                                                // break leaves after a single length check, whether
                                                // the reply was accepted or not; a wrong length is
                                                // logged but counts no attempt.
                                                break;
                                            }
                                        }
                                    } catch (IOException e) {
                                        Log.e(TAG, "TCP Socket Rx Timeout Rx'd: " + len + " bytes of: " + j + " bytes", e);
                                        attempts++;
                                        milliseconds = 2000;
                                    }
                                    nos.flush();
                                } catch (Exception e) {
                                    Log.e(TAG, "TCP Port Failed to Close Write Stream", e);
                                }
                                try {
                                    // The socket closes only after UpdateVarViaTcp returns, so any
                                    // answer it wrote through Update_TCP_Data goes out on this
                                    // connection first.
                                    nsocket.close();
                                    Log.i(TAG, "Closing TCP Socket");
                                } catch (IOException e) {
                                    Log.e(TAG, "TCP Socket Failed to Close", e);
                                }
                            }
                        }catch(UnknownHostException e){
                            // Resolution and connect failures count an attempt and pause 2.5 s; a
                            // 10 s connect timeout arrives as an IOException and lands in the
                            // second handler.
                            Log.e(TAG, "TCP Host nonresponsive");
                            milliseconds = 2500;
                            attempts++;
                        }catch(IOException e){
                            Log.e(TAG, "TCP Socket Creation error");
                            milliseconds = 2500;
                            attempts++;
                        }
                        try {
                            Thread.sleep(milliseconds);
                        } catch (InterruptedException e) {
                            Log.e(TAG, "Thread Failed to Sleep", e);
                        }
                        // Five failed attempts in a row end the TCP phase, and each accepted reply
                        // resets the count. Ending it drops the association and logs a lost
                        // connection; the outer loop then rejoins. Example: five read timeouts of
                        // 5 s plus 2 s pauses end it after roughly 35 s.
                        if(attempts>=5) {
                            mTcp_state=TCP_PORT_CLOSED;
                            wifi.disconnect();
                            UpdateNetworkConnection(WIFI_CX_NONE, MyVar.mWifiService.current_ssid);
                            attempts=0;
                        }
                    }
                }else {
                    // Joining happens only while a target SSID is set and USB communication is
                    // off; otherwise mTcp_alive is just marked FAIL.
                    if (current_ssid!=null&&!MyVar.mUsbAccessoryService.EcuComm) {   //valid SSid
                        // A cut-off data transfer (flag 4) is marked 6, so it restarts from the
                        // first record once the TCP phase resumes.
                        if(MyVar.mFileService.mIAPflag==4)
                            MyVar.mFileService.mIAPflag=6;  //flash loader start command needed
                        mTcp_alive=TCP_PORT_FAIL;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // On Q and later the SSID is suggested, with itself as passphrase, on
                            // every pass while not associated, 2 s apart. Any non-success status
                            // is only logged. connectAndroidQ then makes its direct request once.
                            WifiNetworkSuggestion suggestion =
                                    new WifiNetworkSuggestion.Builder().setSsid(current_ssid).setWpa2Passphrase(current_ssid).setIsAppInteractionRequired(true).build();
                            List<WifiNetworkSuggestion> list = new ArrayList<WifiNetworkSuggestion>();
                            list.add(suggestion);
                            int err = wifi.addNetworkSuggestions(list);
                            if (err == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
                                Log.i(TAG, current_ssid + "added: " + err);
                            } else {
                                Log.i(TAG, current_ssid + "Not added: " + err);
                            }
                            connectAndroidQ(current_ssid);
                        } else {
                            // Before Q, every saved network whose SSID does not contain
                            // current_ssid is removed. A match is enabled with true, which
                            // disables the others, and reconnected, and the loop then waits 10 s
                            // for it to associate.
                            List<WifiConfiguration> wifimanagerlist = wifi.getConfiguredNetworks();
                            config_handle = false;
                            if (wifimanagerlist != null) {
                                for (WifiConfiguration config : wifimanagerlist) {
                                    if (!config.SSID.contains(current_ssid)) {
                                        wifi.removeNetwork(config.networkId);
                                    } else {
                                        wifi.disconnect();
                                        wifi.enableNetwork(config.networkId, true);
                                        wifi.reconnect();
                                        Log.i(TAG, "WiFi Connect to SSID: " + current_ssid + " Passphrase: " + current_ssid);
                                        try {
                                            Thread.sleep(10000);
                                        } catch (InterruptedException e) {
                                            Log.e(TAG, "Thread Failed to Sleep");
                                        }
                                        config_handle = true;
                                    }
                                }
                            }
                            // When no saved network matched, a WPA/WPA2-PSK configuration is added
                            // but not enabled here. On the next pass, 2 s later, the list contains
                            // it and the matching branch enables it.
                            if (config_handle == false) {  // Make new SSID Configuration
                                WifiConfiguration config = new WifiConfiguration();
                                config.status = WifiConfiguration.Status.ENABLED;
                                config.SSID = "\"" + current_ssid + "\"";   //Must be in double quotes to tell system this is an ASCII SSID
                                config.preSharedKey = "\"" + current_ssid + "\"";//Must be in double quotes to tell system this is an ASCII PW
                                config.status = WifiConfiguration.Status.ENABLED;
                                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                                config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                                config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                                wifi.addNetwork(config);
                            }
                        }
                    }else {
                        mTcp_alive=TCP_PORT_FAIL;
                    }

                }
                try{
                    // Pause between passes in both branches; the TCP phase returns here only when
                    // it ends or a write fails.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    Log.e(TAG, "Thread Failed to Sleep");
                }
            }
        }


        /**
         * Called from UpdateVarViaTcp on the background thread while the loop's socket is open; a
         * write failure is only logged and counts no attempt.
         */
        public void Update_TCP_Data(byte[] tcp_buf,int size){
            // Stores the caller's array and size as the transmit data, and sends it on the open
            // socket.
            tx = tcp_buf;
            this.tx_size=size;
            try {
                nos.write(tx, 0, tx_size);
            } catch (IOException e) {
                Log.e(TAG, "TCP Port Failed to Write Stream", e);
            }
        }
        @Override
        protected void onCancelled() {
            // Only logs; nothing in this class cancels the task.
            Log.i(TAG, "Async Thread Cancelled.");

        }
    }

}
