package com.mivorio.dev531164.app555919;

final class Audio179849$18 implements Runnable {
	final/* synthetic */Audio179849 this$0;
	final AudioItem val$item;

	Audio179849$18(Audio179849 audio179849, AudioItem audioItem) {
		super();
		this.this$0 = audio179849;
		this.val$item = audioItem;
	}

	@Override
	public final void run() {
		// This is the fallback used when track metadata cannot be read: the dialog still opens,
		// showing only the item's title and description.
		this$0.removeDialog(3);
		Audio179849.access$4900(this$0);
		Audio179849.access$5200(this$0);
		this$0.trackInfoTitle = this.val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = this.val$item.description;
		Audio179849.access$4600(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		// The event label records which failure path opened the dialog.
		Analytics.trackEvent("Audio", "Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
