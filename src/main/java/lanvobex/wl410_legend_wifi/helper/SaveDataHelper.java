/*
 * Copies the app's settings between the GlobalVariables application object and Android
 * SharedPreferences, and logs a CSV snapshot of them. The constructor binds one main preferences
 * file. ReadData loads every stored setting from it into the shared object and then clamps
 * out-of-range values. WriteData stores the same set back, commits, and appends header and value
 * rows to two CSV logs. ReadProfile and WriteProfile move only the per-loop arrays to or from a
 * second, named file under the same keys, and every array is spread over one key per element by
 * the private Read and Write helpers.
 */
package lanvobex.wl410_legend_wifi.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Locale;

public class SaveDataHelper {
	private static final String TAG = "Save_Data";

	private Context mMainAct;
	/**
	 * Reads fill this object's existing arrays in place rather than replacing them, so each array
	 * must already be allocated with at least the sizes passed to the helpers below.
	 */
	protected GlobalVariables MyVar;
	
	/**
	 * The main preferences file, opened once here; ReadData and WriteData use it, while the
	 * profile methods open their named file on each call.
	 */
	SharedPreferences settings;
	
	public SaveDataHelper(Context context, String Prefname){
		mMainAct = context;
		
		// The cast requires the application object to be a GlobalVariables, otherwise the
		// constructor throws ClassCastException.
		MyVar = ((GlobalVariables)mMainAct.getApplicationContext());
		
		// Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
		settings = mMainAct.getSharedPreferences(Prefname, 0);
	}
	
