package de.garlevik.www.haussteuerung;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Cookie store behind the process-wide java.net.CookieManager that WebFrontActivity sets up, so
 * the web front's cookies also go with ThiemoHttpJson's requests. The cookies are kept across
 * starts in a SharedPreferences file of their own: loaded in the constructor, saved on every
 * change. An expired cookie is dropped instead of returned. Cookies without an expiry are kept
 * across starts as well.
 */
public class MyCookieStore implements CookieStore {
    private static final String PREFERENCES_FILE = "de.garlevik.www.haussteuerung.cookies";
    private static final String KEY_COOKIES = "cookies";

    private final SharedPreferences sharedPreferences;
    private final List<Entry> entries = new ArrayList<>();

    /** One cookie, the URI it came with, and when it expires (-1: no expiry). */
    private static class Entry {
        URI uri;
        HttpCookie cookie;
        long expiresAt;

        boolean hasExpired(long now) {
            return expiresAt != -1 && now >= expiresAt;
        }
    }

    public MyCookieStore(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        load();
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        if (cookie == null) {
            throw new NullPointerException("cookie is null");
        }
        // CookieManager sends only cookies whose path matches the request path; a cookie handed
        // in without one (as the web front's cookies are) counts for the whole server.
        if (cookie.getPath() == null) {
            cookie.setPath("/");
        }
        // The same name, domain and path replaces the old cookie; max-age 0 only deletes it.
        Iterator<Entry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().cookie.equals(cookie)) {
                iterator.remove();
            }
        }
        if (cookie.getMaxAge() != 0) {
            Entry entry = new Entry();
            entry.uri = effectiveUri(uri);
            entry.cookie = cookie;
            entry.expiresAt = cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000;
            entries.add(entry);
        }
        save();
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        if (uri == null) {
            throw new NullPointerException("uri is null");
        }
        removeExpired();
        List<HttpCookie> cookies = new ArrayList<>();
        String host = uri.getHost();
        if (host == null) {
            return cookies;
        }
        for (Entry entry : entries) {
            String domain = entry.cookie.getDomain();
            if (domain != null) {
                if (host.equalsIgnoreCase(domain) || HttpCookie.domainMatches(domain, host)) {
                    cookies.add(entry.cookie);
                }
            } else if (entry.uri != null && host.equalsIgnoreCase(entry.uri.getHost())) {
                cookies.add(entry.cookie);
            }
        }
        return cookies;
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        removeExpired();
        List<HttpCookie> cookies = new ArrayList<>();
        for (Entry entry : entries) {
            cookies.add(entry.cookie);
        }
        return cookies;
    }

    @Override
    public synchronized List<URI> getURIs() {
        removeExpired();
        List<URI> uris = new ArrayList<>();
        for (Entry entry : entries) {
            if (entry.uri != null && !uris.contains(entry.uri)) {
                uris.add(entry.uri);
            }
        }
        return uris;
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        if (cookie == null) {
            throw new NullPointerException("cookie is null");
        }
        boolean removed = false;
        Iterator<Entry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().cookie.equals(cookie)) {
                iterator.remove();
                removed = true;
            }
        }
        if (removed) {
            save();
        }
        return removed;
    }

    @Override
    public synchronized boolean removeAll() {
        boolean removed = !entries.isEmpty();
        entries.clear();
        sharedPreferences.edit().clear().apply();
        return removed;
    }

    /** The URI a cookie is kept under: scheme and host of the one it came with. */
    private URI effectiveUri(URI uri) {
        if (uri == null || uri.getHost() == null) {
            return null;
        }
        try {
            return new URI(uri.getScheme() == null ? "http" : uri.getScheme(), uri.getHost(), null, null);
        } catch (URISyntaxException e) {
            return uri;
        }
    }

    private void removeExpired() {
        long now = System.currentTimeMillis();
        boolean removed = false;
        Iterator<Entry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().hasExpired(now)) {
                iterator.remove();
                removed = true;
            }
        }
        if (removed) {
            save();
        }
    }

    private void load() {
        String stored = sharedPreferences.getString(KEY_COOKIES, null);
        if (stored == null) {
            return;
        }
        long now = System.currentTimeMillis();
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Entry entry = new Entry();
                entry.expiresAt = object.getLong("expiresAt");
                if (entry.hasExpired(now)) {
                    continue;
                }
                HttpCookie cookie = new HttpCookie(object.getString("name"), object.optString("value", ""));
                if (object.has("domain")) {
                    cookie.setDomain(object.getString("domain"));
                }
                if (object.has("path")) {
                    cookie.setPath(object.getString("path"));
                }
                if (object.has("portlist")) {
                    cookie.setPortlist(object.getString("portlist"));
                }
                cookie.setSecure(object.optBoolean("secure"));
                cookie.setHttpOnly(object.optBoolean("httpOnly"));
                cookie.setVersion(object.optInt("version"));
                // the remaining lifetime from now on
                cookie.setMaxAge(entry.expiresAt == -1 ? -1 : (entry.expiresAt - now) / 1000);
                entry.cookie = cookie;
                entry.uri = object.has("uri") ? new URI(object.getString("uri")) : null;
                entries.add(entry);
            }
        } catch (JSONException | URISyntaxException e) {
            // A stored list that does not read back is left out; the next change overwrites it.
        }
    }

    private void save() {
        JSONArray array = new JSONArray();
        try {
            for (Entry entry : entries) {
                HttpCookie cookie = entry.cookie;
                JSONObject object = new JSONObject();
                object.put("name", cookie.getName());
                object.put("value", cookie.getValue());
                object.put("domain", cookie.getDomain());
                object.put("path", cookie.getPath());
                object.put("portlist", cookie.getPortlist());
                object.put("secure", cookie.getSecure());
                object.put("httpOnly", cookie.isHttpOnly());
                object.put("version", cookie.getVersion());
                object.put("expiresAt", entry.expiresAt);
                if (entry.uri != null) {
                    object.put("uri", entry.uri.toString());
                }
                array.put(object);
            }
        } catch (JSONException e) {
            return;
        }
        sharedPreferences.edit().putString(KEY_COOKIES, array.toString()).apply();
    }
}
