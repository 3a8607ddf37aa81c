package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

final class Audio499136$18 implements Runnable {
	final Audio499136 audio;
	final AudioItem item;

	Audio499136$18(final Audio499136 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows the info dialog with only title and description; every other info field is blank.
		this.audio.removeDialog(Audio499136.DIALOG_GETTING_TRACK_INFO);
		this.audio.trackInfoTask = null;
		this.audio.pendingItem = null;
		this.audio.trackTitle = this.item.title;
		this.audio.trackArtist = "";
		this.audio.trackAlbum = "";
		this.audio.trackShoutcast = "";
		this.audio.trackDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		// The flag is set here as well, so this path counts as a completed request.
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(Audio499136.DIALOG_TRACK_INFO);
	}
}
