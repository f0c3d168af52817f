/*
 * Supplies song lists and the play queue to the rest of the app, drawing songs from a bundled JSON
 * asset, from MP3 files found by walking external storage, from a remote JSON feed fetched with
 * Volley, and from a SongDatabase. The song lists, the play queue and the request queue are
 * static, so every instance shares them, and most loaders fill a list only while it is empty.
 * Server addresses are kept as Base64 text written backwards and pass through reverse and then
 * decodeBase64. reload writes the two paths that the fetch methods read from Preferences, so it
 * has to run before they can reach a real address. Network results arrive later on Volley
 * callbacks, which write into the shared lists or into Preferences.
 */
package com.galtedex.etgzcy.zbnfei.a;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import com.galtedex.etgzcy.zbnfei.Aplication;
import com.galtedex.etgzcy.zbnfei.R;
import com.galtedex.etgzcy.zbnfei.b.Song;
import com.galtedex.etgzcy.zbnfei.b.SongDatabase;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicRepository {
    private final Preferences prefs;
    /**
     * Static, so songs loaded by one instance are seen by all. The remote callback appends each
     * song to remoteSongs, contentSongs and localSongs alike.
     */
    private static ArrayList<Song> localSongs = new ArrayList<>(), contentSongs = new ArrayList<>(), remoteSongs = new ArrayList<>(), playQueue = new ArrayList<>();
    private Context context;
    /**
     * A single thread runs queue saves one at a time, in the order they were submitted, so the
     * last queue set is the last one written.
     */
    private static final Executor queueSaver = Executors.newSingleThreadExecutor();
    /**
     * Created lazily by getRequestQueue and reused for every request.
     */
    private static RequestQueue requestQueue;

    public MusicRepository(Context context) {
        this.context = context;
        prefs = new Preferences(context);

        // The queue is restored only when the shared queue is empty, so a new instance never
        // replaces a queue already held in memory. Gson returns null when nothing is stored, and
        // setPlayQueue rejects null, so the queue stays empty; any parse failure is swallowed.
        if (playQueue.isEmpty()) {
            try {
                // The anonymous subclass keeps the generic element type, which Gson needs to build
                // Song objects rather than maps.
                Type listType = new TypeToken<ArrayList<Song>>() {
                }.getType();
                ArrayList<Song> savedQueue = new Gson().fromJson(prefs.getString("key", null), listType);
                setPlayQueue(savedQueue);
            } catch (Exception ignored) {
            }
        }
    }

    private void loadLocalSongs() {
        // reload clears this list first, so each reload walks the whole storage tree again.
        if (localSongs.isEmpty()) {
            String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            File rootDirectory = new File(rootPath);
            scanDirectory(rootDirectory);
        }
    }

    private void ensureRemoteLoaded() {
        if (remoteSongs.isEmpty()) {
            fetchMusicList();
        }
    }

    /**
     * Expects a JSON array and stores the "apikey" field of its first element. An empty array or a
     * missing field raises JSONException, which is printed, and the stored key stays as it was.
     */
    private void fetchApiKey() {
        String url = getRealUrl();
        RequestQueue queue = getRequestQueue();
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(
                Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            JSONObject jsonObject = response.getJSONObject(0);
                            String apiKey = jsonObject.getString("apikey");
                            saveApiKey(apiKey);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        );
        queue.add(jsonArrayRequest);
    }

    /**
     * Synchronized so that two first callers cannot each create a queue. The application context
     * is used, so the queue does not hold on to an activity.
     */
    private static synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(Aplication.getContext());
        }
        return requestQueue;
    }

    private void clearPlayQueue() {
        playQueue.clear();
    }

    /**
     * Returns null when no service or more than one service matches the action, so the caller
     * never starts an ambiguous target. The copy keeps the caller's intent unchanged and pins it
     * to the single matching component.
     */
    private Intent resolveServiceIntent(Intent intent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfos = pm.queryIntentServices(intent, 0);
        if (resolveInfos == null || resolveInfos.size() != 1) {
            return null;
        }
        ResolveInfo resolveInfo = resolveInfos.get(0);
        String packageName = resolveInfo.serviceInfo.packageName;
        String className = resolveInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);

        Intent resolvedIntent = new Intent(intent);
        resolvedIntent.setComponent(component);
        return resolvedIntent;
    }

    /**
     * Reads "path" into both path and url. A JSONException stops the loop, but songs added before
     * the bad entry remain in the list.
     */
    private void loadContentSongs() {
        try {
            String jsonSongs = readContentAsset();
            JSONArray jsonArray = new JSONArray(jsonSongs);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject track = jsonArray.getJSONObject(i);
                String id = track.getString("id");
                String path = track.getString("path");
                String title = track.getString("title");
                String artist = track.getString("artist");
                String lyric = track.getString("lyric");
                String url = track.getString("path");
                int duration = track.getInt("duration");
                // Duration is in milliseconds, so 215000 becomes "03:35". The format has no hour
                // field: 3725000 ms is 1 h 2 min 5 s and prints as "02:05". UTC keeps the device
                // time zone from shifting the minutes.
                DateFormat dateFormat = new SimpleDateFormat("mm:ss");
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = new Date(duration);
                String formattedDuration = dateFormat.format(date);
                Song song = new Song();
                song.setId(id);
                song.setPath(path);
                song.setTitle(title);
                song.setArtist(artist);
                song.setLyric(lyric);
                song.setUrl(url);
                song.setDuration(formattedDuration);
                contentSongs.add(song);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void ensureContentLoaded() {
        if (contentSongs.isEmpty()) {
            loadContentSongs();
        }
    }

    /**
     * Reads the "music" array from the address stored as finePath. Each path is reversed and then
     * Base64-decoded to give the playable url. Songs parsed before a malformed entry are kept; the
     * rest are skipped.
     */
    public void fetchMusicList() {
        String url = getFineUrl();
        RequestQueue queue = getRequestQueue();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray jsonArray = response.getJSONArray("music");
                            try {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject track = jsonArray.getJSONObject(i);
                                    String id = track.getString("id");
                                    String title = track.getString("title");
                                    String artist = track.getString("artist");
                                    String lyric = track.getString("lyric");
                                    String path = track.getString("path");
                                    String url = decodeBase64(reverse(path));
                                    int duration = track.getInt("duration");
                                    DateFormat dateFormat = new SimpleDateFormat("mm:ss");
                                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    Date date = new Date(duration);
                                    String formattedDuration = dateFormat.format(date);
                                    Song song = new Song();
                                    song.setId(id);
                                    song.setTitle(title);
                                    song.setArtist(artist);
                                    song.setLyric(lyric);
                                    song.setUrl(url);
                                    song.setDuration(formattedDuration);
                                    remoteSongs.add(song);
                                    contentSongs.add(song);
                                    localSongs.add(song);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        );
        queue.add(jsonObjectRequest);
    }

    /**
     * Every "id" in the "video" array is written to the same preference, so only the last entry
     * remains stored.
     */
    public void fetchVideoIds() {
        String url = getFineUrl();
        RequestQueue queue = getRequestQueue();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray jsonArray = response.getJSONArray("video");
                            try {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject video = jsonArray.getJSONObject(i);
                                    String id = video.getString("id");
                                    saveVideoId(id);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        );
        queue.add(jsonObjectRequest);
    }

    /**
     * Sizes the buffer with available() and fills it with one read, decoding the bytes as UTF-8.
     * Returns null if the asset cannot be opened or read.
     */
    public String readContentAsset() {
        String json = null;
        try {
            InputStream is = context.getAssets().open("content.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return json;
    }

    /**
     * Reads privacy.json the same way as readContentAsset, returning null on an IOException.
     */
    public String readPrivacyAsset() {
        String json = null;
        try {
            InputStream is = context.getAssets().open("privacy.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return json;
    }

    /**
     * Nothing happens for an empty list. The queue is replaced and the start index saved before
     * the service starts, so the service can read both. No service starts unless exactly one
     * matches the action.
     */
    public void playSongs(int position, final ArrayList<Song> songs) {
        if (!songs.isEmpty()) {
            setPlayQueue(songs);
            saveMusicId(position);
            Intent serviceIntent = new Intent("com.galtedex.etgzcy.zbnfei.action.PLAY");
            serviceIntent = resolveServiceIntent(serviceIntent);
            if (serviceIntent != null) {
                ContextCompat.startForegroundService(context, serviceIntent);
            }
        }
    }

    public ArrayList<Song> getPlayQueue() {
        // When the queue is empty, it falls back to the remote songs in reverse order. If those
        // are empty too, setPlayQueue declines and the empty queue is returned.
        if (playQueue.isEmpty()) {
            ArrayList<Song> songs = new ArrayList<>(remoteSongs);
            Collections.reverse(songs);
            setPlayQueue(songs);
        }
        // This is the live static list, not a copy, so changes a caller makes alter the queue
        // itself.
        return playQueue;
    }

    /**
     * Returns false and keeps the current queue for null or empty input. The list is copied into
     * the static queue at once, but persisting it as JSON runs on a background thread, one save
     * after another, so an immediate restart may not see it.
     */
    public boolean setPlayQueue(final ArrayList<Song> songs) {
        if (songs == null || songs.isEmpty()) {
            return false;
        }
        // Copying before the clear matters when songs is playQueue itself, for example the result
        // of getPlayQueue. Without the copy, clearPlayQueue would empty the source before addAll.
        final ArrayList<Song> queue = new ArrayList<>(songs);
        clearPlayQueue();
        playQueue.addAll(queue);
        try {
            // The task writes the captured copy, so later changes to playQueue do not change what
            // gets saved.
            queueSaver.execute(new Runnable() {
                public void run() {
                    prefs.putString("key", new Gson().toJson(queue));
                }
            });
        } catch (Exception e) {
            e.getStackTrace();
        }
        return true;
    }

    public void saveApiKey(String key) {
        prefs.putString("apiKey", key);
    }

    public void saveMusicId(int value) {
        prefs.putInt("musicID", value);
    }

    public void saveKeywords(String value) {
        // The text is split on commas and the first ten parts are stored, so "a,b,...,j" puts "a"
        // under kw1 and "j" under kw10. Parts after the tenth are ignored and spaces are kept.
        // split drops trailing empty parts, so with fewer than ten parts the call throws
        // IndexOutOfBoundsException after storing the earlier keys.
        ArrayList<String> keywords = new ArrayList<>(Arrays.asList(value.split(",")));
        prefs.putString("kw1", keywords.get(0));
        prefs.putString("kw2", keywords.get(1));
        prefs.putString("kw3", keywords.get(2));
        prefs.putString("kw4", keywords.get(3));
        prefs.putString("kw5", keywords.get(4));
        prefs.putString("kw6", keywords.get(5));
        prefs.putString("kw7", keywords.get(6));
        prefs.putString("kw8", keywords.get(7));
        prefs.putString("kw9", keywords.get(8));
        prefs.putString("kw10", keywords.get(9));
    }

    public void saveVideoId(String value) {
        prefs.putString("videoID", value);
    }

    public void reload() {
        // Each path joins two string resources in the order shown, and the fine and real URL
        // getters later reverse and decode it.
        prefs.putString("finePath", Aplication.getContext().getString(R.string.is_key_3) + Aplication.getContext().getString(R.string.is_key_4));
        prefs.putString("realPath", Aplication.getContext().getString(R.string.is_key_1) + Aplication.getContext().getString(R.string.is_key_2));
        // The loaders fill a list only while it is empty, so clearing first makes them load again.
        contentSongs.clear();
        localSongs.clear();
        remoteSongs.clear();
        // fetchApiKey and ensureRemoteLoaded only queue network requests and return. The asset
        // parse and the storage scan run to completion on the calling thread.
        fetchApiKey();
        ensureContentLoaded();
        loadLocalSongs();
        ensureRemoteLoaded();
        loadSavedSongs();
    }

    public boolean addSong(Song song) {
        // Each call opens the database, inserts and closes it; the result is true whether or not
        // the insert worked.
        SongDatabase db = new SongDatabase(context);
        db.open();
        db.insertSong(song);
        db.close();
        return true;
    }

    public ArrayList<Song> getContentSongs() {
        ensureContentLoaded();
        // A copy is returned so callers cannot change the shared list.
        return new ArrayList<>(contentSongs);
    }

    public ArrayList<Song> getLocalSongs() {
        loadLocalSongs();
        return new ArrayList<>(localSongs);
    }

    public ArrayList<Song> loadSavedSongs() {
        SongDatabase db = new SongDatabase(context);
        db.open();
        ArrayList<Song> savedSongs = new ArrayList<>(db.getAllSongs());
        db.close();
        return savedSongs;
    }

    public String getApiKey() {
        return prefs.getString("apiKey", "");
    }

    public String getServerUrl() {
        // Two resources are joined with key 12 before key 11, and the result is reversed and then
        // decoded.
        return decodeBase64(reverse(Aplication.getContext().getString(R.string.is_key_12) + Aplication.getContext().getString(R.string.is_key_11)));
    }

    // Stored addresses are Base64 text written backwards; this undoes the reversal.
    public String reverse(String in) {
        return new StringBuilder(in).reverse().toString();
    }

    public int getMusicId() {
        // Defaults to 0 when unset, and any negative stored value also maps to 0.
        int musicId = prefs.getInt("musicID", 0);
        if (musicId > -1) {
            return musicId;
        }
        return 0;
    }

    public String getCatalogUrl() {
        return decodeBase64(reverse(Aplication.getContext().getString(R.string.is_key_8) + Aplication.getContext().getString(R.string.is_key_7)));
    }

    public String getFeedUrl() {
        return decodeBase64(reverse(Aplication.getContext().getString(R.string.is_key_6) + Aplication.getContext().getString(R.string.is_key_5)));
    }

    public String getFineUrl() {
        // If no path is stored, the empty string decodes to an empty URL. requireNonNull throws if
        // Preferences yields null.
        return decodeBase64(reverse(Objects.requireNonNull(prefs.getString("finePath", ""))));
    }

    public String getAlbumUrl() {
        return decodeBase64(reverse(Aplication.getContext().getString(R.string.is_key_10) + Aplication.getContext().getString(R.string.is_key_9)));
    }

    public String decodeBase64(String encodedString) {
        // Base64.DEFAULT tolerates line breaks. Malformed input makes Base64.decode throw
        // IllegalArgumentException.
        byte[] data = Base64.decode(encodedString, Base64.DEFAULT);
        return new String(data, StandardCharsets.UTF_8);
    }

    public String getPrivacyText() {
        String privacy = null;
        try {
            String jsonPrivacy = readPrivacyAsset();
            JSONArray jsonArray = new JSONArray(jsonPrivacy);
            for (int i = 0; i < jsonArray.length(); i++) {
                // Every pass reads element 0, so the result is the first entry's "privacy" text
                // with #app_name# replaced by the app name. It stays null if the array is empty or
                // parsing fails.
                JSONObject privacyObject = jsonArray.getJSONObject(0);
                privacy = privacyObject.getString("privacy").replace("#app_name#", Aplication.getContext().getString(R.string.app_name));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return privacy;
    }

    public String getRealUrl() {
        return decodeBase64(reverse(Objects.requireNonNull(prefs.getString("realPath", ""))));
    }

    public String getVideoId() {
        return prefs.getString("videoID", "");
    }

    /**
     * Each "term" in the "keywords" array is split into kw1 to kw10 by saveKeywords, so a later
     * term overwrites the keys an earlier one wrote.
     */
    public void fetchKeywords() {
        String url = getFineUrl();
        RequestQueue queue = getRequestQueue();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray jsonArray = response.getJSONArray("keywords");
                            try {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject keyword = jsonArray.getJSONObject(i);
                                    String term = keyword.getString("term");
                                    saveKeywords(term);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        );
        queue.add(jsonObjectRequest);
    }

    /**
     * Walks the tree depth first, calling itself for each subdirectory. listFiles returns null for
     * unreadable paths or non-directories, and that branch simply returns. id restarts at 0 in
     * every call, so ids are unique only within one directory.
     */
    public void scanDirectory(File directory) {
        int id = 0;
        File[] fileList = directory.listFiles();
        if (fileList == null || fileList.length <= 0) {
            return;
        }
        for (int i = 0; i < fileList.length; i++) {
            if (fileList[i].isDirectory()) {
                scanDirectory(fileList[i]);
            } else {
                // Accepts only the exact endings ".mp3" or ".MP3", so ".Mp3" is skipped, and only
                // files of at least 4,000,000 bytes. A match gets its file name as title, its full
                // path as both url and artist, and a fixed duration string.
                if ((fileList[i].getAbsolutePath().endsWith(".mp3") && fileList[i].length() >= 4000000) || (fileList[i].getAbsolutePath().endsWith(".MP3") && fileList[i].length() >= 4000000)) {
                    Song song = new Song();
                    song.setId(String.valueOf(id));
                    song.setTitle(fileList[i].getName());
                    song.setUrl(fileList[i].getAbsolutePath());
                    song.setArtist(fileList[i].getAbsolutePath());
                    song.setDuration("3666666");
                    localSongs.add(song);
                    id++;
                }
            }
        }
    }
}
