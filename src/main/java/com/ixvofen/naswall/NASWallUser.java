package com.ixvofen.naswall;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Patterns;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state here is static and shared across the process with no locking, and fetchAdvertisingId
 * writes userAgent from its own worker thread.
 */
public final class NASWallUser {
    
    public static String deviceId = null;
    public static String encodedDeviceId = null;
    public static String wifiMac = null;
    
    public static String batteryTech = "";
    public static int batteryTemperature = 0;
    public static int batteryHealth = 0;
    
    public static String userAgent = null;
    public static HttpRequest currentRequest = null;
    public static String clickUrl = null;
    public static String joinUrl = null;
    
    public interface OnUserAdvIdListener {
    	void OnSuccess();
    }
    
    /**
     * Returns an MD5 hex hash of the first identifier found: telephony device id, then the value
     * from getUserAgent, then the Wi-Fi MAC. The result is cached in deviceId, so whichever source
     * wins on the first successful call stays for the life of the process.
     */
    public static String getDeviceHash(Context context) {
        if (NASWallUser.deviceId == null) {
            try {
                NASWallUser.deviceId = ((TelephonyManager) context.getSystemService(
                        Context.TELEPHONY_SERVICE)).getDeviceId();
            } catch (Exception e) {
                NASWallUser.deviceId = null;
            }

            // getUserAgent stays "" until fetchAdvertisingId has stored an id, so calling this
            // before that finishes falls through to the MAC and caches that hash instead.
            if (NASWallUser.deviceId == null) {
                NASWallUser.deviceId = getUserAgent(context);

                if (NASWallUser.deviceId.equals("")) {
                    NASWallUser.deviceId = null;
                }
            }

            if (NASWallUser.deviceId == null) {
                try {
                    WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

                    if (wm != null) {
                        WifiInfo info = wm.getConnectionInfo();

                        if (info != null) {
                            NASWallUser.deviceId = info.getMacAddress();

                            if (NASWallUser.deviceId != null) {
                                NASWallUser.deviceId = NASWallUser.deviceId.toUpperCase(Locale.getDefault());
                            }

                            // Newer Android versions report this fixed MAC in place of the real
                            // one. It is treated as no identifier, so nothing is hashed from it.
                            if (NASWallUser.deviceId.equals("02:00:00:00:00:00")) {
                                NASWallUser.deviceId = null;
                            }
                        }
                    }
                } catch (Exception e) {
                    NASWallUser.deviceId = null;
                }
            }

            // If every source failed, deviceId stays null, "" is returned, and the whole chain
            // runs again on the next call.
            if (NASWallUser.deviceId != null) {
                try {
                    MessageDigest digest = MessageDigest.getInstance("MD5");
                    digest.update(NASWallUser.deviceId.getBytes());
                    byte messageDigest[] = digest.digest();

                    NASWallUser.deviceId = "";
                    for (int i = 0; i < messageDigest.length; i++) {
                        // The 0xFF mask stops sign extension, so byte -1 gives "ff", not
                        // "ffffffff". The padding turns 0x0A into "0a", keeping each byte at two
                        // digits. MD5 gives 32 hex characters.
                        String h = Integer.toHexString(0xFF & messageDigest[i]);

                        while (h.length() < 2) {
                            h = "0" + h;
                        }

                        NASWallUser.deviceId += h;
                    }
                } catch (Exception e) {
                    NASWallUser.deviceId = null;
                }
            }
        }

        return (NASWallUser.deviceId != null) ? NASWallUser.deviceId : "";
    }
    
    /**
     * Returns a 40-character lowercase hex SHA-1 of the input's default-charset bytes, or "" if
     * hashing throws, including on a null input.
     */
    public static String sha1Hex(String input) {
    	String result = "";
    	
    	try {
    		MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(input.getBytes());
            byte messageDigest[] = digest.digest();
            
            for (int i = 0; i < messageDigest.length; i++) {
            	String h = Integer.toHexString(0xFF & messageDigest[i]);
            	while (h.length() < 2) {
            		h = "0" + h;
            	}
            	result += h;
            }    		
    	} catch (Exception e) {
    	}
    	
    	return result;
    }
    
