package com.Jalbetro.bestsongs;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with a current index and the modes that decide where playback goes
 * next. Built by a PlaylistExpander, saved and read back by a PlaylistLoader.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** MANUAL: the user asked for the next track; AUTOMATIC: the track before ended. */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	/** AUTOMATIC: the app builds the list from its own track arrays. */
	public enum LoadType { AUTOMATIC }

	public String id;
	/** Asset folder of the bundled tracks; null when they lie at the assets root. */
	public String folder;
	public String title, creator, info, annotation, image;
	/** The screen that owns the list; the playback notification opens it. */
	public String ownerClassName;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private int currentIndex = -1;

	Playlist() {
	}

	public int size() { return items.size(); }

	public boolean isValidIndex(int index) { return index >= 0 && index < items.size(); }

	/** The item at index, or null for an index the list does not have. */
	public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }

	/** -1 when no track is current. */
	public int getCurrentIndex() { return currentIndex; }

	public void setCurrentIndex(int index) { currentIndex = isValidIndex(index) ? index : -1; }

	public boolean isCurrentIndex(int index) { return currentIndex != -1 && currentIndex == index; }

	public AudioItem getCurrentItem() { return getItem(currentIndex); }

	public int indexOfItem(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item)) return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.same(items.get(i).uri, uri)) return i;
		}
		return -1;
	}

	/** The key the audio cache keeps the track under: its address. */
	public String getItemKey(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** The same list (same id), whatever its tracks and order. */
	public boolean isSameList(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** The same list with the same tracks in the same order. */
	public boolean isSameAs(Playlist other) {
		if (!isSameList(other) || other.size() != size()) return false;
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).matches(other.items.get(i))) return false;
		}
		return true;
	}

	public boolean isSameInstance(Playlist other) { return this == other; }

	/** List ids are the fixed names the screens give when they build a list, so there is nothing to renew. */
	static void refreshIds() {
	}

	/** Puts the tracks in a random order; the current track stays current. */
	public void shuffle() {
		AudioItem current = getCurrentItem();
		Collections.shuffle(items);
		if (current != null) currentIndex = items.indexOf(current);
	}

	/** Moves to the track before; from the first track to the last. */
	public void previous() {
		if (items.isEmpty()) return;
		currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
	}

	/**
	 * Moves to the track that follows under the repeat and shuffle modes and tells whether there is
	 * one to play. A track that ended is played again under ONE_TRACK; past the last track the list
	 * starts over (shuffled again under SHUFFLE) for ALL_TRACKS or a user's request, and otherwise
	 * ends.
	 */
	public boolean next(AdvanceMode mode) {
		if (items.isEmpty()) return false;
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) return true;
		int index = currentIndex + 1;
		if (index >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS && mode != AdvanceMode.MANUAL) return false;
			if (shuffleMode == ShuffleMode.SHUFFLE) Collections.shuffle(items);
			index = 0;
		}
		currentIndex = index;
		return true;
	}

	/** True when the types array has an m3u entry, which the playlist manager expands off the main thread. */
	static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		for (String type : context.getResources().getStringArray(typesArrayRes)) {
			if ("m3u".equals(type)) return true;
		}
		return false;
	}

	/**
	 * Builds a list from track arrays. Each file becomes one track of the type its types entry names
	 * (asset, file, url, stream); an m3u entry is fetched from its http address and adds the tracks it
	 * lists instead. Expanding may run on a worker thread and be cancelled from another.
	 */
	public static class PlaylistExpander {
		public String id, title, ownerClassName, creator, info, annotation, image;
		public LoadType loadType;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		/** Ids default to the package name until the caller sets its own. */
		public PlaylistExpander(Context context) {
			this(context.getPackageName(), null);
		}

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander addTracks(Context context, int files, int titles, int descriptions, int types) {
			Resources res = context.getResources();
			return expand(res.getStringArray(files), res.getStringArray(titles), res.getStringArray(descriptions), res.getStringArray(types));
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (state == PlaylistLoader.LoaderState.CANCELLED) return this;
			state = PlaylistLoader.LoaderState.RUNNING;
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				if ("m3u".equals(types[i])) {
					addListed(files[i], descriptions[i]);
				} else {
					items.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.Type.valueOf(types[i].toUpperCase(Locale.US))));
				}
			}
			if (!isCancelled()) state = PlaylistLoader.LoaderState.DONE;
			return this;
		}

		/** Adds the entries of the M3U list at address, titled by their #EXTINF lines; an unreachable list adds none. */
		private void addListed(String address, String description) {
			HttpURLConnection connection = null;
			try {
				URL base = new URL(address);
				connection = (HttpURLConnection) base.openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String line, name = null;
				while ((line = reader.readLine()) != null && !isCancelled()) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						name = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
					} else if (line.length() > 0 && !line.startsWith("#")) {
						items.add(new AudioItem(name != null ? name : line, new URL(base, line).toString(), description, AudioItem.Type.URL));
						name = null;
					}
				}
				reader.close();
			} catch (IOException e) {
				Log.w("Playlist", "Could not read the playlist " + address, e);
			} finally {
				if (connection != null) connection.disconnect();
			}
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			playlist.creator = creator;
			playlist.info = info;
			playlist.annotation = annotation;
			playlist.image = image;
			playlist.ownerClassName = ownerClassName;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.items.addAll(items);
			return playlist;
		}

		public boolean isPending() { return state == PlaylistLoader.LoaderState.PENDING; }

		public boolean isRunning() { return state == PlaylistLoader.LoaderState.RUNNING; }

		public void cancel() { state = PlaylistLoader.LoaderState.CANCELLED; }

		public boolean isCancelled() { return state == PlaylistLoader.LoaderState.CANCELLED; }
	}

	/**
	 * Saves a list as a JSON file, with the time it was saved, in the app's files dir and reads it
	 * back. Another thread may cancel a load by setting state to CANCELLED.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the file was saved, in milliseconds since the epoch. */
		public volatile long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; a missing file throws FileNotFoundException, one that is no saved list leaves hasError() true. */
		public void open(Context context, String name) throws IOException {
			if (!isCancelled()) state = LoaderState.RUNNING;
			File file = new File(context.getFilesDir(), name);
			byte[] data = new byte[(int) file.length()];
			FileInputStream in = new FileInputStream(file);
			try {
				int read = 0;
				while (read < data.length && !isCancelled()) {
					int n = in.read(data, read, data.length - read);
					if (n < 0) break;
					read += n;
				}
			} finally {
				in.close();
			}
			if (isCancelled()) return;
			try {
				JSONObject json = new JSONObject(new String(data, "UTF-8"));
				timestamp = json.getLong("timestamp");
				playlist = fromJson(json);
				finish(LoaderState.DONE);
			} catch (JSONException | IllegalArgumentException e) {
				finish(LoaderState.ERROR);
			}
		}

		/** The list open() read. */
		public Playlist read(Context context) {
			return playlist;
		}

		public void save(Context context, String name) throws IOException {
			state = LoaderState.RUNNING;
			try {
				long now = System.currentTimeMillis();
				JSONObject json = toJson(playlist).put("timestamp", now);
				FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				timestamp = now;
				finish(LoaderState.DONE);
			} catch (JSONException e) {
				state = LoaderState.ERROR;
				throw new IOException(e);
			}
		}

		private void finish(LoaderState end) {
			if (!isCancelled()) state = end;
		}

		public boolean hasError() { return state == LoaderState.ERROR; }

		public boolean isPending() { return state == LoaderState.PENDING; }

		public boolean isRunning() { return state == LoaderState.RUNNING; }

		public boolean isCancelled() { return state == LoaderState.CANCELLED; }

		/** Only what is ever set is kept: the folder, the metadata and the tracks' album, artist and year stay null. */
		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONObject json = new JSONObject().put("id", p.id).put("ownerClassName", p.ownerClassName)
					.put("repeatMode", p.repeatMode.name()).put("shuffleMode", p.shuffleMode.name()).put("currentIndex", p.currentIndex);
			JSONArray tracks = new JSONArray();
			for (AudioItem item : p.items) {
				tracks.put(new JSONObject().put("type", item.type.name()).put("title", item.title).put("uri", item.uri).put("description", item.description));
			}
			return json.put("tracks", tracks);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist p = new Playlist();
			p.id = text(json, "id");
			p.ownerClassName = text(json, "ownerClassName");
			p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			JSONArray tracks = json.getJSONArray("tracks");
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				p.items.add(new AudioItem(text(track, "title"), text(track, "uri"), text(track, "description"), AudioItem.Type.valueOf(track.getString("type"))));
			}
			p.setCurrentIndex(json.getInt("currentIndex"));
			return p;
		}

		private static String text(JSONObject json, String key) throws JSONException {
			return json.isNull(key) ? null : json.getString(key);
		}
	}
}
