package com.mivorio.dev531164.app555919;

final class Audio179746$17
	implements MetadataCallback
{
	final Audio179746 owner;
  final AudioItem item;

  Audio179746$17(Audio179746 parent, AudioItem audioItem)
  {
    owner = parent;item = audioItem;
  }

  @Override
  public final void onMetadataLoaded(ax metadata)
  {
    owner.removeDialog(3);
    Audio179746.access$4900(owner);
    owner.trackInfoTitle = item.title;

    if (metadata != null)
    {
    	owner.trackInfoArtist = metadata.artist;
    	owner.trackInfoAlbum = metadata.album;
    	owner.trackInfoYear = metadata.year;
    }
    else
    {
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
    }
    	
	// Always cleared, so a value from a stream shown earlier does not carry over.
	owner.trackInfoShoutcast = "";
	
    owner.trackInfoDescription = item.description;
    Audio179746.access$4600(owner);
    owner.showingTrackInfo = true;
    Audio179746.access$5200(owner);
    owner.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
