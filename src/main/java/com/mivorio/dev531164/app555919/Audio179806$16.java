/*
 * Metadata-fetch listener for one activity and item: loaded metadata is passed to the activity
 * with that item, and response codes -3 and -1 record the failed URL on the activity.
 */
package com.mivorio.dev531164.app555919;

final class Audio179806$16 implements MetadataFetchTask.LoadListener
{
	final Audio179806 activity;
	final AudioItem item;

	Audio179806$16(Audio179806 audio179806, AudioItem audioItem)
	{
		super();
		activity = audio179806;
		item = audioItem;
	}

	@Override
	public final void onLoaded(TrackMetadata trackMetadata) {
		
		Audio179806.access$2800(activity, item, trackMetadata);

	}

	@Override
	public final void onError(String url, int httpResponseCode) {

		 switch (httpResponseCode) 
		 {
		 	case -3: 
		 	case -1: 
		 		activity.failedMetadataUrl = url; 
		 		break;

		 	default:
		 		break;
		 }
	}
}
