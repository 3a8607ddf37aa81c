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
		// Dialog 3 is closed before the fields are filled and dialog 2 is shown.
		this.audio.removeDialog(3);
		Audio499136.access$5300(this.audio);
		this.audio.infoTitle = this.item.title;
		if (trackInfo != null) {
			this.audio.infoArtist = trackInfo.artist;
			this.audio.infoAlbum = trackInfo.album;
			this.audio.infoGenre = trackInfo.genre;
		} else {
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
			this.audio.infoGenre = "";
		}
		this.audio.infoExtra = "";
		this.audio.infoDescription = this.item.description;
		Audio499136.access$5100(this.audio);
		// The flag is set before dialog 2 is shown.
		this.audio.trackInfoRequested = true;
		Audio499136.access$5500(this.audio);
		this.audio.showDialog(2);
	}
}
