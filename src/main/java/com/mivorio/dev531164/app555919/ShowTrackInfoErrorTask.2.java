package com.mivorio.dev531164.app555919;

final class ShowTrackInfoErrorTask
    implements Runnable
{

    final Audio179798 activity;

    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.hideProgressDialog();
        activity.prepareTrackInfoDialog();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.refreshTrackInfoData();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    ShowTrackInfoErrorTask(Audio179798 audio179798, AudioItem audioitem)
    {
        activity = audio179798;
        item = audioitem;
    }
}