	/**
	 * Each getter returns its second argument when the key is absent, so on a first run the
	 * scalars take those defaults, for example RUNVAR 15, SPEEDCAL 100, OFFDELAY 60 and UNITS
	 * true.
	 */
	public void ReadData(){
		
		// read individual data
		MyVar.mRunVariance = settings.getInt("RUNVAR", 15);
		MyVar.mTestSpeed = settings.getInt("TESTSPEED", 0);
		
		
		MyVar.mExtWorkSrc = settings.getBoolean("WORKSRC", false);			// work switch source
		MyVar.mExtWorkEn = settings.getBoolean("WORKEN", false);			// work switch usage
		MyVar.mSpdInstalled = settings.getInt("SPEEDTYPE", 0);				// the type of speed sensor used
		MyVar.mSpdCal =  settings.getFloat("SPEEDCAL", 100);				// calibration factor for speed sensor
		MyVar.mPolarity = settings.getBoolean("POLARITY", false);			// work switch polarity
		MyVar.mGpsEnable = settings.getBoolean("GPSEN", false);				// is the GPS receiver turned on
		MyVar.mErrHist = settings.getInt("ERRHIST", 5);
		MyVar.mErrBuff = settings.getInt("ERRBUFF", 5);
		MyVar.mSectType = settings.getInt("SECTYPE",0);
		MyVar.mSectLogic = settings.getInt("SECTLOG",0);
		MyVar.mTurnOffDelay = settings.getInt("OFFDELAY",60);
		MyVar.mSSIDSerial = settings.getString("ECUSSID", "0");
		
		
		// Read Arrays
		ReadIntArray(settings, MyVar.mSens,GlobalVariables.MAX_LOOP, "SENS");
		// Array keys here must match WriteData exactly, prefix and element count alike; an element
		// whose key is absent reads as 0, 0.0, the text "0" or false depending on its type.
		ReadFloatArray(settings, MyVar.mLpCalRate,GlobalVariables.MAX_LOOP,"LOOPCAL");
		ReadIntArray(settings, MyVar.mLpType, GlobalVariables.MAX_LOOP,"LOOPTYPE");
		ReadIntArray(settings, MyVar.mRateHi, GlobalVariables.MAX_LOOP,"LOOPHI");
		ReadIntArray(settings, MyVar.mRateLo,GlobalVariables.MAX_LOOP, "LOOPLO");
		ReadIntArray(settings, MyVar.mSeedDelay,GlobalVariables.MAX_LOOP, "LOOPDELAY");
		ReadIntArray(settings, MyVar.mLpInpCnt, GlobalVariables.MAX_LOOP,"LOOPCNT");
		ReadIntArray(settings, MyVar.mRowCnt, GlobalVariables.MAX_LOOP,"ROWCNT");
		ReadIntArray(settings, MyVar.mSensorCnt, GlobalVariables.MAX_LOOP,"SNRCNT");
		ReadFloatArray(settings, MyVar.mRateWiz,GlobalVariables.MAX_LOOP, "LOOPWIZ");
		ReadStringArray(settings, MyVar.mName, GlobalVariables.MAX_LOOP,"LOOPNAME");
				
		ReadStringArray(settings,MyVar.mProdName,GlobalVariables.MAX_PROD, "PRODNAME");
		ReadIntArray(settings,MyVar.mProdSens,GlobalVariables.MAX_PROD,"PRODSENS");
		ReadIntArray(settings,MyVar.mProdHigh,GlobalVariables.MAX_PROD,"PRODHIGH");
		ReadIntArray(settings,MyVar.mProdLow,GlobalVariables.MAX_PROD, "PRODLOW");
		ReadFloatArray(settings,MyVar.mProdRate,GlobalVariables.MAX_PROD,"PRODRATE");
		ReadFloatArray(settings,MyVar.mProdWiz,GlobalVariables.MAX_PROD,"PRODWIZ");
		
		// LOOPTOWER is a MAX_LOOP by MAX_TOWER grid stored as one int key per cell.
		ReadIntArrayArray(settings, MyVar.mTowerSnrCnt, GlobalVariables.MAX_LOOP, GlobalVariables.MAX_TOWER, "LOOPTOWER");
		
		MyVar.mSysunit = settings.getBoolean("UNITS", true);
		
		// Read More
		MyVar.mSMART = settings.getBoolean("SMART", false);
		MyVar.mTDEnable = settings.getInt("TDENABLE", 0);
		// The TD and PSI arrays use a fixed count of 4 rather than a GlobalVariables constant, on
		// both the read and the write side.
		ReadFloatArray(settings, MyVar.mTDSenRate, 4,"TDSENS");
		ReadBooleanArray(settings, MyVar.mPsiEnable,4,"PSIEN");
		ReadBooleanArray(settings, MyVar.mPsiLogic, 4,"PSILOGIC");
		
		
		// Read More 2
		ReadIntArrayArray(settings, MyVar.snrrun, GlobalVariables.MAX_LOOP, GlobalVariables.MAX_SENSOR, "SNRRUN");
		ReadIntArrayArray(settings, MyVar.snrsct, GlobalVariables.MAX_LOOP, GlobalVariables.MAX_SENSOR, "SNRSCT");
		ReadFloatArray(settings, MyVar.mLpMaxRate, GlobalVariables.MAX_LOOP,"LOOPMAXRATE");
		ReadFloatArray(settings, MyVar.mLpMinRate, GlobalVariables.MAX_LOOP,"LOOPMINRATE");
		
		// error check
		DataCheck();
		
		// Clamping runs only after all arrays are read, so a bad stored value is corrected in
		// memory but stays in the file until the next WriteData.
		Log.i(TAG, "Data Read Complete");
	}
	
