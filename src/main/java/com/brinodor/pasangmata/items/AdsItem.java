/*
 * Holds one advertisement's image URL, text, link, email, file URL and msisdn as strings, each
 * starting empty; the setters store whatever they are given, null included.
 */
package com.brinodor.pasangmata.items;

public class AdsItem {
	private String urlAdsImage = "";
	private String adsText = "";
	private String url = "";
	private String email = "";
	private String urlFile = "";
	private String msisdn = "";

	public AdsItem() {

	}

	public void setUrlAdsImage(String s) {
		this.urlAdsImage = s;
	}

	public void setAdsText(String s) {
		this.adsText = s;
	}

	public void setUrl(String s) {
		this.url = s;
	}

	public void setEmail(String s) {
		this.email = s;
	}

	public void setUrlFile(String s) {
		this.urlFile = s;
	}

	public void setMsisdn(String s) {
		this.msisdn = s;
	}

	public String getUrlAdsImage() {
		return urlAdsImage;
	}

	/**
	 * Returns adsText; Banner.parseBanner reads it and writes back the trimmed, replaced text.
	 */
	public String getAdssText() {
		return adsText;
	}

	public String getUrl() {
		return url;
	}

	public String getEmail() {
		return email;
	}

	public String getUrlFile() {
		return urlFile;
	}

	public String getMsisdn() {
		return msisdn;
	}
}
