package com.mivorio.dev531164.app555919;

final class Audio179795$18 implements Runnable {
	final Audio179795 outer;
	final AudioItem item;
	
	Audio179795$18(Audio179795 audio, AudioItem audioitem) {
		outer = audio;
		item = audioitem;
	}

	/**
	 * Fallback when no metadata can be read: only the title and description come from the item.
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio179795.access$4900(outer);
		Audio179795.access$5200(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio179795.access$4600(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
