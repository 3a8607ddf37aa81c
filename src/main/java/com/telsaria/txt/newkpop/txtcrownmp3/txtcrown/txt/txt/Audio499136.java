package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

import android.content.Intent;

/**
 * The second audio screen: Audio499135's screen for playlist 499136, with its own arrays, files,
 * title, row layout and playlist manager.
 */
public class Audio499136 extends Audio499135 {

    public Audio499136() {
        customCacheFilename = "Audio499136_cache.dat";
        playlistId = "Audio499136/playlist_936128_702461_499136";
        playlistTypesResId = R.array.Audio499136_track_types;
        playlistFilesResId = R.array.Audio499136_track_files;
        playlistTitlesResId = R.array.Audio499136_track_titles;
        playlistDescriptionsResId = R.array.Audio499136_track_descriptions;
        playlistFilename = "Audio499136_playlist.json";
        activityTitleId = R.string.Audio499136_activity_title;
        rowLayoutId = R.layout.audio_list_row_audio499136;
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audio499136_PlaylistManager.class;
    }

    @Override
    protected String getManagerActionPrefix() {
        return Audio499136_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio499136_PlaylistManager.getSharedPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio499136_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    protected boolean isManagerLoading() {
        return Audio499136_PlaylistManager.isLoading(this);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Audio499136_PlaylistManager.readStatus(this);
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        return Audio499136_PlaylistManager.createLoadIntent(this, filename);
    }
}