	/**
	 * Loads only the loop arrays, tower counts, sensor grids and loop rate limits, with the same
	 * keys as the main file. Unlike ReadData it runs no DataCheck, so values reach MyVar as
	 * stored, and scalars, loop names and product arrays keep their current values.
	 */
	public void ReadProfile(String Prefname){
		// A name never written yields empty preferences, so every element read below falls back to
		// 0.
		SharedPreferences proSettings = mMainAct.getSharedPreferences(Prefname, 0);
		
		// Read Arrays Loop info 
		ReadIntArray(proSettings, MyVar.mSens,GlobalVariables.MAX_LOOP, "SENS");
		ReadFloatArray(proSettings, MyVar.mLpCalRate,GlobalVariables.MAX_LOOP,"LOOPCAL");
		ReadIntArray(proSettings, MyVar.mLpType, GlobalVariables.MAX_LOOP,"LOOPTYPE");
		ReadIntArray(proSettings, MyVar.mRateHi, GlobalVariables.MAX_LOOP,"LOOPHI");
		ReadIntArray(proSettings, MyVar.mRateLo,GlobalVariables.MAX_LOOP, "LOOPLO");
		ReadIntArray(proSettings, MyVar.mSeedDelay,GlobalVariables.MAX_LOOP, "LOOPDELAY");
		ReadIntArray(proSettings, MyVar.mLpInpCnt, GlobalVariables.MAX_LOOP,"LOOPCNT");
		ReadIntArray(proSettings, MyVar.mRowCnt, GlobalVariables.MAX_LOOP,"ROWCNT");
		ReadIntArray(proSettings, MyVar.mSensorCnt, GlobalVariables.MAX_LOOP,"SNRCNT");
		ReadFloatArray(proSettings, MyVar.mRateWiz,GlobalVariables.MAX_LOOP, "LOOPWIZ");
		
		ReadIntArrayArray(proSettings, MyVar.mTowerSnrCnt, GlobalVariables.MAX_LOOP, GlobalVariables.MAX_TOWER, "LOOPTOWER");
		
		ReadIntArrayArray(proSettings, MyVar.snrrun, GlobalVariables.MAX_LOOP, GlobalVariables.MAX_SENSOR, "SNRRUN");
		ReadIntArrayArray(proSettings, MyVar.snrsct, GlobalVariables.MAX_LOOP, GlobalVariables.MAX_SENSOR, "SNRSCT");
		ReadFloatArray(proSettings, MyVar.mLpMaxRate, GlobalVariables.MAX_LOOP, "LOOPMAXRATE");
		ReadFloatArray(proSettings, MyVar.mLpMinRate, GlobalVariables.MAX_LOOP, "LOOPMINRATE");
		
		Log.i(TAG, "Profile Read Complete");
	}
	
