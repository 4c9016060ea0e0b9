package com.google.ads;

/**
 * Stand-in for the AdSense-for-apps SDK's ad request, which no registry serves: it only keeps
 * the values that AdManager sets, so that the stand-in GoogleAdView can show the keyword.
 */
public class AdSenseSpec {

	public enum AdType {
		TEXT_IMAGE
	}

	public enum ExpandDirection {
		TOP, BOTTOM
	}

	private final String clientId;
	private String companyName, appName, keywords, channel;
	private AdType adType;
	private ExpandDirection expandDirection;
	private boolean adTestEnabled;

	public AdSenseSpec(String clientId) {
		this.clientId = clientId;
	}

	public AdSenseSpec setCompanyName(String companyName) {
		this.companyName = companyName;
		return this;
	}

	public AdSenseSpec setAppName(String appName) {
		this.appName = appName;
		return this;
	}

	public AdSenseSpec setKeywords(String keywords) {
		this.keywords = keywords;
		return this;
	}

	public AdSenseSpec setAdType(AdType adType) {
		this.adType = adType;
		return this;
	}

	public AdSenseSpec setChannel(String channel) {
		this.channel = channel;
		return this;
	}

	public AdSenseSpec setExpandDirection(ExpandDirection expandDirection) {
		this.expandDirection = expandDirection;
		return this;
	}

	public AdSenseSpec setAdTestEnabled(boolean adTestEnabled) {
		this.adTestEnabled = adTestEnabled;
		return this;
	}

	public String getKeywords() {
		return keywords;
	}
}
