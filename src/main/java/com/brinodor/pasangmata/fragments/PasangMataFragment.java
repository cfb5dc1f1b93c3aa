/*
 * Base fragment that, in onCreate, keeps the host activity, its layout inflater and the private
 * "settings" preferences so subclasses can use them.
 */
package com.brinodor.pasangmata.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;

import com.brinodor.pasangmata.PasangMataActivity;

/**
 * <p>
 * Superclass fragment custom untuk berbagai fungsi.
 * 
 */
public class PasangMataFragment extends Fragment {

	protected SharedPreferences mPref;
	protected PasangMataActivity activity;
	protected LayoutInflater inflater;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be a PasangMataActivity, or this cast throws ClassCastException.
		activity = (PasangMataActivity) getActivity();
		inflater = activity.getLayoutInflater();
		// Opens the app's private "settings" preferences file for subclasses to read and write.
		mPref 	 = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
	}
}
