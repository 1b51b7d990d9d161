package com.mivorio.dev531164.app555919;

final class Audio179746$18
	implements Runnable
{
	final Audio179746 owner;
  final AudioItem item;

  Audio179746$18(Audio179746 parent, AudioItem audioItem)
  {
    owner = parent; item = audioItem;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Audio179746.access$4900(owner);
    Audio179746.access$5200(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio179746.access$4600(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
