/*
 * Holds a signed-in user's profile and access key, mirrored in SharedPreferences under fixed keys.
 * Both constructors load every stored value, with empty strings or zero for missing keys. Setters
 * change only the in-memory copy until saveDetikID writes all fields and stamps the current time
 * under "time". cekDetikID treats a non-empty id as signed in and, when asked, drops the session
 * once a day has passed since that stamp. removeDetikID clears WebView cookies as well as the
 * stored keys.
 */
package com.brinodor.detikconnect;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.Date;

public class DetikID {
	
	private String name,username,id,email,actKey,phone;
	private SharedPreferences pref;
	private long expired,loginTime;
	private Context ctx;
	private String img_url;
	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000), the session lifetime checked by cekDetikID.
	 */
	private final long TIMESTAMP = 86400000L;
	
	public DetikID(SharedPreferences pre){
		name="";
		username="";
		id="";
		email="";
		actKey="";
		phone="";
		img_url="";
		
		this.pref=pre;
		
		this.id=pref.getString("id", "");
		this.name=pref.getString("name", "");
		this.username=pref.getString("username", "");
		this.email=pref.getString("email", "");
		this.phone = pref.getString("phone","");
		this.expired = pref.getLong("expired", 0);
		this.loginTime=pref.getLong("time", 0);
		this.img_url=pref.getString("img", "");
		this.actKey = pref.getString("actKey", "");
	}
	
	/**
	 * Same loading as the other constructor, but also keeps a Context, which removeDetikID hands
	 * to CookieSyncManager.
	 */
	public DetikID(SharedPreferences pre , Context context){
		ctx = context;
		name="";
		username="";
		id="";
		email="";
		actKey="";
		phone="";
		img_url="";
		
		this.pref=pre;
		
		this.id=pref.getString("id", "");
		this.name=pref.getString("name", "");
		this.username=pref.getString("username", "");
		this.email=pref.getString("email", "");
		this.phone = pref.getString("phone","");
		this.expired = pref.getLong("expired", 0);
		this.loginTime=pref.getLong("time", 0);
		this.img_url=pref.getString("img", "");
		this.actKey = pref.getString("actKey", "");
	}
	public String getActKey() {
		return actKey;
	}
	public void setActKey(String actKey) {
		this.actKey = actKey;
	}

	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getName() {
		return name;
	}
	public String getID(){
		return id;
	}
	public String getImgUrl(){
		return img_url;
	}
	public String getEmail(){
		return email;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public void setImgUrl(String url){
		this.img_url=url;
	}
	public void setExpired(long expired){
		this.expired = expired;
	}
	/**
	 * Returns true for a non-empty id. With isExpire, the check uses loginTime as loaded at
	 * construction. For example, saved at 1,000,000 ms and checked at 87,400,000 ms gives a
	 * difference of exactly 86,400,000, so the session is removed and false is returned.
	 */
	public boolean cekDetikID(boolean isExpire){
		if (id!=null && !id.equals("")){
			if (isExpire){
				Date date = new Date();
				long timenow = date.getTime();
				if (timenow - loginTime >= TIMESTAMP){
					removeDetikID();
					return false;
				}
			}
			
			return true;
		}
		return false;
	}
	public void saveDetikID(){
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("id", this.id);
		edit.putString("name", this.name);
		edit.putString("email", this.email);
		edit.putString("img", this.img_url);
		edit.putString("username", this.username);
		edit.putString("phone", this.phone);
		edit.putString("actKey" ,this.actKey);
		edit.putLong("expired", this.expired);
		// The stored login time is taken now, not from loginTime, so every save restarts the
		// one-day window.
		edit.putLong("time", new Date().getTime());
		edit.commit();
	}
	public void removeDetikID(){
		
		// Wiping the cookies means the next login page cannot pick up the previous web session.
		CookieSyncManager.createInstance(ctx);
		CookieManager cookie = CookieManager.getInstance();
		cookie.removeAllCookie();
		
		SharedPreferences.Editor edit = pref.edit();
		edit.remove("id");
		edit.remove("name");
		edit.remove("email");
		edit.remove("expired");
		edit.remove("time");
		edit.remove("img");
		edit.remove("username");
		edit.remove("actKey");
		edit.remove("phone");
		edit.commit();
		this.id="";
		this.name="";
		this.username="";
		this.email="";
		this.expired = 0;
	}
}
