package com.google.ads;

/**
 * Stand-in for the AdSense-for-apps SDK's ad request, which no registry serves: it keeps only
 * the keyword that AdManager sets, so that the stand-in GoogleAdView can show the keyword.
 */
public class AdSenseSpec {

	public enum AdType {
		TEXT_IMAGE
	}

	public enum ExpandDirection {
		TOP, BOTTOM
	}

	private String keywords;

	public AdSenseSpec(String clientId) {
	}

	public AdSenseSpec setCompanyName(String companyName) {
		return this;
	}

	public AdSenseSpec setAppName(String appName) {
		return this;
	}

	public AdSenseSpec setKeywords(String keywords) {
		this.keywords = keywords;
		return this;
	}

	public AdSenseSpec setAdType(AdType adType) {
		return this;
	}

	public AdSenseSpec setChannel(String channel) {
		return this;
	}

	public AdSenseSpec setExpandDirection(ExpandDirection expandDirection) {
		return this;
	}

	public void setAdTestEnabled(boolean adTestEnabled) {
	}

	public String getKeywords() {
		return keywords;
	}
}
