/*
 * Turns a raw response body into a JSON object when constructed, then copies profile fields from
 * it into a DetikID on parse. Construction must succeed before parse can run. Saving the DetikID
 * is left to the caller.
 */
package com.brinodor.detikconnect;

import com.brinodor.pasangmata.utils.Utils;

import org.json.JSONObject;

public class DetikConnectParser {
	private String TAG = "DetikConnectParser";
	private JSONObject mJSONResult;
	
	private final String ID = "_id";
	private final String NAME = "name";
	private final String PICTURE = "profilePicture";
	private final String EMAIL = "email";
	private final String USERNAME = "username";
	private final String MOBILEPHONE = "mobilePhone";
	
	
	/**
	 * Decodes with the platform default charset. A body that is not a JSON object makes the
	 * constructor throw.
	 */
	public DetikConnectParser(byte[] data) throws Exception {
		String mData = new String(data);
		Utils.writeLog(TAG, "___DetikConnectParser " + mData);
		mJSONResult = new JSONObject(mData);
	}
	
	public void parse(DetikID mDetikId) throws Exception{
		mDetikId.setName(mJSONResult.optString(NAME));
		mDetikId.setUsername(mJSONResult.optString(USERNAME));
		mDetikId.setId(mJSONResult.optString(ID));
		mDetikId.setPhone(mJSONResult.optString(MOBILEPHONE));
		// Picture and email are only overwritten when present and non-null, so earlier values
		// survive otherwise. The four fields above become empty strings when absent.
		if (!mJSONResult.isNull(PICTURE))
			mDetikId.setImgUrl(mJSONResult.getString(PICTURE));
		if (!mJSONResult.isNull(EMAIL))
			mDetikId.setEmail(mJSONResult.getString(EMAIL));
	}
	

}