	/**
	 * All puts are staged on one editor and land together on commit, so an exception thrown before
	 * the commit leaves the file as it was.
	 */
	public void WriteData(){
		SharedPreferences.Editor editor= settings.edit();
		
		//Write individual data
		editor.putInt("RUNVAR", MyVar.mRunVariance);
		editor.putInt("TESTSPEED",MyVar.mTestSpeed);
		
		editor.putBoolean("WORKSRC", MyVar.mExtWorkSrc);
		editor.putBoolean("WORKEN", MyVar.mExtWorkEn);
		editor.putBoolean("POLARITY", MyVar.mPolarity);
		editor.putBoolean("GPSEN", MyVar.mGpsEnable);
		editor.putInt("SPEEDTYPE", MyVar.mSpdInstalled);
		editor.putFloat("SPEEDCAL", MyVar.mSpdCal);
		editor.putInt("ERRHIST", MyVar.mErrHist);
		editor.putInt("ERRBUFF", MyVar.mErrBuff);
		editor.putInt("SECTYPE", MyVar.mSectType);
		editor.putInt("OFFDELAY", MyVar.mTurnOffDelay);
		editor.putInt("SECTLOG", MyVar.mSectLogic);
		editor.putString("ECUSSID", MyVar.mSSIDSerial);
		
		
		// Write Arrays
		WriteIntArray(editor, MyVar.mSens,GlobalVariables.MAX_LOOP, "SENS");
		WriteFloatArray(editor, MyVar.mLpCalRate,GlobalVariables.MAX_LOOP,"LOOPCAL");
		WriteIntArray(editor, MyVar.mLpType, GlobalVariables.MAX_LOOP,"LOOPTYPE");
		WriteIntArray(editor,MyVar.mRateHi,GlobalVariables.MAX_LOOP,"LOOPHI");
		WriteIntArray(editor,MyVar.mRateLo,GlobalVariables.MAX_LOOP, "LOOPLO");
		WriteIntArray(editor,MyVar.mSeedDelay,GlobalVariables.MAX_LOOP, "LOOPDELAY");
		WriteIntArray(editor,MyVar.mLpInpCnt, GlobalVariables.MAX_LOOP,"LOOPCNT");
		WriteIntArray(editor, MyVar.mRowCnt, GlobalVariables.MAX_LOOP,"ROWCNT");
		WriteIntArray(editor, MyVar.mSensorCnt, GlobalVariables.MAX_LOOP,"SNRCNT");
		WriteFloatArray(editor, MyVar.mRateWiz,GlobalVariables.MAX_LOOP, "LOOPWIZ");		
		WriteStringArray(editor,MyVar.mName,GlobalVariables.MAX_LOOP, "LOOPNAME");
		
		WriteStringArray(editor,MyVar.mProdName,GlobalVariables.MAX_PROD, "PRODNAME");
		WriteIntArray(editor,MyVar.mProdSens,GlobalVariables.MAX_PROD,"PRODSENS");
		WriteIntArray(editor,MyVar.mProdHigh,GlobalVariables.MAX_PROD,"PRODHIGH");
		WriteIntArray(editor,MyVar.mProdLow,GlobalVariables.MAX_PROD, "PRODLOW");
		WriteFloatArray(editor,MyVar.mProdRate,GlobalVariables.MAX_PROD,"PRODRATE");
		WriteFloatArray(editor,MyVar.mProdWiz,GlobalVariables.MAX_PROD,"PRODWIZ");
		WriteIntArrayArray(editor, MyVar.mTowerSnrCnt, GlobalVariables.MAX_LOOP, GlobalVariables.MAX_TOWER, "LOOPTOWER");
		
		editor.putBoolean("UNITS", MyVar.mSysunit);
		
		// Write More
		editor.putBoolean("SMART", MyVar.mSMART);
		editor.putInt("TDENABLE", MyVar.mTDEnable);
		WriteFloatArray(editor, MyVar.mTDSenRate, 4, "TDSENS");
		WriteBooleanArray(editor, MyVar.mPsiEnable,4,"PSIEN");
		WriteBooleanArray(editor, MyVar.mPsiLogic, 4,"PSILOGIC");
		
		// Write More 2
		WriteIntArrayArray(editor, MyVar.snrrun, GlobalVariables.MAX_LOOP, GlobalVariables.MAX_SENSOR, "SNRRUN");
		WriteIntArrayArray(editor, MyVar.snrsct, GlobalVariables.MAX_LOOP, GlobalVariables.MAX_SENSOR, "SNRSCT");
		WriteFloatArray(editor, MyVar.mLpMaxRate, GlobalVariables.MAX_LOOP, "LOOPMAXRATE");
		WriteFloatArray(editor, MyVar.mLpMinRate, GlobalVariables.MAX_LOOP, "LOOPMINRATE");
		
		// Save the edits
		editor.commit();
		// commit above writes to disk synchronously on the calling thread, so this message follows
		// the finished write.
		Log.i(TAG, "Data Save Complete");
		
		// add to log
		MyVar.mFileService.write_logg("SENS1,SENS2,TESTSPEED,WORKSRC,WORKEN,POLARITY,SPEEDEN,SPEEDCAL,LOOP1DELAY,LOOP2DELAY,LOOP1HI,LOOP2HI,LOOP1LO,LOOP2LO,LOOP1CNT,LOOP2CNT,RATE1WIZ,RATE2WIZ,LOOP1NAME,LOOP2NAME,ERRHIST,ERRBUFF,ECUSSID,LOOP1TOWER1,LOOP1TOWER2,LOOP1TOWER3,LOOP1TOWER4,LOOP1TOWER5,LOOP1TOWER6,LOOP1TOWER7,LOOP1TOWER8,LOOP1TOWER9,LOOP1TOWER10,LOOP1TOWER11,LOOP1TOWER12,LOOP2TOWER1,LOOP2TOWER2,LOOP2TOWER3,LOOP2TOWER4,LOOP2TOWER5,LOOP2TOWER6,LOOP2TOWER7,LOOP2TOWER8,LOOP2TOWER9,LOOP2TOWER10,LOOP2TOWER11,LOOP2TOWER12", "SaveValues.csv", false, false);
		// Values follow the header columns in order, and indices up to [1][11] require MAX_LOOP of
		// at least 2 and MAX_TOWER of at least 12. Locale.US fixes the decimal point, so an
		// mSpdCal of 100 prints as 100.000 and booleans print as true or false. The CNT columns
		// take mSnrCnt and the ECUSSID column takes mWifiService.current_ssid.
		MyVar.mFileService.write_logg(	String.format(Locale.US, "%d,%d,%d,%b,%b,%b,%d,%.3f,%d,%d,%d,%d,%d,%d,%d,%d,%.5f,%.5f,%s,%s,%d,%d,%s,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d",
						MyVar.mSens[0], MyVar.mSens[1], MyVar.mTestSpeed,
						MyVar.mExtWorkSrc, MyVar.mExtWorkEn, MyVar.mPolarity, MyVar.mSpdInstalled, MyVar.mSpdCal,
						MyVar.mSeedDelay[0], MyVar.mSeedDelay[1], MyVar.mRateHi[0], MyVar.mRateHi[1], MyVar.mRateLo[0], MyVar.mRateLo[1], MyVar.mSnrCnt[0], MyVar.mSnrCnt[1],
						MyVar.mRateWiz[0], MyVar.mRateWiz[1], MyVar.mName[0], MyVar.mName[1],
						MyVar.mErrHist, MyVar.mErrBuff, MyVar.mWifiService.current_ssid,
						MyVar.mTowerSnrCnt[0][0], MyVar.mTowerSnrCnt[0][1], MyVar.mTowerSnrCnt[0][2], MyVar.mTowerSnrCnt[0][3], MyVar.mTowerSnrCnt[0][4], MyVar.mTowerSnrCnt[0][5], MyVar.mTowerSnrCnt[0][6], MyVar.mTowerSnrCnt[0][7], MyVar.mTowerSnrCnt[0][8], MyVar.mTowerSnrCnt[0][9], MyVar.mTowerSnrCnt[0][10], MyVar.mTowerSnrCnt[0][11],
						MyVar.mTowerSnrCnt[1][0], MyVar.mTowerSnrCnt[1][1], MyVar.mTowerSnrCnt[1][2], MyVar.mTowerSnrCnt[1][3], MyVar.mTowerSnrCnt[1][4], MyVar.mTowerSnrCnt[1][5], MyVar.mTowerSnrCnt[1][6], MyVar.mTowerSnrCnt[1][7], MyVar.mTowerSnrCnt[1][8], MyVar.mTowerSnrCnt[1][9], MyVar.mTowerSnrCnt[1][10], MyVar.mTowerSnrCnt[1][11]), "SaveValues.csv", true, false);
		
		
		
		
		// Products are logged by fixed indices 0 to 9, so the product arrays must hold at least
		// ten entries; mProdWiz is saved to preferences but has no column here.
		MyVar.mFileService.write_logg("PRODNAME1,PRODSENS1,PRODHIGH1,PRODLOW1,PRODRATE1,PRODNAME2,PRODSENS2,PRODHIGH2,PRODLOW2,PRODRATE2,PRODNAME3,PRODSENS3,PRODHIGH3,PRODLOW3,PRODRATE3,PRODNAME4,PRODSENS4,PRODHIGH4,PRODLOW4,PRODRATE4,PRODNAME5,PRODSENS5,PRODHIGH5,PRODLOW5,PRODRATE5,PRODNAME6,PRODSENS6,PRODHIGH6,PRODLOW6,PRODRATE6,PRODNAME7,PRODSENS7,PRODHIGH7,PRODLOW7,PRODRATE7,PRODNAME8,PRODSENS8,PRODHIGH8,PRODLOW8,PRODRATE8,PRODNAME9,PRODSENS9,PRODHIGH9,PRODLOW9,PRODRATE9,PRODNAME10,PRODSENS10,PRODHIGH10,PRODLOW10,PRODRATE10", "ProdStored.csv", false, false);
		// Each group of five format specifiers matches one product's name, sensitivity, high, low
		// and rate, in that order. Decimals take a point in every locale, so no comma splits a
		// column.
		MyVar.mFileService.write_logg(	String.format(Locale.US, "%s,%d,%d,%d,%.5f,%s,%d,%d,%d,%.5f,%s,%d,%d,%d,%.5f,%s,%d,%d,%d,%.5f,%s,%d,%d,%d,%.5f,%s,%d,%d,%d,%.5f,%s,%d,%d,%d,%.5f,%s,%d,%d,%d,%.5f,%s,%d,%d,%d,%.5f,%s,%d,%d,%d,%.5f",
						MyVar.mProdName[0], MyVar.mProdSens[0], MyVar.mProdHigh[0],MyVar.mProdLow[0], MyVar.mProdRate[0],
						MyVar.mProdName[1], MyVar.mProdSens[1], MyVar.mProdHigh[1],MyVar.mProdLow[1], MyVar.mProdRate[1],
						MyVar.mProdName[2], MyVar.mProdSens[2], MyVar.mProdHigh[2],MyVar.mProdLow[2], MyVar.mProdRate[2],
						MyVar.mProdName[3], MyVar.mProdSens[3], MyVar.mProdHigh[3],MyVar.mProdLow[3], MyVar.mProdRate[3],
						MyVar.mProdName[4], MyVar.mProdSens[4], MyVar.mProdHigh[4],MyVar.mProdLow[4], MyVar.mProdRate[4],
						MyVar.mProdName[5], MyVar.mProdSens[5], MyVar.mProdHigh[5],MyVar.mProdLow[5], MyVar.mProdRate[5],
						MyVar.mProdName[6], MyVar.mProdSens[6], MyVar.mProdHigh[6],MyVar.mProdLow[6], MyVar.mProdRate[6],
						MyVar.mProdName[7], MyVar.mProdSens[7], MyVar.mProdHigh[7],MyVar.mProdLow[7], MyVar.mProdRate[7],
						MyVar.mProdName[8], MyVar.mProdSens[8], MyVar.mProdHigh[8],MyVar.mProdLow[8], MyVar.mProdRate[8],
						MyVar.mProdName[9], MyVar.mProdSens[9], MyVar.mProdHigh[9],MyVar.mProdLow[9], MyVar.mProdRate[9]), "ProdStored.csv", true, false);
		Log.i(TAG, "Save Log Complete");
	}
	
