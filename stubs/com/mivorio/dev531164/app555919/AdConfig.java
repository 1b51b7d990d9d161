// Stand-in for the app's ad service settings: there is no ad network in this build and no ad is shown.
package com.mivorio.dev531164.app555919;

public class AdConfig {
	/** Where an ad goes; every screen puts it in its content's ad container. */
	public enum AdPlacement {
		CONTENT
	}
}
