package dratalix.autorestphoenix.api.core;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import dratalix.autorestphoenix.api.AbstractSession;

/*
 * Keeps track of all cached HTTP GET requests.
 * This version does a simple search through a linked hash map.
 */
public class HttpCacheManager {
    // All of the cached entries, will be linked so that they are in insertion order.
    // Use the synchronizer for this map to protect it from multi-threaded access.
    private final LinkedHashMap<String, ApiResponse> entries = new LinkedHashMap<>();
    // The maximum number of bytes used by all of the entries in the cache.
    // The cache may not grow past this value.
    private final long maxSize;
    private final AsyncLogBuilder logger;
    // The sum of the approximate size of the cache entries stored in entries.
    // Use the mutex of entries to prevent multi-threaded access.
    private long usedSize = 0;
    // Indicates that the cache should be pinned rather than reused.
    private boolean pinned = false;
    // Id for this HttpCacheManager useful for differentiating which one is in use in a multi-threaded flow
    private static AtomicInteger idCounter = new AtomicInteger(0);
    private final int cacheId;
    // Shared HttpCacheManagers keyed by a hash of the connection properties
    private static final Map<Integer,HttpCacheManager> sharedCaches = new HashMap<>();
    // Constants that represent the numbers stored in the cache directives and headers
    static final long NO_CACHE = Long.MIN_VALUE;
    static final long NO_EXPIRES = Long.MIN_VALUE + 1;

    /*
     * Finds the HttpCacheManager to use for this session.
     */
    public static synchronized HttpCacheManager getInstance(AbstractSession session) {

        // Check the shared cache property to see if the cache will be shared between Connections
        // or if it will be unique to one Connection
        if(session.getProperties().getBoolean("httpCacheShare")) {
            // Key the shared cache managers off a hash of this connection property and its default connection property
            String key = session.getProperties().getOptionString() + '|' + session.getDefaultProperties().getOptionString();
            int keyHash = key.hashCode();
            // Look for a cache based on this hash
            HttpCacheManager cacheManager = sharedCaches.get(keyHash);
            // If it doesn't exist, create it and add it to the map of caches
            if(cacheManager == null) {
                cacheManager = new HttpCacheManager(session);
                sharedCaches.put(keyHash, cacheManager);
            }

            return cacheManager;
        }
        else
            return new HttpCacheManager(session);
    }

    private HttpCacheManager(AbstractSession session) {
        this.maxSize = session.getProperties().getLong("httpCacheSize");
        this.logger = session.getLogBuilder();
        this.cacheId = idCounter.getAndIncrement();
    }

    public void setPinned(boolean pinned) {
        // If the cache has been marked as unpinned, get rid of the expired items
        this.pinned = pinned;
        if(!this.pinned)
            removeExpiredEntries();
    }

    public boolean isPinned() {
        return this.pinned;
    }

    private final void log(String method, Object ... parms) {
        this.logger.reset();
        this.logger.addField("cacheid", cacheId);
        if(parms != null)
            for (int i = 0; i < parms.length; i += 2) {
                String text = parms[i + 1].toString();
                int end = text.indexOf(0);
                if (end > -1)
                    text = text.substring(0, end);
                this.logger.addString((String) parms[i], text);

            }
        this.logger.logMessage(Level.FINE, "HttpCacheManager." + method);
    }