	/**
	 * Writes exactly the arrays ReadProfile reads, under the same keys, so the two lists must
	 * change together; loop names, products and scalars are not part of a profile.
	 */
	public void WriteProfile(String Prefname){
		SharedPreferences proSettings = mMainAct.getSharedPreferences(Prefname, 0);
		SharedPreferences.Editor proed = proSettings.edit();
		//Write Arrays of Loop info
		WriteIntArray(proed, MyVar.mSens,GlobalVariables.MAX_LOOP, "SENS");
		WriteFloatArray(proed, MyVar.mLpCalRate,GlobalVariables.MAX_LOOP,"LOOPCAL");
		WriteIntArray(proed, MyVar.mLpType, GlobalVariables.MAX_LOOP,"LOOPTYPE");
		WriteIntArray(proed,MyVar.mRateHi,GlobalVariables.MAX_LOOP,"LOOPHI");
		WriteIntArray(proed,MyVar.mRateLo,GlobalVariables.MAX_LOOP, "LOOPLO");
		WriteIntArray(proed,MyVar.mSeedDelay,GlobalVariables.MAX_LOOP, "LOOPDELAY");
		WriteIntArray(proed,MyVar.mLpInpCnt, GlobalVariables.MAX_LOOP,"LOOPCNT");
		WriteIntArray(proed, MyVar.mRowCnt, GlobalVariables.MAX_LOOP,"ROWCNT");
		WriteIntArray(proed, MyVar.mSensorCnt, GlobalVariables.MAX_LOOP,"SNRCNT");
		WriteFloatArray(proed, MyVar.mRateWiz,GlobalVariables.MAX_LOOP, "LOOPWIZ");
		WriteIntArrayArray(proed,MyVar.mTowerSnrCnt, GlobalVariables.MAX_LOOP, GlobalVariables.MAX_TOWER, "LOOPTOWER");
		
		//Write More2
		WriteIntArrayArray(proed,MyVar.snrrun, GlobalVariables.MAX_LOOP, GlobalVariables.MAX_SENSOR, "SNRRUN");
		WriteIntArrayArray(proed,MyVar.snrsct, GlobalVariables.MAX_LOOP, GlobalVariables.MAX_SENSOR, "SNRSCT");
		WriteFloatArray(proed, MyVar.mLpMaxRate,GlobalVariables.MAX_LOOP,"LOOPMAXRATE");
		WriteFloatArray(proed, MyVar.mLpMinRate,GlobalVariables.MAX_LOOP,"LOOPMINRATE");
		
		// Save the edits
		proed.commit();
		Log.i(TAG, "Profile Save Complete");

	}
	
