/*
 * Requests the app's runtime permissions in one batch and warns the user when any of them is
 * refused. checkPermissions always lists internet and external storage, and adds fine location
 * when locationFl is y. It asks only for the permissions not yet granted and returns true only
 * when none were missing. The hosting activity must forward its permission result to
 * onRequestPermissionsResult.
 */
package com.obdetra.common;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PermissionUtil {
	public static final int MULTIPLE_PERMISSIONS = 101;
	Activity activity;

	public PermissionUtil(Activity activity) {
		this.activity = activity;
	}

	public boolean checkPermissions(JSONObject params) {
		Log.d("javara", "checkPermissions");
		JSONArray plist = new JSONArray();
		plist.put(Manifest.permission.INTERNET);
		plist.put(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// 메인 실행 옵션에 위치정보 사용이 설정되면 위치정보 권한문의
		try {
			// A missing locationFl key throws JSONException, which is logged and simply leaves
			// location off the list.
			if(params.getString("locationFl").equals("y"))
			plist.put(Manifest.permission.ACCESS_FINE_LOCATION);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		List<String> listPermissionsNeeded = new ArrayList<>();

		for (int i = 0; i < plist.length(); i++) {
			String permission = "";
			try {
				permission = plist.getString(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
				listPermissionsNeeded.add(permission);
		}

		if (!listPermissionsNeeded.isEmpty()) {
			// The answer arrives later with request code 101, so false here means the request is
			// still pending, not that it was denied.
			ActivityCompat.requestPermissions(activity, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), MULTIPLE_PERMISSIONS);
			return false;
		}
		return true;
	}

	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		Log.d("javara", "onRequestPermissionsResult : " + requestCode);
		if (requestCode != MULTIPLE_PERMISSIONS) return;
		// A single denied permission in the batch is enough to show the toast; an empty result
		// array shows nothing.
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				showToast_PermissionDeny();
				return;
			}
		}
	}

	private void showToast_PermissionDeny() {
		Toast.makeText(activity, "권한 요청에 동의 해주셔야 정상적인 서비스 이용이 가능합니다. 설정에서 권한을 허용 해주시기 바랍니다.",
				Toast.LENGTH_SHORT).show();
	}
}
