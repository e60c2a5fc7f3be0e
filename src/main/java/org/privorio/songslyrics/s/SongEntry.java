package org.privorio.songslyrics.s;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Objects;

/**
 * Song record that can travel serialized or parceled. Serialization keeps every field, but a
 * Parcel carries only some of them.
 */
public class SongEntry implements Serializable, Parcelable {

    public static final Creator<SongEntry> CREATOR = new Creator<SongEntry>() {
        @Override
        public SongEntry createFromParcel(Parcel in) {
            return new SongEntry(in);
        }

        @Override
        public SongEntry[] newArray(int size) {
            return new SongEntry[size];
        }
    };

    private final int sourceId;
            private String artist; /** The name of the artist of the song */
            private long updatedAt;
            private String category;
    private String lyrics; /** The lyrics */
    private String text; /** The text of the song, as HTML */
    private String title; /** The name of the song */
    private String url; /** The url of the song */
    private String videoLink;
    private boolean flagged = false;

    private int id;
    private int position;
    private int scrollSpeed;

    /**
     * Text fields start as empty strings, so a fresh entry never holds null for lyrics,
     * category or video link.
     */
    public SongEntry(int sourceId){
        this.sourceId = sourceId;
        this.videoLink = "";
        this.lyrics = "";
        this.category = "";
        this.scrollSpeed = 0;
    }

    /**
     * Returns the artist of this song
     * @return The artist of the song
     */
            public String getArtist(){
                return artist;
            }

    /**
     * Null becomes empty here. This matters for entries rebuilt from a Parcel, which never set
     * this field.
     */
    public String getCategory() {
        return category == null ? "" : category;
    }

    public String getLyrics() {
        return lyrics == null ? "" : lyrics;
    }

    public int getSourceId() {
        return sourceId;
    }

    /**
     * Uses the raw artist and title, so a missing one shows as the text null, e.g. "null - Title".
     */
    public String getDisplayTitle() {
        return getArtist() + " - " + getTitle();
    }

    @Override
    public boolean equals(Object obj) {
        // When both entries have a URL, the URL alone decides equality and the other fields are
        // ignored.
        if (     obj instanceof SongEntry
                && this.getUrl()  != null
                && ((SongEntry)obj).getUrl() != null) {
            return this.getUrl().equals(((SongEntry) obj).getUrl());
        }

        // If either side lacks a URL, text, source, artist and title must all match; a missing
        // one matches only a missing one.
        if (obj instanceof SongEntry) {
            return  Objects.equals(getText(), ((SongEntry) obj).getText())
                    && (getSourceId() == ((SongEntry) obj).getSourceId())
                    && Objects.equals(getArtist(), ((SongEntry) obj).getArtist())
                    && Objects.equals(getTitle(), ((SongEntry) obj).getTitle());
        }

        return false;
    }

            public int getId() {
                return id;
            }

            public String getTitle() {
                return title;
            }

    /** @return the position in the favorites list */
    public int getPosition() {
        return position;
    }

    @Override
    public int hashCode() {
        // An entry without a URL equals entries with any URL whose other fields match, so neither
        // the URL nor those fields can be hashed: all entries hash to 0.
        return 0;
    }

    public int getScrollSpeed() {
        return scrollSpeed;
    }

    public String getText() {
        return text;
    }

    public Long getUpdatedAt() {
        return updatedAt;
    }

    public String getUrl() {
        return url;
    }

    public String getVideoLink() {
        return videoLink;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setLyrics(String lyrics) {
        this.lyrics = lyrics;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setScrollSpeed(int scrollSpeed) {
        this.scrollSpeed = scrollSpeed;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setVideoLink(String videoLink) {
        this.videoLink = videoLink;
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(url);
        dest.writeString(text);

        dest.writeByte((byte) (flagged ? 1 : 0));
        dest.writeInt(sourceId);
    }

    /**
     * Reads in exactly the order writeToParcel writes. Fields not read here keep Java defaults:
     * null strings and zero numbers.
     */
    protected SongEntry(Parcel in) {
        title = in.readString();
        artist = in.readString();
        url = in.readString();
        text = in.readString();

        flagged = in.readByte() != 0;
        sourceId = in.readInt();
    }
}