	/******************************* Error Checks ******************************************/
	private void DataCheck(){
		// Clamps each loop's values to allowed ranges and resets product 0, editing MyVar in
		// place. For example, a missing LOOPDELAY reads as 0, fails the 1 to 30 test and becomes
		// 10, while a missing LOOPCNT reads as 0 and stays 0. A NaN calibration rate fails both
		// comparisons and is kept.
		for(int i=0; i<GlobalVariables.MAX_LOOP; i++){
			// Sections being used on extra rows
			if((MyVar.mLpInpCnt[i]<0)||(MyVar.mLpInpCnt[i]>GlobalVariables.MAX_SENSOR)){
				// An input count outside 0 to MAX_SENSOR is set to the maximum, not to 0.
				MyVar.mLpInpCnt[i]=GlobalVariables.MAX_SENSOR;
			}
			
			if((MyVar.mSeedDelay[i]<1)||(MyVar.mSeedDelay[i]>30)){
				MyVar.mSeedDelay[i] = 10;
			}
			
			if((MyVar.mLpCalRate[i]<0)||(MyVar.mLpCalRate[i]>999999)){
				MyVar.mLpCalRate[i] = 100.0f;
			}
			
			if((MyVar.mRateHi[i]<0)||(MyVar.mRateHi[i]>999999)){
				MyVar.mRateHi[i]=0;
			}
			
			if((MyVar.mRateLo[i]<0)||(MyVar.mRateLo[i]>999999)){
				MyVar.mRateLo[i]=0;
			}
			
			// mSens indexes mSensTbl, so it must lie between 0 and the table length minus one;
			// anything else falls back to entry 0.
			if((MyVar.mSens[i]<0)||(MyVar.mSens[i]>=MyVar.mSensTbl.length)){
				MyVar.mSens[i]=0;
			}
			
			// Sections being used on extra rows
			for(int j=0;j<GlobalVariables.MAX_TOWER;j++){
				// A negative tower count or one above MAX_SENSOR is zeroed, not capped.
				if((MyVar.mTowerSnrCnt[i][j]<0)||(MyVar.mTowerSnrCnt[i][j]>GlobalVariables.MAX_SENSOR)){
					MyVar.mTowerSnrCnt[i][j]=0;
				}
			}
			
			for(int j=0; j<GlobalVariables.MAX_SENSOR;j++){
				// The null test means these elements are Boolean objects. The condition holds for
				// null, false and true alike, so every flag in the row ends up true; mSnrIgnore
				// has no preferences key in this class.
				if((MyVar.mSnrIgnore[i][j]==null)||(!MyVar.mSnrIgnore[i][j])||(MyVar.mSnrIgnore[i][j])){
					MyVar.mSnrIgnore[i][j] = true;
				}
			}
			
		}
		
		// Product 0 is overwritten with these fixed values on every ReadData, so whatever was
		// stored under its keys is replaced in memory and saved over on the next WriteData.
		MyVar.mProdName[0] = "default";
		MyVar.mProdSens[0] = 1;
		MyVar.mProdHigh[0] = 200;
		MyVar.mProdLow[0] = 25;
		MyVar.mProdRate[0] = 100.0f;
		MyVar.mProdWiz[0] = 1.0f;
		
	}
	
/***************************Write Below*****************************************************************/	
	
