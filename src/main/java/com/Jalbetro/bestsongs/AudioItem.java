package com.Jalbetro.bestsongs;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: where it is (uri and type) and what the screens show of it. */
public class AudioItem implements Parcelable {

	/** Where a track lives: a bundled asset, a local file, an http file (cacheable) or a live stream. */
	public enum Type {
		ASSET, FILE, URL, STREAM;

		public boolean isLiveStream() { return this == STREAM; }
	}

	public String title;
	public String uri;
	public String description;
	public String album;
	public String artist;
	public String year;
	public Type type;

	AudioItem(String title, String uri, String description, Type type) {
		this.title = title;
		this.uri = uri;
		this.description = description;
		this.type = type;
	}

	/** An item with nothing in it, which matches no real track. */
	public static AudioItem empty() {
		return new AudioItem(null, null, null, Type.ASSET);
	}

	public boolean isCacheable() { return type == Type.URL; }

	public boolean isAsset() { return type == Type.ASSET; }

	public boolean isRemote() { return type == Type.URL || type == Type.STREAM; }

	/** Same place, same kind and same title. */
	public boolean matches(AudioItem other) {
		return other != null && type == other.type && same(uri, other.uri) && same(title, other.title);
	}

	public static boolean areEqual(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.matches(b));
	}

	static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(uri);
		out.writeString(description);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) { return new AudioItem[size]; }
	};
}
