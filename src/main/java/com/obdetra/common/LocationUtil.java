/*
 * Answers location queries from a WebViewActivity according to a request type string. It can
 * return the last cached fix, report whether the GPS and network providers are on, report whether
 * fine-location permission is granted, prompt the user toward system settings, or start a one-shot
 * location fetch. Callbacks are stored per type in a map, and results come back as JSON whose
 * result field is success or failure. A fresh fix goes through mLocationListener, which adds a
 * reverse-geocoded address, keeps the JSON in _json for later cache requests, and then stops
 * updates.
 */
package com.obdetra.common;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.obdetra.main.WebViewActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationUtil {
	WebViewActivity activity;
	private String _type;
	private LocationManager locationManager;
	public JSONObject _json;
	public Location _location;
	/**
	 * Callbacks keyed by request type; a later request with the same type and a non-null callback
	 * replaces the stored one, while a null callback keeps it.
	 */
	HashMap<String, RequestCallback> listener = new HashMap<>();
	String gpsEnabled;

	public LocationUtil(WebViewActivity activity) throws JSONException {
		this.activity = activity;
		// The constructor registers no callback and "first" matches no branch, so this call only
		// records and logs the type.
		request("first", null);
	}

	/**
	 * True only when both the GPS and the network provider are enabled; either one being off gives
	 * false.
	 */
	private boolean isGpsEnabled() {
		this.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			return true;
		} else {
			return false;
		}
	}

	public void request(String ctype, RequestCallback listener) throws JSONException {
		if (listener != null) this.listener.put(ctype, listener);
		Log.d("javara", "request location : " + ctype);
		_type = ctype;

		// Reuses _json from the last fix; before any fix it is null, the put throws, and a new
		// failure object is sent instead. The cached object is the same instance gps_info
		// received, so its calltype is overwritten to cache.
		if (ctype.equals("cache")) {
			JSONObject json = new JSONObject();
			try {
				json = _json;
				json.put("result", "success");
				json.put("calltype", "cache");
				Log.d("javara", json.toString());
				this.listener.get(ctype).response(ctype, json);
			} catch (Exception e) {
				if (json == null) json = new JSONObject();
				try {
					json.put("result", "failure");
					json.put("reason", "");
				} catch (Exception err) {
				}
				this.listener.get(ctype).response(ctype, json);
			}
		} else if (ctype.equals("gps_provider_check")) {
			JSONObject json = new JSONObject();
			try {
				json.put("result", "success");
				json.put("calltype", ctype);
				json.put("allow", isGpsEnabled());
				this.listener.get(ctype).response(ctype, json);
			} catch (Exception e) {
			}
		} else if (ctype.equals("gps_permission_check")) {

			int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);

			JSONObject json = new JSONObject();
			try {
				json.put("result", "success");
				json.put("calltype", ctype);
				// checkSelfPermission returns a negative value (PERMISSION_DENIED is -1) when the
				// permission is not granted, so any negative result maps to allow false.
				if (permissionCheck < 0) {
					json.put("allow", false);
				} else {
					json.put("allow", true);
				}
				this.listener.get(ctype).response(ctype, json);
			} catch (Exception e) {
			}
		} else if (ctype.equals("gps_permission_setting") || ctype.equals("gps_provider_setting")) {
			// 위치 권한 설정 또는 위치 설정
			Log.d("javara", "ctype : " + ctype);
			// Settings requests send no JSON back; they only show a confirm dialog and, if the
			// user accepts, open the app details screen or the location source settings.
			if (ctype.equals("gps_permission_setting")) {
				CommonUtil cutil = new CommonUtil(activity);
				String msg = "내 위치 확인을 위해 사용기기 및 브라우저의 \"위치정보\" 사용 권한을 허용해야합니다.\n설정으로 이동하시겠습니까?";

				cutil.showAlert("", msg, new CommonUtil.ShowAlertCallback() {
					@Override
					public void callback(boolean result) {
						if (result) {
							Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
									Uri.parse("package:com.netmarblehealerb.vabeauty"));
							activity.startActivity(intent);

						}
					}
				});
			} else if (ctype.equals("gps_provider_setting")) {
				CommonUtil cutil = new CommonUtil(activity);
				String msg = "위치 설정이 비활성화 되어 있습니다.\n설정으로 이동하시겠습니까?";
				cutil.showAlert("", msg, new CommonUtil.ShowAlertCallback() {
					@Override
					public void callback(boolean result) {
						if (result) {
							Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							activity.startActivity(intent);
						}
					}
				});
			}
		} else if (ctype.equals("gps_info")) {
			// Registers the same listener with both providers, at least 100 ms and 1 m apart; the
			// first fix to arrive is handled, and then every registration of that listener is
			// removed. Only a missing permission produces an immediate failure reply.
			this.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

			try {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 1, mLocationListener);
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 100, 1, mLocationListener);
			} catch (SecurityException se) {
				Log.d("javara", se.getMessage());
				JSONObject json = new JSONObject();
				json.put("result", "failure");
				json.put("reason", "");
				this.listener.get(ctype).response(ctype, json);
			}
		}
	}

	/**
	 * Receives the request type and the JSON result; the JSONException it may throw escapes
	 * request in the cache fallback and gps_info failure paths.
	 */
	public interface RequestCallback {
		void response(String ctype, JSONObject json) throws JSONException;
	}

	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// 위치정보 받아서 처리
			_location = location;
			Log.d("javara", "onLocationChanged");

			JSONObject json = new JSONObject();
			try {
				json.put("type", _location.getProvider());
				json.put("longitude", _location.getLongitude());
				json.put("latitude", _location.getLatitude());
				json.put("altitude", _location.getAltitude());
				json.put("accuracy", _location.getAccuracy());

				// address 추가
				JSONObject addrjson = new JSONObject();
				// Only the first geocoder match is used; any geocoder error or an empty result
				// list stops at that point and leaves addrjson partial or empty without failing
				// the fix.
				try {
					Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
					List<Address> address = geocoder.getFromLocation(_location.getLatitude(), _location.getLongitude(), 1);
					addrjson.put("country", address.get(0).getCountryName());
					addrjson.put("state", address.get(0).getAdminArea());
					addrjson.put("locality", address.get(0).getLocality());
					addrjson.put("thoroughfare", address.get(0).getThoroughfare());
					addrjson.put("feature", address.get(0).getFeatureName());
					addrjson.put("zip", address.get(0).getPostalCode());
					addrjson.put("code", address.get(0).getCountryCode());
					addrjson.put("str", address.get(0).getAddressLine(0));
				} catch (Exception e) {
				}
				json.put("address", addrjson);

				// _json is stored before result and calltype are added, but because it is the same
				// object it still ends up holding them.
				_json = json;

				json.put("result", "success");
				json.put("calltype", "new");
				Log.d("javara", json.toString());
				if (listener.containsKey("gps_info"))
					listener.get("gps_info").response("gps_info", json);

			} catch (Exception e) {
				try {
					json.put("result", "failure");
					json.put("reason", "");
				} catch (Exception err) {
				}
				if (listener.containsKey("gps_info"))
					try {
						// The failure path replies with an empty ctype, while the success path
						// passes gps_info.
						listener.get("gps_info").response("", json);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
			}
			// Stopping updates after the first fix makes each gps_info request one-shot;
			// locationManager is set to null, so a later fix needs a new gps_info request.
			try {
				locationManager.removeUpdates(mLocationListener);
				locationManager = null;
			} catch (Exception e) {
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			// 위치 프로바이더 사용 불가능할 때 호출
			Log.d("javara", "onProviderDisabled, provider:" + provider);

			JSONObject json = new JSONObject();
			try {
				json.put("result", "failure");
				json.put("reason", "onProviderDisabled");
			} catch (Exception e) {
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
			// 위치 프로바이더 사용이 가능할 때 호출
			Log.d("javara", "onProviderEnabled, provider:" + provider);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// 위치 프로바이더 상태 변경시 호출
			Log.d("javara", "onStatusChanged, provider:" + provider + ", status:" + status + " ,Bundle:" + extras);
		}
	};
}