	private void WriteIntArray(SharedPreferences.Editor ed, int[] arr, int sizeone, String str){
		// Stores element i under the prefix followed by i, for example SENS0 and SENS1; arr must
		// hold at least sizeone elements or this throws ArrayIndexOutOfBoundsException.
		for(int i=0; i<sizeone; i++){
			ed.putInt(str + i, arr[i]);
		}
	}
	
	private void WriteIntArrayArray(SharedPreferences.Editor ed, int[][] arr, int sizeone, int sizetwo, String str){
		for(int i=0; i<sizeone; i++){
			for(int j=0; j<sizetwo; j++){
				// Because str is a String, i and j are appended as text, not summed, so i=1 and
				// j=2 give SNRRUN12. ReadIntArrayArray builds keys the same way, and both must
				// change together or stored grids stop loading.
				ed.putInt(str + i+j, arr[i][j]);
			}
		}
	}
	
	/**
	 * Same key scheme with three indices appended as text, so indices 1, 0 and 3 give the prefix
	 * followed by 103.
	 */
	private void WriteIntArrayArrayArray(SharedPreferences.Editor ed, int[][][] arr, int sizeone, int sizetwo, int sizethree, String str){
		for(int i=0; i<sizeone; i++){
			for(int j=0; j<sizetwo; j++){
				for(int k=0; k<sizethree; k++){
					ed.putInt(str + i+j+k, arr[i][j][k]);
				}
			}
		}
	}
	
