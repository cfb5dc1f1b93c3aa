/*
 * Picks one of two bundled OpenSans asset paths from a style string and loads typefaces from the
 * app's assets, keeping each loaded typeface in a static table keyed by its asset path.
 * setTypeFace loads through getTypeface, so repeated calls for the same path reuse one Typeface
 * instead of reading the asset again.
 */
package com.brinodor.pasangmata.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.widget.TextView;

import java.util.Hashtable;

public final class FontUtils {
	
	public static final String OPENSANS_REGULAR = "fonts/OpenSans-Regular.ttf";
	public static final String OPENSANS_SEMIBOLD = "fonts/OpenSans-Bold.ttf";
	
	private static Hashtable<String, Typeface> fontCache = new Hashtable<String, Typeface>();
		
	/**
	 * family is ignored: a style equal to "semibold" in any letter case gives the semibold path,
	 * and anything else, including null, gives the regular path.
	 */
	public static String calculateFont(String family, String style){
		String fontformat = null;
		
		fontformat = OPENSANS_REGULAR;
		if (style != null && style.equalsIgnoreCase("semibold")) fontformat = OPENSANS_SEMIBOLD;
		
		return fontformat;
	}
	
	public static void setTypeFace(Context context, TextView textview, String family){
		// family is used directly as the asset path, so callers pass a value such as one returned
		// by calculateFont.
		Typeface font = FontUtils.getTypeface(family, context); 
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2){
			// the typeface is not applied on API levels 11 to 13
		}else{
			textview.setTypeface(font);
		}
	}

	public static Typeface getTypeface(String name, Context context) 
    { 
        Typeface tf = null; 
        // A null or empty name skips the cache and goes straight to createFromAsset.
        if (name != null && name.length() >0) { 
                tf = fontCache.get(name);
        } 
        if(tf == null) { 
                try { 
                    tf = Typeface.createFromAsset(context.getAssets(), name); 
                } 
                catch (Exception e) { 
                    // A failed load is not cached, so the next call with the same name tries the
                    // asset again.
                    return null; 
                } 
                if (name != null) {
                	fontCache.put(name, tf);
                }
        }
        return tf; 
    }

}
