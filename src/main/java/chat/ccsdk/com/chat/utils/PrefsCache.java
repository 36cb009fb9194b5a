/*
 * Keeps an in-memory copy of the default SharedPreferences so reads never touch disk, and writes
 * changes back in batches. getInstance loads every entry into a ConcurrentHashMap once; the
 * getters read only that map. Puts and removes update the map at once, record the changed key in
 * pendingWrites, and call scheduleWrite. scheduleWrite posts a job to the IO executor that turns
 * pending entries into one Editor commit. clearAll empties memory and sets a flag so the next
 * batch also clears the file.
 */
package chat.ccsdk.com.chat.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;

import chat.ccsdk.com.chat.executor.AsyncExecutor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PrefsCache {

    private static final String TAG = PrefsCache.class.getSimpleName();

    /**
     * Created when the class loads but empty until init loads the preferences. The private
     * constructor and private field mean callers reach it only through getInstance, which runs
     * init first.
     */
    private static final PrefsCache INSTANCE = new PrefsCache();

    private static volatile boolean initialized = false;

    private SharedPreferences prefs;

    /**
     * Holds no null keys or values, which is why loadPreferences skips null entries and contains()
     * can test for null.
     */
    private Map<String, Object> cache;

    /**
     * Maps each key to its latest unwritten value, or to REMOVED. A second put on the same key
     * before the batch runs replaces the first, so only the last value reaches disk.
     */
    private Map<String, Object> pendingWrites = new ConcurrentHashMap<>();

    // Marks a removal in pendingWrites, which takes no null values.
    private static final Object REMOVED = new Object();

    /**
     * Set by clearAll and consumed by the next batch.
     */
    private volatile boolean clearRequested;

    /**
     * Lets repeated puts share one posted job instead of each posting its own.
     */
    private volatile boolean writeScheduled;


    private PrefsCache() {

    }

    /**
     * First call loads every preference from disk; later calls skip locking. initialized is
     * volatile, so a thread that sees it true also sees prefs and cache.
     */
    public static PrefsCache getInstance(Context context) {
        if (initialized) {
            return INSTANCE;
        }
        else {
            synchronized (PrefsCache.class) {
                // init is also synchronized on the class; the lock is re-entrant, and init
                // rechecks initialized so only the first caller loads.
                init(context);
            }
        }
        return INSTANCE;
    }

    private void scheduleWrite() {
        if (!writeScheduled) {
            writeScheduled = true;
            AsyncExecutor.execute(AsyncExecutor.ThreadMode.IO, new Runnable() {
                @Override
                public void run() {
                    SharedPreferences.Editor editor = prefs.edit();
                    // The flag is reset before the snapshot, and only the snapshotted entries are
                    // cleared, so a put made during the write stays pending and schedules the next
                    // batch.
                    writeScheduled = false;
                    // Takes a snapshot so the loop below sees a fixed set while other threads keep
                    // writing to pendingWrites.
                    Map<String, Object> pending = new ConcurrentHashMap<>(pendingWrites);
                    for (Map.Entry<String, Object> entry : pending.entrySet()) {
                        // The two-argument remove deletes only while the key still maps to the
                        // snapshotted value. For example, after a snapshot holding a=1, a put of
                        // a=2 makes remove(a, 1) fail, so a=2 stays pending for the next batch.
                        pendingWrites.remove(entry.getKey(), entry.getValue());
                    }
                    if (clearRequested) {
                        // An Editor applies clear before any puts in the same commit, so entries
                        // in this batch survive the clear.
                        editor.clear();
                        clearRequested = false;
                    }
                    for (Map.Entry<String, Object> entry : pending.entrySet()) {
                        Object value = entry.getValue();
                        // REMOVED marks a removal queued by remove().
                        if (value == REMOVED) {
                            editor.remove(entry.getKey());
                        }
                        else if (value instanceof String) {
                            editor.putString(entry.getKey(), (String) value);
                        }
                        else if (value instanceof Boolean) {
                            editor.putBoolean(entry.getKey(), (Boolean) value);
                        }
                        else if (value instanceof Integer) {
                            editor.putInt(entry.getKey(), (Integer) value);
                        }
                        else if (value instanceof Float) {
                            editor.putFloat(entry.getKey(), (Float) value);
                        }
                        else if (value instanceof Long) {
                            editor.putLong(entry.getKey(), (Long) value);
                        }
                    }

                    // commit writes synchronously on the IO thread; its result is not checked.
                    editor.commit();
                }
            });
        }
    }

    private synchronized static void init(Context context) {
        if (!initialized) {
            INSTANCE.loadPreferences(context);
            initialized = true;
        }
    }

    private void loadPreferences(Context context) {
        long start = System.currentTimeMillis();

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            Map<String, ?> map = prefs.getAll();
            cache = new ConcurrentHashMap<>(map.size());
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                // ConcurrentHashMap rejects null keys and values, so such entries are skipped.
                if (entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                cache.put(entry.getKey(), entry.getValue());
            }
        }
        else {
            cache = new ConcurrentHashMap<>();
        }
        Log.e(TAG, "load all preferences cost " + (System.currentTimeMillis() - start));
    }

    public float getFloat(String key, float defaultValue) {
        Object value = cache.get(key);

        // No conversion takes place: a key stored as an Integer returns defaultValue from getLong
        // or getFloat.
        return (value == null || !(value instanceof Float)) ? defaultValue : (Float) value;
    }

    public int getInt(String key, int defaultValue) {
        Object value = cache.get(key);

        return (value == null || !(value instanceof Integer)) ? defaultValue : (Integer) value;
    }

    public long getLong(String key, long defaultValue) {
        Object value = cache.get(key);

        return (value == null || !(value instanceof Long)) ? defaultValue : (Long) value;
    }

    public Object getObject(String key, @Nullable Object defaultValue) {
        Object value = cache.get(key);

        // Returns the stored value whatever its type.
        return value == null ? defaultValue : value;
    }

    public String getString(String key, @Nullable String defaultValue) {
        Object value = cache.get(key);

        return (value == null || !(value instanceof String)) ? defaultValue : (String) value;
    }

    /**
     * Clears memory at once; the disk is cleared by the next batched write.
     */
    public boolean clearAll() {
        cache.clear();
        clearRequested = true;
        // Changes queued before the clear are dropped, matching the now empty in-memory map.
        pendingWrites.clear();
        scheduleWrite();
        return true;
    }

    public boolean contains(String key) {
        return cache.get(key) != null;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = cache.get(key);

        return (value == null || !(value instanceof Boolean)) ? defaultValue : (Boolean) value;
    }

    /**
     * Queues a disk removal only when the key was in memory, and returns false otherwise.
     */
    public boolean remove(String key) {
        boolean isRemoved = false;
        Object value = cache.remove(key);
        if (value != null) {
            pendingWrites.put(key, REMOVED);
            scheduleWrite();
            isRemoved = true;
        }
        return isRemoved;
    }

    public boolean putFloat(String key, float value) {
        Object oldValue = cache.put(key, value);
        boolean isPut = false;
        // Queues a write only when the value actually changed. Calling putFloat("k", 2f) twice
        // queues once, and the second call returns false. NaN never equals itself, so a NaN is
        // re-queued on every call.
        if (oldValue == null || !(oldValue instanceof Float) || value != (Float) oldValue) {
            pendingWrites.put(key, value);
            isPut = true;
            scheduleWrite();
        }

        return isPut;
    }

    public boolean putInt(String key, int value) {
        Object oldValue = cache.put(key, value);
        boolean isPut = false;
        if (oldValue == null || !(oldValue instanceof Integer) || value != (Integer) oldValue) {
            pendingWrites.put(key, value);
            isPut = true;
            scheduleWrite();
        }

        return isPut;
    }

    public boolean putLong(String key, long value) {
        Object oldValue = cache.put(key, value);
        boolean isPut = false;
        if (oldValue == null || !(oldValue instanceof Long) || value != (Long) oldValue) {
            pendingWrites.put(key, value);
            isPut = true;
            scheduleWrite();
        }

        return isPut;
    }

    public boolean putString(String key, @Nullable String value) {
        // A null value is refused, leaving both memory and disk unchanged. Use remove to delete a
        // key.
        if (value == null) {
            return false;
        }

        Object oldValue = cache.put(key, value);
        boolean isPut = false;
        if (oldValue == null || !(oldValue instanceof String) || !value.equals(oldValue)) {
            pendingWrites.put(key, value);
            isPut = true;
            scheduleWrite();
        }

        return isPut;
    }

    public boolean putBoolean(String key, boolean value) {
        Object oldValue = cache.put(key, value);
        boolean isPut = false;
        if (oldValue == null || !(oldValue instanceof Boolean) || value != (Boolean) oldValue) {
            pendingWrites.put(key, value);
            isPut = true;
            scheduleWrite();
        }

        return isPut;
    }

}