	/**
	 * Same single-index key scheme as WriteIntArray, for float values.
	 */
	private void WriteFloatArray(SharedPreferences.Editor ed, float[] arr, int sizeone, String str){
		for(int i=0; i<sizeone; i++){
			ed.putFloat(str + i, arr[i]);
		}
	}
	
	private void WriteStringArray(SharedPreferences.Editor ed, String[] arr, int sizeone, String str){
		for(int i=0; i<sizeone; i++){
			// Passing a null element to putString removes that key, so it reads back later as the
			// text "0".
			ed.putString(str + i, arr[i]);
		}
	}
	
	private void WriteBooleanArray(SharedPreferences.Editor ed, boolean[] arr, int sizeone, String str){
		for(int i=0; i<sizeone; i++){
			ed.putBoolean(str + i, arr[i]);
		}
	}
	
/*******************************Read Below********************************************************************/	
	
	private void ReadIntArray(SharedPreferences ed, int[] arr, int sizeone, String string){
		// Each absent key gives 0; a key stored under another type makes getInt throw
		// ClassCastException.
		for(int i=0; i<sizeone; i++){
			arr[i] = ed.getInt(string + i, 0);
		}
	}
	
	private void ReadIntArrayArray(SharedPreferences ed, int[][] arr, int sizeone, int sizetwo, String string){
		for(int i=0; i<sizeone; i++){
			for(int j=0; j<sizetwo; j++){
				// Keys are built as in WriteIntArrayArray, with both indices appended as text.
				arr[i][j] = ed.getInt(string + i + j, 0);
			}
		}
	}
	
	private void ReadIntArrayArrayArray(SharedPreferences ed, int[][][] arr, int sizeone, int sizetwo, int sizethree, String string){
		for(int i=0; i<sizeone; i++){
			for(int j=0; j<sizetwo; j++){
				for(int k=0; k<sizethree; k++){
					arr[i][j][k] = ed.getInt(string + i + j + k, 0);
				}
			}
		}
	}
	
	private void ReadFloatArray(SharedPreferences ed, float[] arr, int sizeone, String string){
		for(int i=0; i<sizeone; i++){
			// Absent keys give 0.0, so a missing LOOPCAL reads as 0 and passes DataCheck
			// unchanged, since only values below 0 or above 999999 are reset.
			arr[i] = ed.getFloat(string + i, 0);
		}
	}
	
	private void ReadStringArray(SharedPreferences ed, String[] arr, int sizeone, String string){
		for(int i=0; i<sizeone; i++){
			// An absent name reads as the text "0", not as null or an empty string.
			arr[i] = ed.getString(string + i, "0");
		}
	}
	
	private void ReadBooleanArray(SharedPreferences ed, boolean[] arr, int sizeone, String string){
		for(int i=0; i<sizeone; i++){
			// An absent flag reads as false.
			arr[i] = ed.getBoolean(string+i, false);
		}
	}
	
}