    /**
     * Uses the same source order as getDeviceHash but Base64-encodes the raw value instead of
     * hashing it. It is cached separately in encodedDeviceId, so the two ids can come from
     * different sources if called at different times.
     */
    public static String getEncodedDeviceId(Context context) {
        if (NASWallUser.encodedDeviceId == null) {
            try {
                NASWallUser.encodedDeviceId = ((TelephonyManager) context.getSystemService(
                        Context.TELEPHONY_SERVICE)).getDeviceId();
            } catch (Exception e) {
                NASWallUser.encodedDeviceId = null;
            }

            if (NASWallUser.encodedDeviceId == null) {
                NASWallUser.encodedDeviceId = getUserAgent(context);

                if (NASWallUser.encodedDeviceId.equals("")) {
                    NASWallUser.encodedDeviceId = null;
                }
            }

            if (NASWallUser.encodedDeviceId == null) {
                try {
                    WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

                    if (wm != null) {
                        WifiInfo info = wm.getConnectionInfo();

                        if (info != null) {
                            NASWallUser.encodedDeviceId = info.getMacAddress();

                            if (NASWallUser.encodedDeviceId != null) {
                                NASWallUser.encodedDeviceId = NASWallUser.encodedDeviceId.toUpperCase(
                                		Locale.getDefault());
                            }

                            if (NASWallUser.encodedDeviceId.equals("02:00:00:00:00:00")) {
                                NASWallUser.encodedDeviceId = null;
                            }
                        }
                    }
                } catch (Exception e) {
                	NASWallUser.encodedDeviceId = null;
                }
            }

            if (NASWallUser.encodedDeviceId != null) {
            	NASWallUser.encodedDeviceId = Base64.encodeToString(NASWallUser.encodedDeviceId.getBytes(), Base64.NO_WRAP);
            }
        }

        return (NASWallUser.encodedDeviceId != null) ? NASWallUser.encodedDeviceId : "";
    }
    
    public static String getWifiSsid(Context context) {
    	String ssid = "";
    	
    	try {
	        // Reads an SSID only when the supplicant state is COMPLETED; any other state, or any
	        // exception, yields "".
	        if (((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSupplicantState() == SupplicantState.COMPLETED) {
	        	ssid = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID();
	        	// Android reports SSIDs wrapped in quotes and an unknown network as "<unknown
	        	// ssid>". Stripping both lets the check below clear the unknown case to "".
	        	ssid = ssid.replace("\"", "").replace("<", "").replace(">", "");

	        	if (ssid.toLowerCase(Locale.getDefault()).equals("unknown ssid")) {
	        		ssid = "";
	        	}
	        }
    	} catch (Exception e) {
    	}
        
        return ssid;
    }
    
    public static void registerBatteryReceiver(Context context) {
        context.registerReceiver(NASWallUser.getBatteryReceiver(), new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }
    
    public static BroadcastReceiver getBatteryReceiver() {
        return batteryReceiver;
    }

    /**
     * Takes a single battery snapshot. ACTION_BATTERY_CHANGED is sticky, so the receiver fires on
     * registration and then unregisters itself. Registering again is needed to refresh the values.
     */
    public static BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                NASWallUser.setBatteryTech(intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY));
                // BatteryManager reports temperature in tenths of a degree Celsius, e.g. 305 for
                // 30.5 C. 0 means the extra was absent.
                NASWallUser.setBatteryTemperature(intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0));
                NASWallUser.setBatteryHealth(intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN));

