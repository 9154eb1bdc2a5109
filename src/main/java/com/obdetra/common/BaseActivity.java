/*
 * Tracks live activities in one static list that each subclass joins in onCreate and leaves in
 * onDestroy, letting actFinish finish them all at once and closeView close the current screen only
 * when another one remains.
 */
package com.obdetra.common;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class BaseActivity extends AppCompatActivity {

	public static ArrayList<Activity> actList = new ArrayList<Activity>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actList.add(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		actList.remove(this);
	}

	public void actFinish(){
		Log.d("javara","actFinish");
		for (int i = 0; i < actList.size(); i++) {
			actList.get(i).finish();
			Log.d("javara",String.valueOf(i));
		}
		actList.clear();
	}

	public void closeView(){
		Log.d("javara", "vlen : "+actList.size());
		// With only one entry left, nothing is finished, so the last screen stays open.
		if(actList.size() > 1)
		finish();
	}
}
