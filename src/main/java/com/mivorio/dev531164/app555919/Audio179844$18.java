package com.mivorio.dev531164.app555919;

final class Audio179844$18 implements Runnable {
	final Audio179844 outer;
	final AudioItem item;

	Audio179844$18(Audio179844 _outer, final AudioItem _item) {
		outer = _outer;
		item = _item;
	}
	@Override
	public void run() {
		// Dismiss the progress dialog and show track info with empty fields.
		outer.removeDialog(3);
		outer.dismissTrackInfoProgress();
		outer.resetTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.applyTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