                context.unregisterReceiver(NASWallUser.getBatteryReceiver());
            }
        }
    };

    /**
     * Unlike getDeviceHash, the raw MAC is not upper-cased or filtered here. It is Base64-encoded
     * as-is and cached in wifiMac.
     */
    public static String getWifiMac(Context context) {
        if (wifiMac == null) {
            try {
                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

                if (wm != null) {
                    WifiInfo info = wm.getConnectionInfo();

                    if (info != null) {
                        wifiMac = info.getMacAddress();
                    }
                }
                
            } catch (Exception e) {
                wifiMac = null;
            }
            
            if (wifiMac != null) {
            	wifiMac = Base64.encodeToString(wifiMac.getBytes(), Base64.NO_WRAP);
            }
        }

        return (wifiMac != null) ? wifiMac : "";
    }

    public static String getBatteryTech() {
        return batteryTech;
    }

    public static String setBatteryTech(String tech) {
        return NASWallUser.batteryTech = tech;
    }

    public static int getBatteryTemperature() {
        return batteryTemperature;
    }

    public static int setBatteryTemperature(int temperature) {
        return batteryTemperature = temperature;
    }

    public static int getBatteryHealth() {
        return batteryHealth;
    }

    public static int setBatteryHealth(int health) {
        return batteryHealth = health;
    }

    /**
     * Runs the lookup on a new thread and posts OnSuccess to the main looper. On any exception
     * userAgent becomes "" and the listener is never called.
     */
    public static void fetchAdvertisingId(final Context context, final OnUserAdvIdListener listener) {
    	new Thread(new Runnable() {
			@Override
			public void run() {
				try {			
					NASWallAdvertisingIdClient.AdInfo adInfo = NASWallAdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
					// The advertising id is what getUserAgent later returns and what the "ua"
					// query parameters carry.
					NASWallUser.setUserAgent(adInfo.getId());
					if(listener != null) {
						Handler handler = new Handler(context.getMainLooper());
						handler.post(new Runnable() {
							@Override
							public void run() {
								listener.OnSuccess();
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				
					NASWallUser.setUserAgent("");
				}
			}
    	}).start();    	
    }
    
    public static String getUserAgent(Context context) {
    	return (userAgent != null) ? userAgent : ""; 
    }

    public static String setUserAgent(String agent) {
    	return userAgent = agent;
    }
    
    /**
     * Runs only while the stored "init_install_check" flag is true. Despite the name,
     * isInstallCheckDone returns that flag. The default is false, so the check waits until a
     * type-11 join or a failed conversion sets it.
     */
    public static void requestInstallCheck(final Context context, final String appKey, boolean isTablet) {
		if (!NASWallUser.isInstallCheckDone(context)) {
			return;
		}
		
		// A non-null currentRequest means a check is already in flight. Its callbacks clear it.
		if (currentRequest != null) {
			return;
		}
		
		String url = "https://www.offerwall.example/nas/ow/json/InstallCheckList.json.asp?" +
        		"app=1&" +
        		"os=a&" +
        		"tm=" + ((isTablet)?"1":"") + "&" +
        		"ap=" + appKey + "&" +
        		"u=" + NASWallUser.getDeviceHash(context) + "&" +
        		"ua=" + NASWallUser.getUserAgent(context);
		
		currentRequest = new HttpRequest();
		currentRequest.request(url, new HttpRequest.RequestCallback() {
			@Override
			public void onFailure(HttpRequest httpRequest) {
				setCurrentRequest(null);
			}
			
			@Override
			public void onSuccess(HttpRequest httpRequest) {
				setCurrentRequest(null);
								
				try {
					JSONObject jsonObject = new JSONObject(httpRequest.getResponse());
					
					if ((jsonObject.isNull("curl") == false) && (jsonObject.isNull("items") == false)) {
						final String curl = jsonObject.getString("curl");
						JSONArray items = jsonObject.getJSONArray("items");
						int nCheckItems = items.length();
						int nInstalledItemCount = 0;
						for (int i = 0; i < items.length(); i++) {
							JSONObject item = items.getJSONObject(i);							
							// Each listed package already installed gets a conversion request to
							// curl with its AD_KEY.
							if (AppUtils.isPackageInstalled(context, item.getString("PACKAGE_ID"))) {
								nInstalledItemCount++;
								HttpRequest conversionRequest = new HttpRequest();
								conversionRequest.request(curl + "&a=" + item.getString("AD_KEY"), new HttpRequest.RequestCallback() {
									@Override
									public void onFailure(HttpRequest httpRequest) {
										// A failed conversion re-arms the check. It can arrive
										// after the flag was cleared below, since these requests
										// finish asynchronously.
										NASWallUser.saveInitInstallCheck(context, true);
									}
									
									@Override
									public void onSuccess(HttpRequest httpRequest) {								
									}
								});
								
							}
						}
						
						// All items installed means nothing is left to check, so the flag is
						// cleared. Otherwise it stays set for the next call.
						if (nCheckItems == nInstalledItemCount) {
							NASWallUser.saveInitInstallCheck(context, false);
						} else {
							NASWallUser.saveInitInstallCheck(context, true);
						}
					}					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});				
	}

    public static void saveInitInstallCheck(Context context, boolean bInstallCheck) {
    	try {
    		// The preferences file name includes the device hash, so a different hash source reads
    		// and writes a different file.
    		SharedPreferences.Editor spEditor = context.getSharedPreferences("NASWall" + NASWallUser.getDeviceHash(context), Context.MODE_PRIVATE).edit();
    		spEditor.putBoolean("init_install_check", bInstallCheck);
    		spEditor.commit();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}    	
    }

    public static boolean isInstallCheckDone(Context context) {
    	return context.getSharedPreferences("NASWall" + NASWallUser.getDeviceHash(context),
    			Context.MODE_PRIVATE).getBoolean("init_install_check", false);
    }
    
    public static String buildInitUrl(Context context, String applicationKey, boolean isTablet, 
    		String uid, String ud, int targetAge, int sex, boolean isLimitAdTrackingEnabled) {
    	String appVersionName = "";
		int appVersionCode = 0;

		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersionName = info.versionName;
			appVersionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}

		// ANDROID_ID, Base64-encoded unless empty, is sent as the "gaid" parameter.
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!androidId.equals("")) {
        	androidId = Base64.encodeToString(androidId.getBytes(), Base64.NO_WRAP);
        }    		
		
		String phoneNumber = "";
		try {
			TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			// The line number is sent Base64-encoded. If it is unavailable or the call throws, ""
			// is sent.
			phoneNumber = Base64.encodeToString(telephonyManager.getLine1Number().getBytes(), Base64.NO_WRAP);		
		} catch (Exception e) {
		}
		
    	boolean isRootedDevice = DeviceCheck.isRooted();
		return "https://www.offerwall.example/nas/ow/init_10.asp?" +
			"sdkv=14&" +
			"app=1&" +
			"os=a" +
			((isTablet)?"&tm=1":"") + "&" +
			"av=" + appVersionName + "&" +
			"ac=" + appVersionCode + "&" +
			"ap=" + applicationKey + "&" +
			"u=" + NASWallUser.getDeviceHash(context) + "&" +
			"u2=" + NASWallUser.getEncodedDeviceId(context) + "&" +
			"ua=" + NASWallUser.getUserAgent(context) + "&" +
			"gaid=" + androidId + "&" +
			"uid=" + ((uid != null)?uid:"") + "&" +
			"ud=" + ((ud != null)?AppUtils.encode(ud):ud) + "&" +
			"isr=" + ((isRootedDevice)?"1":"0") + "&" +
			"isb=" + ((isLimitAdTrackingEnabled)?"1":"0") + "&" +
        	"ta=" + targetAge + "&" +
			"ts=" + sex + "&" +
			"bat_tech=" + AppUtils.encode(NASWallUser.getBatteryTech()) + "&" +
			"bat_temp=" + NASWallUser.getBatteryTemperature() + "&" +
            "bat_health=" + NASWallUser.getBatteryHealth() + "&" +
        	"dev_osver=" + AppUtils.encode(Build.VERSION.RELEASE) + "&" +
        	"dev_manu=" + AppUtils.encode(Build.MANUFACTURER) + "&" +
        	"dev_model=" + AppUtils.encode(Build.MODEL) + "&" +
        	"dev_pnum=" + phoneNumber + "&" +
        	"dev_mac=" + AppUtils.encode(getWifiMac(context)) + "&" +
        	"dev_wifi_ssid=" + AppUtils.encode(getWifiSsid(context)) + "&" +
                "app_pkg=" + AppUtils.encode(context.getPackageName());
    }
    
    /**
     * Maps SEX_MALE to 1, SEX_FEMALE to 2, and any other value to 0. sex must not be null, because
     * a switch on a null enum throws.
     */
    public static String buildInitUrlForSex(Context context, String applicationKey, boolean isTablet, 
    		String uid, String ud, int targetAge, NASWall.SEX sex, boolean isLimitAdTrackingEnabled) {
    	int sexValue = 0;
    	switch (sex) {
		case SEX_MALE:
			sexValue = 1;
			break;
		case SEX_FEMALE:
			sexValue = 2;
			break;
		}
    	return NASWallUser.buildInitUrl(context, applicationKey, isTablet, uid, ud, targetAge, sexValue, isLimitAdTrackingEnabled);
    }
    
    /**
     * Returns comma-joined SHA-1 hashes of the Google account names that look like e-mail
     * addresses, e.g. "hashA,hashB", or "" when none match.
     */
    public static String getAccountEmails(Context context) {
    	String accEmails = "";
    	
		try {
			Pattern emailPattern = Patterns.EMAIL_ADDRESS;
			AccountManager accMan = AccountManager.get(context);
			Account[] accArr = accMan.getAccountsByType("com.google");

			if (accArr.length == 0) {
				// With no accounts on API 28+, this opens the account picker with request code
				// 1891 and still returns "" for this call. The cast requires context to be an
				// Activity; otherwise the exception is caught and "" is returned.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					Intent chooseAccPickerIntent =
							AccountManager.newChooseAccountIntent(
									null,
									null,
									new String[]{"com.google"},
									null,
									null,
									null,
									null);
					((Activity) context).startActivityForResult(chooseAccPickerIntent, 1891);
				}
			}

			for (Account account : accArr) {
				if (emailPattern.matcher(account.name).matches()) {
					if (!accEmails.equals("")) {
						accEmails += ",";
					}
					accEmails += NASWallUser.sha1Hex(account.name);
				}
			}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}

    	return accEmails;    	
    }

    public static void joinAd(final Context context, final String applicationKey, final NASWallAdInfo adInfo, final NASWall.OnJoinAdListener listener) {
    	NASWallUser.joinAd(context, applicationKey, adInfo, null, listener);
    }
    
    /**
     * For a type-11 ad already in JOIN state whose app is installed, this reports a click, calls
     * OnComplete and launches the app without contacting the join server. A time-charged ad in
     * JOIN state launches the app the same way but reports no click.
     */
    public static void joinAd(final Context context, final String applicationKey, final NASWallAdInfo adInfo, 
    		final String userData, final NASWall.OnJoinAdListener listener) {
    	
    	boolean isAppStarted = false;
    	
    	if ((adInfo.getAdType() == 11) && (!adInfo.isAppRunChecked()) &&
    			(adInfo.getJoinStatus() == NASWallAdInfo.JoinStatus.JOIN)) {
    		if (AppUtils.isPackageInstalled(context, adInfo.getPackageName())) {
    			NASWallUser.reportClick(context, adInfo.getAdKey());

    			if (listener != null) {
    				// OnComplete fires before the app is launched.
    				listener.OnComplete(adInfo);
    			}    			
				Intent intent = context.getPackageManager().getLaunchIntentForPackage(adInfo.getPackageName());
				context.startActivity(intent);
			
				isAppStarted = true;
    		}
    	} else if ((adInfo.getTimeChargeTypeId() > 0) && (adInfo.getJoinStatus() == NASWallAdInfo.JoinStatus.JOIN)) {
    		if (AppUtils.isPackageInstalled(context, adInfo.getPackageName())) {
    			if (listener != null) {
    				listener.OnComplete(adInfo);
    			}
				Intent intent = context.getPackageManager().getLaunchIntentForPackage(adInfo.getPackageName());
				context.startActivity(intent);
			
				isAppStarted = true;
    		}
    	}    	
    	
    	if (isAppStarted == false) {
    		String url = null; 
    		if (userData == null) {
    			// joinUrl comes from the "jurl" field of the init response in requestAdList, so
    			// that flow must have succeeded first.
    			url = NASWallUser.joinUrl + "&a=" + adInfo.getAdKey() + "&ajlid=3&acc=" + NASWallUser.getAccountEmails(context);
    		} else {
    			url = NASWallUser.joinUrl + "&a=" + adInfo.getAdKey() + "&ajlid=3&ud=" + AppUtils.encode(userData) + "&acc=" + NASWallUser.getAccountEmails(context);
    		}
    		HttpRequest httpRequest = new HttpRequest();
    		httpRequest.request(url, new HttpRequest.RequestCallback() {
    			@Override
    			public void onSuccess(HttpRequest httpRequest) {
    				try {
    					int resultCode;    					
    					JSONObject jsonObject = new JSONObject(httpRequest.getResponse());
    					
    					resultCode = jsonObject.getInt("result");
    					if (resultCode == 0) {
    						if (adInfo.getAdType() == 11) {
    							// A successful type-11 join re-arms the install check so the next
    							// requestInstallCheck runs.
    							NASWallUser.saveInitInstallCheck(context, true);
    						}
    						
    						adInfo.setJoinStatus(NASWallAdInfo.JoinStatus.JOIN);    						
    						
    						if (listener != null) {
								listener.OnSuccess(adInfo, jsonObject.getString("url"));								
				    		}
    						
    						if (listener != null) {
    							listener.OnComplete(adInfo);
                			}
    					} else {
    						// Every path ends with exactly one OnComplete after OnSuccess or
    						// OnError. The fixed codes are -99801 for an unparsable reply and
    						// -99802 for a network failure.
    						if (listener != null) {
								listener.OnError(adInfo, resultCode);
				    		}
	    					if (listener != null) {
	    						listener.OnComplete(adInfo);
	                		}
    					}
    				} catch (JSONException e) {
    					if (listener != null) {
							listener.OnError(adInfo, -99801);
			    		}
    					if (listener != null) {
    						listener.OnComplete(adInfo);
                		}
    				}    				
    			}
    			
    			@Override
				public void onFailure(HttpRequest httpRequest) {
    				if (listener != null) {
						listener.OnError(adInfo, -99802);
		    		}
					if (listener != null) {
						listener.OnComplete(adInfo);
            		}
				}
    		});
    	}
    }
    
    /**
     * Fire-and-forget. clickUrl comes from the "curl" field of the init response, and both
     * outcomes are ignored.
     */
    public static void reportClick(final Context context, String adKey) {
    	String url = clickUrl + "&a=" + adKey;
    	    	
    	HttpRequest httpRequest = new HttpRequest();
    	httpRequest.request(url, new HttpRequest.RequestCallback() {
    		@Override
			public void onSuccess(HttpRequest httpRequest) {
    			
    		}
    		@Override
			public void onFailure(HttpRequest httpRequest) {
    			
    		}
    	});
    }
    
    public static void requestAdDescription(Context context, String applicationKey, 
    		final NASWallAdInfo adInfo, final NASWall.OnAdDescriptionListener listener) {
    	String url = 	"https://www.offerwall.example/nas/ow/json/app/AdInfo.json.asp?" +
				"app=11&" +
				"os=a&" +
				"ap=" + applicationKey + "&" +
				"a=" + adInfo.getAdKey();
    	
    	HttpRequest httpRequest = new HttpRequest();
    	httpRequest.request(url, new HttpRequest.RequestCallback() {
    		@Override
			public void onSuccess(HttpRequest httpRequest) {
    			try {
    				int resultCode;
    				JSONObject jsonObject = new JSONObject(httpRequest.getResponse());
    				if ((resultCode = jsonObject.getJSONObject("r").getInt("c")) == 0) {
        				if (listener != null) {
        					listener.OnSuccess(adInfo, jsonObject.getJSONObject("info").getString("DESCRIPTION"));
        				}
    				} else {
        				if (listener != null) {
        					listener.OnError(adInfo, resultCode);
        				}    					
    				}
    			} catch (JSONException e) {
    				if (listener != null) {
    					listener.OnError(adInfo, -99701);
    				}
    			}
    		}
    		
    		@Override
			public void onFailure(HttpRequest httpRequest) {
    			if (listener != null) {
    				listener.OnError(adInfo, -99702);
    			}
    		}
    	});
    }
    
    /**
     * listener must not be null, because every callback calls it directly. A reply without "r"
     * triggers neither callback. -1 means a network failure and -2 means a parse error.
     */
    public static void requestUserPoint(Context context, String applicationKey, 
    		final String userKey, final NASWall.OnUserPointListener listener) {
		String url = "https://www.offerwall.example/nas/ow/json/app/AppUser_Money.json.asp?" +
        		"app=1&" +
        		"os=a&" +
        		"ap=" + applicationKey + "&" +
        		"u=" + NASWallUser.getDeviceHash(context) + "&" +
        		"ua=" + NASWallUser.getUserAgent(context) + "&" +
        		"uid=" + userKey;
		
		HttpRequest httpRequest = new HttpRequest();
		httpRequest.request(url, new HttpRequest.RequestCallback() {
			@Override
			public void onFailure(HttpRequest httpRequest) {
				listener.OnError(userKey, -1);
			}
			
			@Override
			public void onSuccess(HttpRequest httpRequest) {
				try {
					JSONObject jsonObject = new JSONObject(httpRequest.getResponse());
					
					if (jsonObject.isNull("r") == false) {
						int resultCode = jsonObject.getJSONObject("r").getInt("c");
						if (resultCode == 0) {
							listener.OnSuccess(userKey, jsonObject.getInt("m"), jsonObject.getString("u"));
						} else {
							listener.OnError(userKey, resultCode);
						}						
					}
				} catch (JSONException e) {
					e.printStackTrace();
					listener.OnError(userKey, -2);
				}

			}
		});
    }
    
    public static void purchaseItem(Context context, String applicationKey, 
    		final String userKey, final String adKey, final int adCount, 
    		final NASWall.OnPurchaseItemListener listener) {
		String url = "https://www.offerwall.example/nas/ow/json/app/AppUser_Use.json.asp?" +
        		"app=1&" +
        		"os=a&" +
        		"ap=" + applicationKey + "&" +
        		"u=" + NASWallUser.getDeviceHash(context) + "&" +
        		"ua=" + NASWallUser.getUserAgent(context) + "&" +
        		"uid=" + userKey + "&" +
        		"aid=" + adKey + "&" +
        		"aic=" + adCount;
		
		HttpRequest httpRequest = new HttpRequest();
		httpRequest.request(url, new HttpRequest.RequestCallback() {
			@Override
			public void onFailure(HttpRequest httpRequest) {
				listener.OnError(userKey, adKey, adCount, -1);
			}
			
			@Override
			public void onSuccess(HttpRequest httpRequest) {
				try {
					JSONObject jsonObject = new JSONObject(httpRequest.getResponse());
					
					if (jsonObject.isNull("r") == false) {
						int resultCode = jsonObject.getJSONObject("r").getInt("c");
						if (resultCode == 0) {        								
							listener.OnSuccess(userKey, adKey, adCount, jsonObject.getInt("m"), jsonObject.getString("u"));
						} else if (resultCode == -100) {
							listener.OnNotEnoughPoint(userKey, adKey, adCount);
						} else {        								
							listener.OnError(userKey, adKey, adCount, resultCode);
						}    						
					}
				} catch (JSONException e) {
					e.printStackTrace();
					listener.OnError(userKey, adKey, adCount, -2);    					
				}	
			}
		});
    }
    
    /**
     * The flow is a device check, then a POST of the init URL, then a GET of the ad list. The
     * error codes are -99905 for a failed device check, -99904 and -99903 for an init network
     * failure or an unusable init reply, and -99902 and -99901 for the same on the list request.
     */
    public static void requestAdList(final Context context, final String applicationKey, final boolean isTablet,
    		final String uid, final String ud, final int targetAge, final NASWall.SEX sex, 
    		final boolean isHideOverCapAdvertise, final NASWall.OnAdListListener listener) {
    	DeviceCheck.OnDeviceCheckListener deviceCheckListener = new DeviceCheck.OnDeviceCheckListener() {
   			@Override
   			public void onFailed() {
   				if (listener != null) {
   					listener.OnError(-99905);
   				}
   			}
   			
   			@Override
   			public void onChecked(boolean isLimitedAdTracking) {
   				String appVersionName = "";   				
    			try {
    				PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    				appVersionName = info.versionName;
    			} catch (PackageManager.NameNotFoundException e) {
    			}
    			
    			boolean isRootedDevice = DeviceCheck.isRooted();
    			
    			int sexValue = 0;
    	    	switch (sex) {
    			case SEX_MALE:
    				sexValue = 1;
    				break;
    			case SEX_FEMALE:
    				sexValue = 2;				
    				break;
    			}
    	    	
    	    	final String initUrl = NASWallUser.buildInitUrlForSex(context, applicationKey, isTablet, uid, ud, targetAge, sex, isLimitedAdTracking);
    	    	
				final String url = "https://www.offerwall.example/nas/ow/json/app/AdList.json.asp?" +
						"lv=2&" +
						"app=1&" +
						"os=a" +
						((isTablet)?"&tm=1":"") + "&" +
						"sdkver=14&" +
						"av=" + appVersionName + "&" +
						"ap=" + applicationKey + "&" +
			        	"u=" + NASWallUser.getDeviceHash(context) + "&" +
			        	"ua=" + NASWallUser.getUserAgent(context) + "&" +
						"isr=" + ((isRootedDevice)?"1":"0") + "&" +
						"isb=" + ((isLimitedAdTracking)?"1":"0") + "&" +
			        	"ta=" + targetAge + "&" +
						"ts=" + sexValue + "&" +
						"owtid=3&" +
						"isoac=" + ((isHideOverCapAdvertise)?"1":"0") + "&" +
                                                "app_pkg=" + AppUtils.encode(context.getPackageName());
				
				HttpRequest httpRequest = new HttpRequest();
	    		httpRequest.requestWithMethod(initUrl, HttpRequest.HttpMethod.POST, new HttpRequest.RequestCallback() {

					@Override
					public void onSuccess(HttpRequest httpRequest) {
						boolean isError = false;
						
						if (httpRequest.getResponse() != "") {
							try {
								JSONObject jsonObject = new JSONObject(httpRequest.getResponse());
								
								// curl and jurl are stored before "url" is checked, so they update
								// even when the init reply later counts as an error.
								NASWallUser.setClickUrl(jsonObject.getString("curl"));
								NASWallUser.setJoinUrl(jsonObject.getString("jurl"));
								
								if (jsonObject.isNull("url") == false) {
									HttpRequest adListRequest = new HttpRequest();
									adListRequest.request(url, new HttpRequest.RequestCallback() {

										@Override
										public void onFailure(
												HttpRequest httpRequest) {
											if (listener != null) {
												listener.OnError(-99902);
											}
										}

										@Override
										public void onSuccess(
												HttpRequest httpRequest) {
											try {
												JSONObject jsonObject = new JSONObject(httpRequest.getResponse());
												
												int resultCode = jsonObject.getJSONObject("r").getInt("c");
												if (resultCode == 0) {
													ArrayList<NASWallAdInfo> adList = new ArrayList<NASWallAdInfo>();
													
													// A missing or mistyped field in any item throws
													// JSONException and fails the whole list with
													// -99901.
													JSONArray items = jsonObject.getJSONArray("items");
													
													for (int i = 0; i < items.length(); i++) {
														JSONObject item = items.getJSONObject(i);
														
														boolean isSkipAd = false;
														String packageName = null;

														// Skip the ad unless at least one listed package is installed
														packageName = item.getString("INSTALLED_PACKAGE_NAME");
														// A comma list such as "a,b" keeps the ad only if a
														// or b is installed. An empty string disables this
														// filter.
														if (!packageName.equals("")) {
															String[] packages = packageName.split(",");
															
															isSkipAd = true;															
															for (int i2 = 0; i2 < packages.length; i2++) {
																if (AppUtils.isPackageInstalled(context, packages[i2])) {
																	isSkipAd = false;
																	break;																	
																}
															}
														}
														if (isSkipAd) {
															continue;
														}
														
														// Skip the ad if any listed package is installed
														packageName = item.getString("NOT_INSTALLED_PACKAGE_NAME");
														// The reverse filter drops the ad if any listed
														// package is installed, and an empty string again
														// disables it.
														if (!packageName.equals("")) {
															String[] packages = packageName.split(",");
															
															isSkipAd = false;															
															for (int i2 = 0; i2 < packages.length; i2++) {
																if (AppUtils.isPackageInstalled(context, packages[i2])) {
																	isSkipAd = true;
																	break;																	
																}
															}
														}
														if (isSkipAd) {
															continue;
														}
														
														int adTypeId = item.getInt("AD_TYPE_ID");
														String adTypeName = item.getString("AD_TYPE_NAME");
														int adTypeChargeId = item.getInt("AD_TYPE_CHARGE_ID");
														String adTypeChargeName = item.getString("AD_TYPE_CHARGE_NAME");
														int joinStatusId = item.getInt("AD_JOIN_STATUS_ID");
														boolean isOverChargeLimitTime = item.getBoolean("IS_OVER_CHARGE_LIMIT_TIME");
														
														int marketId = 0;
														// MARKET_ID is read only for type-1 ads, so other
														// types may omit it.
														if (adTypeId == 1) {
															marketId = item.getInt("MARKET_ID");
														}
														
														boolean isOnline = item.getBoolean("IS_ONLINE");														
														int adId = item.getInt("AD_ID");
														String adKey = item.getString("AD_KEY");
														packageName = item.getString("PACKAGE_ID");
														String title = item.getString("TITLE");
														String introText = item.getString("INTRO_TEXT");
														String chargeText = item.getString("CHARGE_TEXT");														
														String icon = item.getString("ICON");														
														int reward = item.getInt("REWARD");
														String rewardName = item.getString("REWARD_UNIT");
														int price = item.getInt("PRICE");
														String priceText = item.getString("OFFER_WALL_DISPLAY_PRICE");
														
														boolean isAppRunCheck = item.getBoolean("IS_APP_RUN_CHECK");
														boolean isAppRun = item.getBoolean("IS_APP_RUN");
														
														int timeChargeTypeId = item.getInt("TIME_CHARGE_TYPE_ID");
														int timeChargeCount = item.getInt("TIME_CHARGE_COUNT");
														int timeChargeMaxCount = item.getInt("TIME_CHARGE_MAX_COUNT");
														
														// When the server sends no display price, a paid
														// type-1 ad on market 1 shows price/1000 in dollars,
														// e.g. 1990 becomes "$1.99". Other markets show the
														// raw integer, and everything else gets the fixed
														// label.
														if (priceText.equals("")) {
															if ((adTypeId == 1) && (price != 0)) {
																priceText = (marketId == 1)?("$" + (price / 1000.0)):("" + price);															
															} else {
																priceText = "무료";
															}
														}
														
														// An installed type-1 ad is kept only when it is
														// charge type 11 or 12 in join state 1. A type-11 ad
														// is also kept if it is over its charge limit or its
														// app run was already confirmed. Otherwise it
														// reports a click and is dropped. Ads whose app is
														// not installed are always kept.
														if (adTypeId == 1) {
															if (AppUtils.isPackageInstalled(context, packageName)) {
																if ((adTypeChargeId == 11) && (joinStatusId == 1))  {
																	if (isOverChargeLimitTime == true) {

																	} else if ((isAppRunCheck == true) && (isAppRun == true)) {

																	} else {

																		reportClick(context, adKey);
																		continue;																		
																	}
																} else if ((adTypeChargeId == 12) && (joinStatusId == 1)) {
																	
																} else {
																	continue;
																}																
															}
														}

														NASWallAdInfo.JoinStatus joinStatus = NASWallAdInfo.JoinStatus.JOIN;
														// The mapping is 0 to NO_JOIN, 1 to JOIN (or NO_JOIN
														// once over the charge limit), 2 to COMPLETE, and
														// any other id stays JOIN.
														switch (joinStatusId) {
														case 0:
															joinStatus = NASWallAdInfo.JoinStatus.NO_JOIN;
															break;
														case 1:
															if (isOverChargeLimitTime == true) {
																joinStatus = NASWallAdInfo.JoinStatus.NO_JOIN;
															} else {
																joinStatus = NASWallAdInfo.JoinStatus.JOIN;
															}
															break;
														case 2:
															joinStatus = NASWallAdInfo.JoinStatus.COMPLETE;
															break;
														}
														
														// A non-empty CHARGE_TEXT replaces the type name.
														// Otherwise types 1 and 5 get fixed text, 2 and 3
														// append the charge name, and other types keep the
														// server name.
														if (chargeText.equals("")) {
															switch (adTypeId) {
															case 1:
																adTypeName = "다운로드 후 실행하세요.";
																break;
															case 2:														
															case 3:
																adTypeName += " " + adTypeChargeName;
																break;
															case 5:
																adTypeName = "보기";
																break;
															}
														} else {
															adTypeName = chargeText;
														}
														
														
														adList.add(new NASWallAdInfo(adId, adKey, packageName, title,
																introText, adTypeName, icon, priceText, 
																adTypeChargeId, reward, rewardName, joinStatus,
																isOnline, isAppRun, 
																isOverChargeLimitTime, timeChargeTypeId, timeChargeCount, timeChargeMaxCount));
													}
													
													if (listener != null) {
														listener.OnSuccess(adList);
													}													
												} else {
													if (listener != null) {
														listener.OnError(resultCode);
													}
												}
											} catch (JSONException e) {
												if (listener != null) {
													listener.OnError(-99901);
												}													
											}
										}
										
									});
								} else {
									isError = true;
								}
							} catch (JSONException e) {
								isError = true;
							}
						} else {
							isError = true;
						}
		        			
						if (isError) {
							if (listener != null) {
								listener.OnError(-99903);
							}
						}
					}

					@Override
					public void onFailure(HttpRequest httpRequest) {
						if (listener != null) {
							listener.OnError(-99904);
						}
					}		        			
		        });
   			}
    	};
		
		DeviceCheck.check(context, deviceCheckListener);
    }

	public static HttpRequest setCurrentRequest(HttpRequest httpRequest) {
		return currentRequest = httpRequest;
	}
	
	public static String setClickUrl(String clickUrl) {
		return NASWallUser.clickUrl = clickUrl;
	}

	public static String setJoinUrl(String joinUrl) {
		return NASWallUser.joinUrl = joinUrl;
	}
	
	/**
	 * The key lives in Settings.System, so the first value written is shared by every app that
	 * reads "na_nas_wall_uk". Writing there needs the WRITE_SETTINGS permission; without it the
	 * put throws, nothing is stored and the device hash is returned. An empty device hash is
	 * stored as "".
	 */
	public static String getUniqueKey(Context context) {
        String uniqueKey = Settings.System.getString(context.getContentResolver(), "na_nas_wall_uk");
        if (uniqueKey == null) {
        	uniqueKey = NASWallUser.getDeviceHash(context);
        	try {
        		Settings.System.putString(context.getContentResolver(), "na_nas_wall_uk", uniqueKey);
        	} catch (Exception e) {
        	}
        }

        return uniqueKey;
    }

}