    /*
     * An explicit request was made to clean out the cache.
     * Releases all entries that have expired or are protected.
     * Remove entries from the cache and release them back to the memory pool.
     */
    public void clean() {
        if (this.logger.isFine())
            log("cleanHttpCache");

        // Save the current time so we don't have to check it multiple times.
        long now = System.currentTimeMillis();
        // Synchronize this work to prevent multi-threaded access.
        synchronized (this.entries) {
            // Need to use a iterator so we can do removes without making a copy of the collection.
            Iterator<Map.Entry<String, ApiResponse>> i = this.entries.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<String, ApiResponse> pair = i.next();
                ApiResponse entry = pair.getValue();
                // Only remove cache entries that are protected or have expired.
                if (!entry.isProtected() && !entry.isExpired(now)) {
                    continue;
                }
                if (this.logger.isFine()) {
                    if(entry.isExpired(now)) {
                        log("cleanHttpCache", "expires", Long.valueOf(entry.getExpires()), "dropping", pair.getKey());
                    }
                    else {
                        log("cleanHttpCache", "dropping", pair.getKey());
                    }
                }
                this.usedSize -= entry.getSize();
                entry.release();
                i.remove();
            }

        }
    }


    /*
     * An explicit request was made to restart the cache.
     * Releases all entries regardless of expire time or pinned status
     * Remove entries from the cache and release them back to the memory pool.
     */
    public void reset() {
        if (this.logger.isFine())
            log("restartHttpCache");

        // Synchronize this work to prevent multi-threaded access.
        synchronized (this.entries) {
            // Need to use a iterator so we can do removes without making a copy of the collection.
            Iterator<Map.Entry<String, ApiResponse>> i = this.entries.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<String, ApiResponse> pair = i.next();
                if (this.logger.isFine())
                    log("restartHttpCache", "dropping", pair.getKey());

                pair.getValue().release();
                i.remove();
            }

            // The cache is empty, reset the used size
            this.usedSize = 0;
        }
    }


    /*
     * All expired entries should be flushed from cache.
     * Remove entries from the cache and release them back to the memory pool.
     * Used internally when the cache is unpinned and we want to get rid of the
     * expired items in the cache.
     */
    private final void removeExpiredEntries() {
        if (this.logger.isFine())
            log("removeExpiredCacheEntries");

        // Save the current time so we don't have to check it multiple times.
        long now = System.currentTimeMillis();
        // Synchronize this work to prevent multi-threaded access.
        synchronized (this.entries) {
            // Need to use a iterator so we can do removes without making a copy of the collection.
            Iterator<Map.Entry<String, ApiResponse>> i = this.entries.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<String, ApiResponse> pair = i.next();
                ApiResponse entry = pair.getValue();
                // Only remove if the item has expired
                if (!entry.isExpired(now)) {
                    // The entry hasn't expired, do nothing
                    continue;
                }

                if (this.logger.isFine())
                    log("removeExpiredCacheEntries", "dropping", pair.getKey(), "expires", Long.valueOf(entry.getExpires()));

                this.usedSize -= entry.getSize();
                entry.release();
                i.remove();
            }

        }
    }



    /*
     * Return the entry in the cache for this GET request.
     * The returned entry will be retained, so the caller must release it when they are done with the request.
     */
    public                  ApiResponse find(HttpRequestBase request) {
        // If the cache is empty then bail out
        if (this.entries.isEmpty()) {
            // The cache is empty, return null.
            if (this.logger.isFine())
                log("find", "uri", request.getURI(), "cache", "empty");

            return null;
        }
        if (!(request instanceof HttpGet)) {
            // Currently we only cache GET requests.
            if (this.logger.isFine())
                log("find", "uri", request.getURI(), "method", request.getMethod());

            return null;
        }
        // Get a key for this request.
        // This doesn't conform to the HTTP specification exactly since it doesn't have an rfc for
        // the key to use for request headers that isn't specified.
        String uri = buildKey((HttpGet) request);
        // Make sure no one else updates the entries list while checking.
        synchronized (this.entries) {
            if (this.pinned) {
                // This cache is pinned, so return the one in the cache without removing it.
                ApiResponse item = this.entries.get(uri);
                if (item != null)
                    item = item.retain();
                if (this.logger.isFine())
                    log("find", "uri", request.getURI(), "pin", item == null ? "no" : "found");

                return item;
            }
            // Remove and get the item from the cache if it is there.
            // Note that we must remove the item or it won't be LRU unless it was the only one in the cache.
            ApiResponse item = this.entries.remove(uri);
            if (item != null) {
                if (item.isExpired(System.currentTimeMillis())) {
                    // There is an item in the cache, but it has expired, ignore it
                    if (this.logger.isFine())
                        log("find", "uri", request.getURI(), "cache", "expired");

                    // We don't have to check the pinned here since this will only be true if it isn't pinned.
                    this.usedSize -= item.getSize();
                    item.release();
                    item = null;
                }
                else {
                    // There is a valid item in the cache
                    if (this.logger.isFine())
                        log("find", "uri", request.getURI(), "cache", "found");

                    // Reinsert it so that it will be LRU now.
                    this.entries.put(uri, item);
                    // Return item but retain it!
                    item = item.retain();
                }
            }
            else {
                // There is no item in the cache for this GET request. It may have been dropped from the cache
                // or it may not have ever been in the cache.
                if (this.logger.isFine())
                    log("find", "uri", request.getURI(), "cache", "no");

            }
            return item;
        }
    }


    /*
     * Drops the oldest entries from the cache until there is room for the needed bytes.
     */
    private final void makeRoom(long needed) {
        if (this.logger.isFine())
            log("makeRoom",  "step", "start", "used", Long.valueOf(this.usedSize), "need", Long.valueOf(needed), "left", Long.valueOf(this.maxSize - this.usedSize));

        // Make sure no one else updates the cache size our entries list while we are checking them.
        synchronized (this.entries) {
            // Remove items until we have room for the new entry.
            while (this.usedSize + needed > this.maxSize) {
                // We are making space, get the first item in the cache, this is the one that entered first and is LRU.
                Map.Entry<String, ApiResponse> i = this.entries.entrySet().iterator().next();
                if (this.logger.isFine())
                    log("makeRoom",  "step", "drop", "size", Long.valueOf(i.getValue().getSize()), "dropping", i.getKey());

                // Release the bytes back to the usable cache size
                this.usedSize -= i.getValue().getSize();
                // Release to entry back to the pool since it will be unretained once it is removed from the cache.
                i.getValue().release();
                // We can use the key inside of the iterator to remove it to remove the item since we are only
                // removing one item at a time.
                this.entries.remove(i.getKey());
            }

        }
        if (this.logger.isFine())
            log("makeRoom",  "step", "finish", "used", Long.valueOf(this.usedSize), "left", Long.valueOf(this.maxSize - this.usedSize));

    }


    /*
     * Adds an item to the cache if possible.
     */
    public boolean stash(OperationKind operation, HttpRequestBase request, ApiResponse entry) {
        // See if the item is too large to put in the cache or if caching is off
        if (this.maxSize == 0 || entry.getSize() > this.maxSize) {
            // Can't cache this since the cache is too small or off
            if (this.logger.isFine())
                if(this.maxSize == 0)
                    log("stash", "uri", request.getURI(), "cache", "off");
                else
                    log("stash", "uri", request.getURI(), "size", Long.valueOf(this.maxSize), "required", Long.valueOf(entry.getSize()));

            return false;
        }

        if (!(request instanceof HttpGet)) {
            // At the moment we only cache gets
            if (this.logger.isFine())
                log("stash", "uri", request.getURI(), "method", request.getMethod());

            return false;
        }
        if (entry.getStatusCode() != 200) {
            // Only cache successful requests
            if (this.logger.isFine())
                log("stash", "uri", request.getURI(), "status", Integer.valueOf(entry.getStatusCode()));

            return false;
        }
        if (!request.getURI().getScheme().startsWith("http")) {
            // Currently we only cache http and https requests.
            if (this.logger.isFine())
                log("stash", "uri", request.getURI(), "scheme", request.getURI().getScheme());

            return false;
        }

        if (operation != OperationKind.SELECT && (operation != OperationKind.API || entry.isProtected())) {
            // Generally currently we only cache selects (query) and non protected APIs.
            if (this.logger.isFine())
                log("stash", "uri", request.getURI(), "operation", operation);

            return false;
        }

        // Only test for cache expiration if not pinned, since once it is pinned don't care what its expire time is!
        if (!this.pinned && entry.isExpired(System.currentTimeMillis())) {
            // Don't bother caching this since it has already expired, so will never be found later
            if (this.logger.isFine())
                log("stash", "uri", request.getURI(), "expired", Long.valueOf(entry.getExpires()));

            return false;
        }

        // Make some room in the cache
        if(!this.pinned && (this.usedSize + entry.getSize() > this.maxSize)) {
            // Cache would have room if we forgot about all the expired items in the cache
            removeExpiredEntries();
        }
            // Make sure there is room in the cache, and if not get rid of the number of items needed
        makeRoom(entry.getSize());

        // There is room, stash this for later.
        if (this.logger.isFine())
            log("stash", "uri", request.getURI(), "cache", "added");

        // Track how much room we will be using now, and return the memory to the cache when the item is dropped
        synchronized (this.entries) {
            this.usedSize += entry.getSize();
            entry.getBuffer().disownCache();
            ApiResponse replaced = this.entries.put(buildKey((HttpGet) request), entry);
            if (replaced != null) {
                this.usedSize -= replaced.getSize();
                replaced.release();
            }
        }
        return true;
    }



    /*
     * Finds the expire time for an entry by looking for the HTTP headers "Expires",
     * "Pragma" and "Cache-Control" (max-age and s-maxage).
     * The first "Expires" or "Cache-Control" header decides the result.
     * Returns NO_CACHE if the result must not be cached and NO_EXPIRES if no header gave an expire time.
     */
    static            long getExpiryTime(HttpResponse httpp) {
        Header[] headers = httpp.getAllHeaders();

        for (Header h : headers) {
            switch (h.getName().toLowerCase()) {
                case "cache-control":
                    return parseCacheControl(h.getValue());

                case "expires":
                    return parseHttpDate(h.getValue());

                case "pragma":
                    if ("no-cache".equalsIgnoreCase(h.getValue()))
                        return HttpCacheManager.NO_CACHE;

                    break;

                default:
                    break;
            }
        }
        return HttpCacheManager.NO_EXPIRES;
    }


    /*
     * Parses an HTTP date such as:
     *      Sun, 06 Nov 1994 08:49:37 GMT
     * Returns Long.MIN_VALUE if there was no date/time or it couldn't be parsed
     */
    private static long parseHttpDate(String date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy H:m:s z", Locale.US);
        format.setLenient(true);
        try {
            return format.parse(date).getTime();
        }
        catch (Exception pe) {
            return Long.MIN_VALUE;
        }
    }


    /*
     *	Gets the expiry timestamp from the Cache-Control header.
     * e.g. "no-cache",  "max-age=3600"
     * Returns NO_CACHE if there was a no-cache directive or a max-age without a positive number of seconds.
     * Returns 0 if there was no header value or no max-age or s-maxage directive.
     * Returns a timestamp for max-age or s-maxage if present
     */
    private static long parseCacheControl(String header) {
        if (header == null)
            // No directive that forces us not to cache and no max-age or s-maxage.
            return 0;

        header = header.toLowerCase();
        // No expire time unless a max-age or s-maxage is found.
        long expire = 0;

        if (header.contains("no-cache"))
            // A no cached translates to a global clear, so we won't check the time it says
            // to see if it has expired.
            return HttpCacheManager.NO_CACHE;


        // The following looks for max-age: 300 with all sorts of possible variations. It is ok if it throws some garbage away, but it must keep the important information.
        int pos = header.indexOf("max-age");
        if (pos == -1) {
            pos = header.indexOf("s-maxage");
        }


        if (pos != -1) {
            // Found a max-age directive
            pos += "s-maxage".length();
            // Get past any ' ', ':' or '=' to get the number of seconds
            while (pos < header.length()) {
                char c = header.charAt(pos);
                if (c == ';') {
                    pos = header.length();
                } else if (c < '0' || c > '9') {
                    pos++;
                    continue;
                }

                break;
            }
            // Parse the integer value
            int seconds = 0;
            while (pos < header.length()) {
                char ch = header.charAt(pos++);
                if(ch < '0' || ch > '9')
                    break;
                seconds = (10 * seconds) + ch - '0';
            }

            // If we didn't get a time or we got a time of zero then mean don't cache
            if (seconds <= 0)
                return HttpCacheManager.NO_CACHE;
            // Determine the expire from the number of seconds that will be added to the now timestamp
            expire = System.currentTimeMillis() + (seconds * 1000L);
        }
        return expire;
    }


    /*
     * Build a key for this GET request. This is the base string that includes the URI parts and the headers for this request.
     */
    private static final StringBuilder keyBuilder = new StringBuilder();
    private static String buildKey(HttpGet req) {
        synchronized (keyBuilder) {
            URI uri = req.getURI();
            keyBuilder.setLength(0);
            keyBuilder.append(uri.getScheme()).append("://").append(uri.getHost());
            if (uri.getPort() != -1) {
                keyBuilder.append(':').append(uri.getPort());
            }
            String path = uri.getRawPath();

            if (path != null && !path.isEmpty()) {
                if (path.charAt(0) != '/') {
                    keyBuilder.append('/');
                }
                keyBuilder.append(path);
            }
            path = uri.getRawQuery();
            if (path != null) {
                keyBuilder.append('?').append(path);
            }
            path = uri.getRawUserInfo();
            if (path != null) {
                keyBuilder.append('\u0000').append(path);
            }
            path = uri.getRawAuthority();
            if (path != null) {
                keyBuilder.append('\u0001').append(path);
            }
            path = uri.getRawFragment();
            if (path != null) {
                keyBuilder.append('\u0002').append(path);
            }
            char str = '\u0003';

            for (Header h : req.getAllHeaders()) {
                keyBuilder.append(str++).append(h.getName());
                String val = h.getValue();
                if (val != null) {
                    keyBuilder.append('=').append(val);
                }
            }
            return keyBuilder.toString();
        }
    }

}
