/*
 * A Fragment that reads device identifiers: the Android ID, the SIM state, the telephony device
 * id, the SIM serial number and the line number. It also derives a UUID from three of these and
 * looks up the advertising id on a worker thread, sending that result through IDeviceInfoCallback.
 * The TelephonyManager is fetched lazily into tm by GetTelephonyService, which each telephony
 * getter calls first. Access is gated by checkPermision and checkPhonePermision, which send
 * runtime requests. onRequestPermissionsResult only reports the outcome, so a getter has to be
 * called again after a grant.
 */
package com.lorvimex.androidplugin.deviceinfo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.lorvimex.androidplugin.utils.PermissionController;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

/**
 * It must be attached to an activity before any getter runs, because every path calls
 * getActivity() for the context, the permission checks or the toasts.
 */
@SuppressLint("NewApi")
public class DeviceInfoController extends Fragment{
	/**
     * TAG for debug
     */
    public static final String TAG = "DeviceInfoController";
	
	/**
	 * This request code is sent by both permission checks and matched again in
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_PHONE_INFO = 9;
	private static String[] PERMISSIONS_READ_PHONE_INFO = {
		    Manifest.permission.READ_PHONE_STATE
    };
	
	/**
	 * It stays null until a permission check in GetTelephonyService first passes; after that it is
	 * reused, and the getters read it right after calling that method.
	 */
	private TelephonyManager tm=null;
	/**
	 * This is optional, and the advertising id methods on it run on the worker thread, not the
	 * main thread.
	 */
	private IDeviceInfoCallback ideviceInfoCallback;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// getActivity() is available by this point in the lifecycle, and GetTelephonyService needs
		// it for the application context.
		init();
	}

	public void init() {
		GetTelephonyService();
	}
	
	public void setDeviceInfoCallbackListener(IDeviceInfoCallback ideviceInfoCallback) {
		this.ideviceInfoCallback = ideviceInfoCallback;
	}
	
	private void GetTelephonyService() {
		// The service comes from the application context and is fetched only once; later calls
		// keep the cached tm.
		if(checkPermision()) {
			if(tm==null) {
				tm=(TelephonyManager) getActivity().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			}
			
		}
	}
	
	public String getAndroidId() {
		// The result stays empty when checkPermision returns false, that is, after a rationale
		// toast and request.
		String androidId="";
		if(checkPermision()) {
			androidId =Settings.Secure.getString(getActivity().getApplicationContext().getContentResolver(),Settings.Secure.ANDROID_ID); 
			
			Log.d(TAG, " android_id " + androidId);
	        
		}
		
		return androidId;
    }

	public boolean checkSim() {
		GetTelephonyService();
		boolean isSimAvailable=true;
		
		if(checkPermision()) {
			// Only an absent SIM counts as unavailable; any other state returns true, while a
			// failed permission check returns false.
			if(tm.getSimState()== TelephonyManager.SIM_STATE_ABSENT) {
				isSimAvailable=false;
			}
		} else {
			isSimAvailable=false;
		}
		// The null check is needed because tm is never assigned while the permission check in
		// GetTelephonyService fails.
		if(tm!=null) {
			Log.d(TAG, " tm.getSimState() " + tm.getSimState());
		}
		return isSimAvailable;
	}
    
    public String getTelephonyDeviceId() {

    	GetTelephonyService();
		String deviceId = "";
		if(checkPermision() && checkPhonePermision()) {
			Log.d(TAG, " tm.getDeviceId() " + tm.getDeviceId());
			// Joining onto the empty string turns a null id from the manager into the text "null"
			// instead of returning null.
			deviceId = deviceId + tm.getDeviceId();
		}
		return deviceId;
    }
    public String getTelephonySimSerialNumber() {

    	GetTelephonyService();
		String simSerialNumber="";
		if(checkPermision() && checkPhonePermision()) {
			Log.d(TAG, " tm.getSimSerialNumber() " + tm.getSimSerialNumber());
			// The serial is joined the same way as in getTelephonyDeviceId, so a null serial comes
			// back as "null".
			simSerialNumber = simSerialNumber + tm.getSimSerialNumber();
		}
    	return simSerialNumber;
    }
    
	public String generateUniqueId() {

    	GetTelephonyService();
		String uniqueId="";
		if(checkPermision() && checkPhonePermision()) {
			String tmDevice, tmSerial, androidId;
			// Each part is joined onto a string, so a null value hashes as the text "null" instead
			// of throwing; getAndroidId runs its own permission check again.
			tmDevice = "" + tm.getDeviceId();
			tmSerial = "" + tm.getSimSerialNumber();
			androidId = "" + getAndroidId();
			// android id hash in the high bits, device id and sim serial hashes in the low bits
            UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
            // Example: a device hash of 2 and a serial hash of 5 give a low word of
            // 0x0000000200000005. The same three inputs always give the same UUID text, formatted
            // as the usual 8-4-4-4-12 hex groups.
            uniqueId = deviceUuid.toString();
			Log.d(TAG, "uniqueId " + uniqueId);
		}
    	return uniqueId;
    }
	
    /**
     * This runs on the worker thread started by getAdvertisingId, because the Play services lookup
     * blocks. Each failure is reported to the callback with the exception's name, and a success
     * reports the id string.
     */
    private void extracAdvertisingId() {
		if(checkPermision()) {
			AdvertisingIdClient.Info adInfo = null;
			String AdId="";
			Activity ac = null;
			try {
				ac = getActivity();	
			} catch (NullPointerException e) {
				if(ideviceInfoCallback!=null) {
					ideviceInfoCallback.GetAdvertisingIdFail("NullPointerException activity is null");
				}
				e.printStackTrace();
				Log.d(TAG, "Advertising NullPointerException activity is null");
			}

			// When this lookup throws, adInfo stays null, so the block below also reports a
			// NullPointerException; one call can thus send two failures to the callback.
			try {
				adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ac);
			} catch (IllegalStateException e) {
				if(ideviceInfoCallback!=null) {
					ideviceInfoCallback.GetAdvertisingIdFail("IllegalStateException");
				}
				e.printStackTrace();
				Log.d(TAG, "Advertising IllegalStateException ");
			} catch (GooglePlayServicesRepairableException e) {
				if(ideviceInfoCallback!=null) {
					ideviceInfoCallback.GetAdvertisingIdFail("GooglePlayServicesRepairableException");
				}
				e.printStackTrace();
				Log.d(TAG, "Advertising GooglePlayServicesRepairableException ");
			} catch (IOException e) {
				if(ideviceInfoCallback!=null) {
					ideviceInfoCallback.GetAdvertisingIdFail("IOException");
				}
				e.printStackTrace();
				Log.d(TAG, "Advertising IOException ");
			} catch (GooglePlayServicesNotAvailableException e) {
				if(ideviceInfoCallback!=null) {
					ideviceInfoCallback.GetAdvertisingIdFail("GooglePlayServicesNotAvailableException");
				}
				Log.d(TAG, "Advertising GooglePlayServicesNotAvailableException ");
				e.printStackTrace();
			} catch (NullPointerException e) {
				if(ideviceInfoCallback!=null) {
					ideviceInfoCallback.GetAdvertisingIdFail("NullPointerException");
				}
				e.printStackTrace();
				Log.d(TAG, "Advertising NullPointerException ");
			}
			
			try {
				 AdId = adInfo.getId();
				 if(ideviceInfoCallback!=null) {
					 ideviceInfoCallback.GetAdvertisingIdComplete(AdId);
				 }
				 Log.d(TAG, "Advertising id " + AdId);
			 } catch (NullPointerException e) {
				 if(ideviceInfoCallback!=null) {
					 ideviceInfoCallback.GetAdvertisingIdFail("NullPointerException");
				 }
				 e.printStackTrace();
				 Log.d(TAG, "Advertising NullPointerException ");
		 	}

		}
	}
    
    /**
     * It returns at once and the id arrives only through the callback; when checkPermision returns
     * false, no thread is started and no callback fires.
     */
    public void getAdvertisingId() {
    	if(checkPermision()) {
    		AdvertisingIdLooperThread looper = new AdvertisingIdLooperThread();
        	looper.start();
    	}
    }
    
    /**
     * A worker that prepares a Looper, runs the single lookup and then quits the Looper, so the
     * thread ends when extracAdvertisingId returns.
     */
    class AdvertisingIdLooperThread extends Thread {

         @Override
         public void run() {      
            Looper.prepare();
            extracAdvertisingId();
            Looper.myLooper().quit();     
        }
    }
    
    public String getPhoneNumber() {

    	GetTelephonyService();
		String num="";
		if(checkPermision() && checkPhonePermision()) {
			// Unlike the other getters, the value is not joined onto a string, so whatever the
			// manager returns, null included, comes back as is.
			num = tm.getLine1Number();
			Log.d(TAG, " getPhoneNumber " + num);
		}
    	return num;
    }
    
    void showToastMessage(String message) {
    	Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Returns false only when a rationale should be shown, after toasting and sending the request.
     * Every other path returns true; the telephony getters also ask checkPhonePermision.
     */
    private boolean checkPermision() {

		boolean permision=false;
		// When PermissionController.isMNC() is false, no runtime check is made and the method
		// returns true.
		if(PermissionController.isMNC()) {
			int permissionCheck = getActivity().checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
    			if (getActivity().shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
        			Log.i(TAG, "Displaying READ PHONE STATE permission rationale to provide additional context.");
        			Toast.makeText(getActivity(), "READ PHONE STATE permission is needed to ACCESS PHONE INFO.",Toast.LENGTH_SHORT).show();
        			
        			// The request is sent only on the rationale path.
        			requestPermissions(PERMISSIONS_READ_PHONE_INFO,REQUEST_PHONE_INFO);
        			permision=false;
    			} else {
    				permision=true;
    			}
			} else {
				permision=true;
			} 
		} else {
			permision=true;
		}
		return permision;
    }
    
    
    /**
     * The telephony getters read protected data: while READ_PHONE_STATE is missing, it is
     * requested, with or without a rationale, and false is returned.
     */
    private boolean checkPhonePermision() {
		if (PermissionController.isMNC() && getActivity().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(PERMISSIONS_READ_PHONE_INFO,REQUEST_PHONE_INFO);
			return false;
		}
		return true;
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result only logs and shows a toast; no getter is re-run, so callers must ask again
        // after a grant.
        if (requestCode == REQUEST_PHONE_INFO) {
            Log.i(TAG, "Received response for READ PHONE STATE permission request.");

            // Only one permission is requested, so the first result decides; an interrupted request
            // comes back with no results and counts as not granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "READ PHONE STATE permission has now been granted.");
                Toast.makeText(getActivity(), "READ PHONE STATE Permission has been granted.",Toast.LENGTH_SHORT).show();

            } else {
                Log.i(TAG, "READ PHONE STATE permission was NOT granted.");
                Toast.makeText(getActivity(), "READ PHONE STATE Permissions were not granted.",Toast.LENGTH_SHORT).show();

            }

        } else {
            // Any other request code goes to the base Fragment handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
	
}
