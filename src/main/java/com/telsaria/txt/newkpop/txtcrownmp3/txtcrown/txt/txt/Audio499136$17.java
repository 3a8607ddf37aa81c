package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

final class Audio499136$17 implements TrackInfoCallback {
	final Audio499136 audio;
	final AudioItem item;

	Audio499136$17(final Audio499136 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// The progress dialog closes before the fields are filled and the info dialog shows.
		this.audio.removeDialog(Audio499136.DIALOG_GETTING_TRACK_INFO);
		this.audio.trackInfoTask = null;
		this.audio.trackTitle = this.item.title;
		if (trackInfo != null) {
			this.audio.trackArtist = trackInfo.artist;
			this.audio.trackAlbum = trackInfo.album;
		} else {
			this.audio.trackArtist = "";
			this.audio.trackAlbum = "";
		}
		this.audio.trackShoutcast = "";
		this.audio.trackDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		// The flag is set before the info dialog is shown.
		this.audio.showingTrackInfo = true;
		this.audio.pendingItem = null;
		this.audio.showDialog(Audio499136.DIALOG_TRACK_INFO);
	}
}
