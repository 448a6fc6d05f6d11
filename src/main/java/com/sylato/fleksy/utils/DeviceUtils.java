/*
 * Static helpers that answer questions about the running device and app: screen size and tablet
 * class, SDK level, manufacturer, input method state, network reachability, the user's profile
 * name, package signatures and MD5 digests of files and assets. Most methods read platform state
 * at call time. The exceptions are the model-name map, built once in a static block, and the
 * lower-cased manufacturer, cached in a static field when the class loads. Several checks build on
 * others: isSpecialDevice and needsCompatLayout call isTablet, and checkNetworkConnected delegates
 * to isNetworkAvailable. PackageSignature only carries the results of getPackageSignature.
 */
package com.sylato.fleksy.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.analytics.EventTracker;
import com.sylato.fleksy.utils.billing.InventoryManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public final class DeviceUtils {
    private static final String LOG_TAG = "FLInfo";

    /**
     * Holds one package signature as colon-separated upper-case SHA and MD5 hex strings plus the
     * Signature's hashCode; hash starts at -1, but the only constructor overwrites it.
     */
    public static final class PackageSignature {
        public String sha;
        public String md5;
        public int hash = -1;

        public PackageSignature(String sha1, String md5,int hashCode) {
            this.sha = sha1;
            this.md5 = md5;
            this.hash = hashCode;
        }
    }

    /**
     * Thresholds in dp, compared against Configuration.smallestScreenWidthDp.
     */
    private final static int TABLET_SW_600 = 600,TABLET_SW_720 = 720;     // Layout identifiers
	/**
	 * Upper bounds in dp for isSmallScreen; both width and height must be within them.
	 */
	private final static int SMALL_SCREEN_WIDTH = 320, SMALL_SCREEN_HEIGHT = 426;

	/**
	 * Model-number fragments mapped to display names; once the static block has filled it, it is
	 * wrapped unmodifiable and read-only from then on.
	 */
	private static Map<String, String> deviceNames;
	static {
	    Map<String, String> aMap = new HashMap<>();
	    aMap.put("SM-G900", "S5");
	    aMap.put("SM-G920", "S6");
	    aMap.put("SM-G925", "S6 Edge");
	    aMap.put("SM-N910", "Note 4");
	    aMap.put("SM-N915", "Note Edge");
	    aMap.put("SM-T800", "Tab S");
	    aMap.put("SM-T805", "Tab S");
		aMap.put("SM-T700", "Tab S");
		aMap.put("SM-T705", "Tab S");


	    deviceNames = Collections.unmodifiableMap(aMap);
	}

	/**
	 * Resolve model number into marketing name
	 */
	public static String findDeviceName(String model) {
		if (model != null) {
			for (String key : deviceNames.keySet()) {
				// Matches by substring, so a model such as SM-G900F is found through key SM-G900;
				// the returned name ends in a space, while a null or unmatched model gives the
				// empty string.
				if (model.contains(key)) {
					return deviceNames.get(key) + " ";
				}
			}
		}
		return "";

	}

	public static boolean isSpecialDevice() {
		// Lower-casing Build.MODEL makes the substring checks ignore case; any tablet also counts
		// as special through isTablet.
		String model = Build.MODEL.toLowerCase();
		return model.contains("nexus 4") || model.contains("gt-n7100") || isTablet();
	}

	/**
	 * Get the current app version code
	 *
	 * @param context The Android context
	 * @return The version code
	 */
	public static int getVersionCode(final Context context) {

		final PackageInfo info = getPackageInfo2(context);
		// -1 signals that the package info could not be read.
		return (info != null) ? info.versionCode : -1;
	}

	/**
	 * Get the current app version name
	 *
	 * @param context The Android context
	 * @return The version name
	 */
	public static String getVersionName(final Context context) {
		final PackageInfo info = getPackageInfo2(context);
		// "n/a" is returned when the package info could not be read.
		return (info != null) ? info.versionName : "n/a";
	}

	/**
	 * Get the current app installed package info.
	 *
	 * @param context The Android context
	 * @return The package info record
	 */
	private static PackageInfo getPackageInfo2(final Context context) {

		PackageInfo info = null;

		try {
			// Flag 0 requests no optional fields; NameNotFoundException is swallowed and yields
			// null, which both version getters turn into their fallback values.
			info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException ignored) {
		}

		return info;
	}

	/**
	 * Get the current app package name
	 *
	 * @param context The Android context
	 * @return The package name
	 */
	public static String getPackageName2(final Context context) {

		return context.getPackageName();
	}

	/**
	 * Check whether the current app package is the keyboard package
	 *
	 * @param context The Android context
	 * @return True if the package names match
	 */
	public static boolean isFleksyPackage(final Context context) {

		// Exact match against the keyboard's own package id, so the same code installed under
		// another application id returns false.
		return "com.sylato.fleksy.kb".equals(context.getPackageName());
	}

	/**
	 * Get the download progress broadcast event action. Filtered by package
	 * name for intent scope.
	 *
	 * @param context The Android context
	 * @return The broadcast event action
	 */
	public static String getProgressEventAction(final Context context) {

		// Prefixing the package name keeps the action specific to this app; a null context yields
		// the empty string instead of throwing.
		return (context == null) ? ""
				: context.getPackageName() + ".FILE_DOWNLOAD_PROGRESS_EVENT";
	}
    
	public static int getBottomInset(Context context) {

	    // Takes the smaller of the space left below the keyboard and the configured inset; e.g.
	    // screen 1920 minus keyboard 1000 leaves 920, so an inset of 100 gives 100. The result
	    // goes negative when the keyboard is taller than the screen.
	    return Math.min(getScreenHeight(context) - FLVars.getTotalKeyboardSize(), FLVars.getInsetSize());
	}

	public static int getScreenWidth(Context context) {
		
		// Reads the current display metrics, so width and height swap when the orientation
		// changes.
		return context.getResources().getDisplayMetrics().widthPixels;
	}
	public static int getScreenHeight(Context context) {
		
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static boolean isTallScreen(Context context) {

		// Compares raw pixels, not dp, so whether a screen counts as tall depends on its density.
		return getScreenHeight(context) > 1232;
	}

	/**
	 * Returns the power save switch state for platform versions >= Lollipop
	 */
	public static boolean isPowerSaveMode(Context context) {

		boolean isPowerSaveMode = false;

		// isSdkAbove(20) is true from API 21, where PowerManager.isPowerSaveMode exists; older
		// versions always report false.
		if (DeviceUtils.isSdkAbove(20)) {
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if (powerManager != null) {
				isPowerSaveMode = powerManager.isPowerSaveMode();
			}
		}

		return isPowerSaveMode;
	}
	
	/**
	 * Return user profile name, split into first and last name.
	 * Only read if the contacts permission has been granted.
	 */
	public static String[] getProfileNameParts(Context context, String defaultFirstName, String defaultLastName) {
	    
	    final int FIRST_NAME_INDEX = 0, LAST_NAME_INDEX = 1;
	    final String COL_ID = "_id";
	    final String COL_DISPLAY_NAME = "display_name";
	    
	    // Starts from the caller's defaults, so a missing permission, an empty profile or any
	    // exception returns them unchanged.
	    String[] profileNameParts = new String[] { defaultFirstName, defaultLastName};
	    
	    // Querying the table ContactsContract.Profile to retrieve the current user's display name
	    Cursor profileCursor = null;

	    try {
	        // Without READ_CONTACTS the query is skipped and the cursor stays null, which leads
	        // straight to the defaults.
	        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED) {
	            profileCursor = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI, 
	                    new String[] { COL_ID, ContactsContract.Profile.DISPLAY_NAME},
	                    null, null, null);
	        }

	        // If the cursor returned is valid, get the display name
	        if (profileCursor != null && profileCursor.moveToFirst()) {

	            // Looks up the DISPLAY_NAME column of the projection by its literal name;
	            // moveToFirst above ensures a row exists.
	            String fullName = profileCursor.getString(profileCursor.getColumnIndex(COL_DISPLAY_NAME));

	            if (fullName != null) {
	                
	                /* Splits the first and second name between a space.
	                 * Getting rid of other possible separations, usually a third name or middle one
	                 * We keep it simple
	                 */
	            	String[] nameParts = fullName.split(" ");
	            	
	            	// Only the first two space-separated tokens are used: "A B C" gives first name
	            	// A and last name B, and a single word replaces only the first name.
	            	if (nameParts.length > 0) {
	            	    profileNameParts[FIRST_NAME_INDEX] = nameParts[0];
	            	}
	            	if (nameParts.length > 1) {
	            	    profileNameParts[LAST_NAME_INDEX] = nameParts[1];
	            	}
	            }
	        }
	    }
	    catch (Exception ex) {

	    }
	    finally {

	        // Runs on both the success and the exception path, so the cursor is always closed once
	        // it has been opened.
	        if (profileCursor != null) {
	            profileCursor.close();
	        }
	    }
	    
 	    return profileNameParts;
	}

	/**
	 * Check whether the screen is at most 320x426 dp
	 */
	public static boolean isSmallScreen() {

	    // Uses system-wide resources, so no Context is needed.
	    DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();

	    // Converts pixels to dp by dividing by density and rounding half up; e.g. 720 px at
	    // density 2.0 gives 360 dp, which is over the 320 dp width bound.
	    int widthInDP = (int) (metrics.widthPixels / metrics.density + 0.5);
	    int heightInDP = (int) (metrics.heightPixels / metrics.density + 0.5);

	    return  widthInDP <= SMALL_SCREEN_WIDTH && heightInDP <= SMALL_SCREEN_HEIGHT;
	}

	/**
	 * Check for a smallest width of at least 600dp
	 */
	public static boolean isTablet600() {

		// smallestScreenWidthDp does not change with rotation, so the answer is the same in both
		// orientations.
		return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= TABLET_SW_600;
	}
    public static boolean isTablet720() {

		return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= TABLET_SW_720;
	}

    public static boolean isTablet() {

        // Any value reaching 720 also passes the 600 check, so the result equals isTablet600().
        return isTablet600() || isTablet720();
    }

    public static boolean isLandscape() {

        return Resources.getSystem().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

	public static boolean isCompactScreen() {

		return isSmallScreen();
	}

	/**
	 * Computed once at class load; a null manufacturer becomes the empty string, so later lookups
	 * never dereference null.
	 */
	private static String manufacturerLower = (Build.MANUFACTURER == null) ? "" : Build.MANUFACTURER.toLowerCase();

	public static boolean isPartnerDevice() {

		// Exact match of the lower-cased manufacturer against the partner list, unlike the
		// substring test in isMeizuDevice.
		return Arrays.asList(FLVars.partnerDevices).contains(manufacturerLower);
	}

	/**
	 * Partner devices get the keyboard without a trial limit.
	 */
	public static boolean hasFreeAccess() {
		return isPartnerDevice();
	}

	public static boolean isMeizuDevice() {
		// Substring match, so any manufacturer string that contains the word counts.
		return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains("meizu");
	}

	public static boolean isXiaomiDevice() {
		// equalsIgnoreCase returns false for a null manufacturer, so no separate null check is
		// needed.
		return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
	}
	
	/**
	 * Compat layout below SDK 16 or on tablets
	 */
	public static boolean needsCompatLayout() {

		return isSdkBelow(16) || isTablet();
	}

	/**
	 * Check SDK version
	 */
	public static boolean isSdkAbove(int sdk) {

		// Strictly greater: isSdkAbove(20) first becomes true at API 21.
		return android.os.Build.VERSION.SDK_INT > sdk;
	}

	/**
	 * Devices below SDK 16 get no animated key feedback
	 */
	public static boolean isLegacyDevice() {

		return isSdkBelow(16);
	}

	/**
	 * Check SDK version
	 */
	public static boolean isSdkBelow(int sdk) {

		// Strictly less: isSdkBelow(16) is true up to API 15.
		return android.os.Build.VERSION.SDK_INT < sdk;
	}

	/**
	 * Check whether this package's input method is enabled
	 */
	public static boolean isInputMethodEnabled(Context context) {

		// A null context returns false before any service lookup.
		if (context == null) return false;
		
		// Check if it's already enabled
	    boolean enabled = false;
	    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

	    if (imm != null) {
	    	// Look for this package among the enabled IMEs
	    	for (InputMethodInfo info : imm.getEnabledInputMethodList()) {
				// Compares packages only, so any input method service from this package counts as
				// enabled.
				if (info.getPackageName().equals(context.getPackageName())) {
					enabled = true;
					break;
				}
			}
		}
	    return enabled;
	}

	@TargetApi(19)
	public static String getDefaultSmsPackage(Context context) {
		// Telephony.Sms.getDefaultSmsPackage exists from API 19; earlier versions get null
		// instead.
		if(DeviceUtils.isSdkBelow(19)) return null;
		return android.provider.Telephony.Sms.getDefaultSmsPackage(context);
	}
	
	/**
	 * Check if this app is the default keyboard
	 */
	public static boolean isDefaultInputMethod(final Context context) {

		boolean isDefaultInputMethod = false;

		if (context != null) {
			// The secure setting stores the default IME as package/service; matching the package
			// plus a slash keeps another package whose name merely starts with this one from
			// matching.
			final String defaultIme = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.DEFAULT_INPUT_METHOD);
			if (defaultIme != null) {
				isDefaultInputMethod = defaultIme.startsWith(context.getPackageName() + "/");
			}
		}
		return isDefaultInputMethod;
	}

	public static boolean isInputMethodInstalled(Context context) {

		// Unlike isInputMethodEnabled, this scans every installed input method, enabled or not,
		// and compares against the fixed keyboard package rather than the current package.
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Look for the keyboard package among the installed IMEs
			for (InputMethodInfo info : imm.getInputMethodList()) {
				String packageName = info.getPackageName();
				if (packageName != null && packageName.equals("com.sylato.fleksy.kb")) {
					return true ;
				}
			}
		}
		return false;
	}
	
	/**
	 * Is Auto-correct enabled?
	 */
	public static final boolean isAutocorrectEnabled(Context context) {
		
		// Get preferences
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    // Is auto-correct enabled?
	    return prefs.getBoolean(context.getString(R.string.autocorrect_key), true);
	}

	/**
	 * Maps a size label to a FLVars.KeyboardSize ordinal; a label matching none of the three falls
	 * back to 4, and a null label throws NullPointerException.
	 */
	public static int getSizeOrdinal(String size) {
	    int ordinal = 4;
	    if (size.equals(FLVars.KeyboardSize.NORMAL.getLabel())) {
	        ordinal = FLVars.KeyboardSize.NORMAL.ordinal();
	    } else if (size.equals(FLVars.KeyboardSize.SMALL.getLabel())) {
	        ordinal = FLVars.KeyboardSize.SMALL.ordinal();
	    } else if (size.equals(FLVars.KeyboardSize.TINY.getLabel())) {
	    	ordinal = FLVars.KeyboardSize.TINY.ordinal();
	    }
	    return ordinal;
	}
	
	/**
	 * Maps 4 to 0, 5 to 1 and every other value to 2; the *_IDX constants are one-based, which is
	 * why one is subtracted at the end.
	 */
	public static int toSizeIndexA(int sizeOrdinal) {
		final int NORMAL_IDX = 1;
    	final int SMALL_IDX = 2;
    	final int TINY_IDX = 3;
		int idx;
		switch(sizeOrdinal) {
        	case 4: idx = NORMAL_IDX;
        			break;
        	case 5: idx = SMALL_IDX;
        			break;
        	default: idx = TINY_IDX;
        			break;
        }
		return idx - 1;
	}
	
	/**
	 * Maps 5 to 0, 3 to 1 and every other value to 2, using the same one-based constants shifted
	 * down by one.
	 */
	public static int toSizeIndexB(int keyboardSize) {
		final int NORMAL_IDX = 1;
    	final int SMALL_IDX = 2;
    	final int TINY_IDX = 3;
		int idx;
		switch(keyboardSize) {
        	case 3: idx = SMALL_IDX;
        			break;
        	case 5: idx = NORMAL_IDX;
        			break;
        	default: idx = TINY_IDX;
        			break;
        }
		return idx - 1;
	}

	/**
	 * True only when an active network is connected and, if wifiOnly is set, is Wi-Fi; forRequest
	 * adds a blocking DNS lookup of the cloud endpoint's host.
	 */
	public static boolean isNetworkAvailable(boolean wifiOnly, Context context, boolean forRequest) {

		final ConnectivityManager connectivityManager =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		try {
			final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			if (wifiOnly) {
				// A null info passes this check but then fails the isConnected test below, so
				// having no network still returns false.
				if (info != null && info.getType() != ConnectivityManager.TYPE_WIFI) {
					return false;
				}
			}
			if(info != null && info.isConnected()) {
				if(forRequest) {
					// Resolve the cloud host (setting cloud_endpoint) to confirm the connection is usable
					String hostname = android.net.Uri.parse(context.getString(R.string.cloud_endpoint)).getHost();
					// getByName throws UnknownHostException when the name cannot be resolved; that
					// path ends in false.
					InetAddress inetAddress = InetAddress.getByName(hostname);
					String ipAddr = inetAddress.getHostAddress();
					if(ipAddr != null && !ipAddr.isEmpty()) {
						return true;
					}
				} else {
					return true;
				}
			}
		} catch (Exception e) {
			// Resolution failures are expected when offline and are not reported; other exceptions
			// go to the event tracker, whose getInstance is called before the static logException.
			if( !(e instanceof UnknownHostException )) {
				EventTracker.getInstance(context);
				EventTracker.logException(e);
			}
		}

		return false;
	}

	public static boolean checkNetworkConnected(boolean wifiOnly, Context context) {
		// Always requests the DNS check, so this call carries the same blocking lookup.
		return isNetworkAvailable(wifiOnly, context, true);
	}

	public static String getPartnerName(Context context) {
		String partnerName = "NONE";

		// The checks run in a fixed order, so the store checks take precedence over a manufacturer
		// match; with no match the result stays NONE.
		if(InventoryManager.getInstance(context).isSprintStore() ) {
			partnerName = "SPRINT";
		} else if(InventoryManager.getInstance(context).isSamsungGifts() ) {
			partnerName = "SAMSUNG GIFTS";
		} else if( isPartnerDevice() ) {
			// Gives the lower-cased manufacturer, the same form that was matched against the
			// partner list.
			partnerName = Build.MANUFACTURER.toLowerCase();
		}

		return partnerName;
	}

	public static PackageSignature getPackageSignature(Context context, String packageName) {
		PackageSignature packageSignature = null;
		try {
		    // GET_SIGNATURES fills info.signatures; only the first signature is digested, and any
		    // failure, such as an unknown package, leaves the result null.
		    PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
		    Signature sigArray[] = info.signatures;
			Signature sig = sigArray[0];
			String md5Sig = digestHex(sig.toByteArray(), "MD5");
			String sha1Sig = digestHex(sig.toByteArray(), "SHA");
		    int hcShitSig = sig.hashCode();
			packageSignature = new PackageSignature(sha1Sig, md5Sig, hcShitSig);
		} catch (Exception ex) { }
		return packageSignature;
	}

	/**
	 * Formats the digest as upper-case hex pairs joined by colons, e.g. bytes 0x0A and 0xFF become
	 * 0A:FF.
	 */
	private static String digestHex(byte[] rawData,String algo) throws NoSuchAlgorithmException {

		MessageDigest md = MessageDigest.getInstance(algo);
		md.update(rawData);
		byte[] digest = md.digest();
		String digestHex = "";
		for (int i=0;i<digest.length;i++) {
			// Every byte except the first is preceded by a colon.
			if (i != 0) digestHex += ":";
			int b = digest[i] & 0xff;
			String hex = Integer.toHexString(b & 0xff);
			// Pads single-digit values such as 0x0a to two characters.
			if (hex.length() == 1)
				digestHex += "0";
			digestHex += hex;
		}
		return digestHex.toUpperCase();
	}

	public static String getFileMd5(String pathToDb) {
		String md5 = null;
		InputStream is = null;
		try {
			File file = new File(pathToDb);
			is = new FileInputStream(file);
			// The stream is closed here on success and in the catch on failure; any error returns
			// null.
			md5 = md5Hex(is);
			if (is != null) is.close();
		} catch (Exception ex) {
			try {
				if (is != null) is.close();
			} catch (IOException ioex) {
			}
		}
		return md5;
	}


	public static String getAssetMd5(String pathToDb,Context context) {
		String md5 = null;
		AssetManager assets = context.getAssets();

		InputStream is = null;

		try {
			// Asset names are resolved under the encrypted folder, so callers pass a path relative
			// to it.
			String path = "encrypted/" + pathToDb;
			is = assets.open(path);
			// Same close-and-return-null handling as getFileMd5.
			md5 = md5Hex(is);
			new StringBuilder("MD5: ").append(md5);
			if (is != null) is.close();
		} catch (Exception ex) {
			try {
				if (is != null) is.close();
			} catch (IOException ioex) {
			}
		}

		return md5;
	}

	private static String md5Hex(InputStream is) throws IOException {
		// DigestUtils.md5 reads the stream to its end; Hex.encodeHex yields lower-case hex without
		// separators, unlike the colon format of digestHex.
		byte[] val = DigestUtils.md5(is);
		return String.valueOf(Hex.encodeHex(val));
	}
}
