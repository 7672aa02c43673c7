/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a saved playlist file and
 * checks its age, EXPAND rebuilds the current playlist with tracks from four string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a field and in private shared preferences, so other components can poll it through the
 * static helpers. Results go out as local broadcasts, and a loaded or expanded playlist is kept in
 * a static field. CANCEL is intercepted in onStartCommand on the main thread, which flags the
 * loader and builder that the worker is using.
 */
package com.mivorio.dev842139.app1073798;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio626614_PlaylistManager extends IntentService {

	//constants for actions that can be send to this service
	public static final String ACTION_LOAD   = "com.mivorio.dev842139.app1073798.Audio626614.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev842139.app1073798.Audio626614.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE   = "com.mivorio.dev842139.app1073798.Audio626614.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev842139.app1073798.Audio626614.PlaylistManager.action.CANCEL";
	
	//constants for how the service notifies listeners that it is have finished the action
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev842139.app1073798.Audio626614.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app1073798.Audio626614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app1073798.Audio626614.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev842139.app1073798.Audio626614.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev842139.app1073798.Audio626614.PlaylistManager.broadcast.ERROR";
	
	//constants for the extra data exchanged between the calling activity and the service
	public static final String EXTRA_FILENAME = "com.mivorio.dev842139.app1073798.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app1073798.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app1073798.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app1073798.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app1073798.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app1073798.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app1073798.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app1073798.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev842139.app1073798.PlaylistManager.extra.STATUS";
	
	/**
	 * Common prefix of the action and broadcast strings; the EXTRA_ keys use a shorter prefix
	 * without the Audio626614 segment, so they do not start with it.
	 */
	public static String getActionPrefix() { return "com.mivorio.dev842139.app1073798.Audio626614.PlaylistManager."; };
	
	/**
	 * Static, so it outlives any one service instance; LOAD and EXPAND replace it just before
	 * broadcasting, and SAVE reads it.
	 */
	private static Playlist  currentPlaylist = null;
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * Written by setStatus on the worker thread; volatile so onDestroy on the main thread reads
	 * the latest value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent in onStartCommand and never cleared here, so once set it stays
	 * true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Builder and loader of the current operation; each load, save or expand replaces them, and
	 * cancellation in onStartCommand or onDestroy acts on whichever one is current.
	 */
	private volatile Playlist.PlaylistBuilder builder;
	private volatile Playlist.PlaylistLoader loader;
	
	//for use by the calling activity to create intents to start playlist load from an audio file of the specified name.
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent =  new Intent(ACTION_LOAD, null, context, Audio626614_PlaylistManager.class);
		
		// Put the file name and the maximum age into the intent.
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A maximum age of 0 turns off the freshness check in loadPlaylistFile, so this helper's
		// intents accept a saved file of any age; without the extra, onHandleIntent would use one
		// day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * Returns a playlist only when the file opens, the loader is neither cancelled nor failed, and
	 * the file is fresh enough; otherwise it returns null with status STALE, NOT_FOUND or
	 * ERROR_LOADING, or with status left at LOADING when the loader was cancelled or failed after
	 * opening.
	 */
	private Playlist loadPlaylistFile(String fileName, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before open, so the measured age does not include the time spent opening.
				long now = System.currentTimeMillis();
				loader.open(this, fileName);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.savedTimeMillis;
					// Example: with the default limit of 86,400,000 ms, a file saved 25 hours
					// earlier has an age of 90,000,000 and is STALE; a saved time later than now
					// gives a negative age and is also STALE.
					if ((maxAgeMilliSecs <= 0) || ((age >= 0) && (age <= maxAgeMilliSecs))) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent stores it as
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

    //get the status from the shared preferences
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
	    SharedPreferences prefs =
        	contextWrapper.getSharedPreferences("com.mivorio.dev842139.app1073798.Audio626614.PlaylistManager",
        		Context.MODE_PRIVATE);
        if (prefs != null) {
        	if (prefs.contains("STATUS")) {
        		// The value was stored as the enum name by saveStatusPref, so valueOf maps it
        		// back; a string that is not a constant name makes valueOf throw.
        		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        	}
        }

        return status;
    }

	//used by other classes to set the current Playlist
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean saved = false;

		// A null playlist, or a null or empty file name, skips writing and falls through to
		// ERROR_SAVING with an error broadcast.
		if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one wrapping this playlist, so onDestroy and a cancel
			// now see the saving loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					// Reached only when save returns without throwing; any IOException leaves
					// saved false.
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * The field and the preference are updated together. commit() writes synchronously, so
	 * getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref("STATUS", status);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
	    localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void saveStatusPref(String key, PlaylistStatus value) {
	    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev842139.app1073798.Audio626614.PlaylistManager", Context.MODE_PRIVATE);
	    if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
		        editor.putString(key, value.name());
		        editor.commit();
	        }
	    }
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers set the failing status first and receivers get it,
		// for example CANCELLED_LOADING.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    if (fileName != null) {
	    	broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
	    }
	    if (playlistId != null) {
	    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
	    localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	public Audio626614_PlaylistManager() {
		super("Audio626614_PlaylistManager");
	}

	//used by other classes to access the current Playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the persisted status rather than the field, so they work from any component that
	 * has a Context, even when no service instance is running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate(){
		super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running or pending load is marked cancelled unless a save is in progress; a pending or
		// running builder is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Recorded first so that isLoadingOrExpanding reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L);
				if ((fileName != null) && !"".equals(fileName)) {
					playlist = loadPlaylistFile(fileName, maxAgeMilliSecs);
					// Checked after loading because a CANCEL can arrive in onStartCommand while
					// loadPlaylistFile runs; a loader that failed without being cancelled still
					// reaches the NOT_LOADED branch, with status LOADING.
					if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((builder == null) || !builder.isCancelled())) {
						if (playlist == null) {
							Intent broadcastIntent = new Intent();
						    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    // Tells receivers why no playlist came back: STALE, NOT_FOUND,
						    // ERROR_LOADING, or LOADING when the loader failed without throwing.
						    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						    localBroadcastManager.sendBroadcast(broadcastIntent);
						} else {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
							    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							    // Stored before sending so that receivers calling
							    // getCurrentPlaylist get this playlist.
							    currentPlaylist = playlist;
							    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							    localBroadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					// A null or empty file name never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null;
				// A local copy, so the expansion works on one playlist even if setCurrentPlaylist
				// replaces the static field meanwhile.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					playlistId = oldPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns saving off; a null one does not, and savePlaylist
					// then reports ERROR_SAVING.
					boolean saveAfterExpanding = (("".equals(fileName)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else {
						if (oldPlaylist != null) {
							final Resources res = getResources();
							if (res != null) {
								// The new builder takes the old playlist's id, name, options,
								// properties, settings and extras, so only the tracks come from
								// the resource arrays.
								builder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
								if (builder != null) {
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypeNames = res.getStringArray(trackTypesResId);
									builder.options = oldPlaylist.options;
									builder.properties = oldPlaylist.properties;
									builder.settings = oldPlaylist.settings;
									builder.extras = oldPlaylist.extras;
									playlist= builder.addTracks(files, titles, descriptions, trackTypeNames).build();
								}
							}
						}
					}
					// Builder cancellation takes precedence over a built playlist, since CANCEL
					// may arrive while addTracks or build runs.
					if ((builder != null) && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
						    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    currentPlaylist = playlist;
						    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						    localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so status then moves on to
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist, playlistId is still null, so the error broadcast
					// carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// If currentPlaylist is null or the file name is missing, savePlaylist ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so it can stop work that onHandleIntent
		// is doing on the worker thread; the CANCEL intent is still queued and does nothing when
		// it is handled.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
