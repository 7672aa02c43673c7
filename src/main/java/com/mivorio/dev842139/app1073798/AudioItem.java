package com.mivorio.dev842139.app1073798;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri is an asset file name (under the playlist folder) for asset
 * tracks, and a URL for remote files, streams and podcast feeds.
 */
public class AudioItem implements Parcelable {

    private static final AudioItem EMPTY = new AudioItem("", "", "", PlayerType.ASSET);

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public PlayerType playerType;

    public AudioItem(String uri, String title, String description, PlayerType playerType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.playerType = playerType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe: two nulls are equal, a null never equals an item.
     */
    public static boolean areEqual(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    /**
     * The same track: same uri, type and title.
     */
    public boolean matches(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && playerType == other.playerType
                && TextUtils.equals(title, other.title);
    }

    public boolean isDownloadable() {
        return playerType == PlayerType.FILE;
    }

    public boolean isAsset() {
        return playerType == PlayerType.ASSET;
    }

    /**
     * Remote tracks have a link worth sharing; an asset name means nothing outside the app.
     */
    public boolean shouldShowUri() {
        return !isAsset() && !TextUtils.isEmpty(uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(playerType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    PlayerType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
