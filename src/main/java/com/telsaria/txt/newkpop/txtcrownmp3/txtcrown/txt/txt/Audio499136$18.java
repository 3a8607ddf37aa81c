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
		// Shows dialog 2 with only title and description; every other info field is blank.
		this.audio.removeDialog(3);
		Audio499136.access$5300(this.audio);
		Audio499136.access$5500(this.audio);
		this.audio.infoTitle = this.item.title;
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoGenre = "";
		this.audio.infoExtra = "";
		this.audio.infoDescription = this.item.description;
		Audio499136.access$5100(this.audio);
		// The flag is set here as well, so this path counts as a completed request.
		this.audio.trackInfoRequested = true;
		this.audio.showDialog(2);
	}
}
