/*
 * Callback that turns a TrackInfo read for one AudioItem into the activity's track info fields and
 * then opens dialog 2. Dialog 3 is removed and the fetch state is reset first. Title and
 * description always come from the item. Artist, album and year come from the TrackInfo, or are
 * empty when it is null. The shoutcast text is always empty.
 */
package com.Jalbetro.bestsongs;

/**
 * Callback used when the track info has been read
 */
final class Audioplayer_1588986662_f7f769d1ef_TrackInfoResultListener implements TrackInfoCallback {
	final Audioplayer_1588986662_f7f769d1ef activity;
	final AudioItem item;

	Audioplayer_1588986662_f7f769d1ef_TrackInfoResultListener(Audioplayer_1588986662_f7f769d1ef activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audioplayer_1588986662_f7f769d1ef.resetTrackInfoState(activity);

		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		Audioplayer_1588986662_f7f769d1ef.refreshTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		
		Audioplayer_1588986662_f7f769d1ef.prepareTrackInfoDialog(activity);
		
		activity.showDialog(2);
	}
}
