/*
 * Fetches the origin's file listing, /liste.json ({"f": {path: {"t": etag, "n": size}}}), and puts
 * it in the cache server's listing as path to CacheKey. Answers false, with a log line, when the
 * origin does not answer 200 or the fetch fails; the listing is then left as it was.
 */
package unnamed;

import com.telrevia.oyun.CacheServer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Callable;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public final class ListingTask implements Callable<Boolean> {

    public final CacheServer server;

    public ListingTask(CacheServer server) {
        this.server = server;
    }

    @Override
    public final Boolean call() {
        Request request = new Request.Builder().url(server.origin + "/liste.json")
                .headers(Headers.of(server.keyring.authHeaders())).build();
        try (Response response = server.http.newCall(request).execute()) {
            if (response.code() != 200) {
                server.log.info("onbellek: listing answered " + response.code());
                return false;
            }
            JSONObject files = new JSONObject(response.body().string()).getJSONObject("f");
            HashMap<String, CacheServer.CacheKey> listing = new HashMap<>();
            for (Iterator<String> it = files.keys(); it.hasNext(); ) {
                String path = it.next();
                JSONObject row = files.getJSONObject(path);
                listing.put(path, new CacheServer.CacheKey(row.getInt("n"), row.getString("t")));
            }
            server.listing = listing;
            server.log.info("onbellek: listing " + listing.size() + " files");
            return true;
        } catch (Exception e) {
            server.log.info("onbellek: listing failed: " + e);
            return false;
        }
    }
}
