/*
 * Fetches one listed file from the origin for fetchOnce. With an encrypted store the body is also
 * written to its cache file and indexed under the listing's etag, keeping the path's hit count;
 * the index save is debounced. A non-200 answer throws IOException.
 */
package unnamed;

import com.telrevia.oyun.CacheServer;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

public final class CacheFetchTask implements Callable<CacheServer.CachedBody> {

    public final CacheServer server;
    public final String path;
    public final CacheServer.CacheKey info;

    public CacheFetchTask(CacheServer server, String path, CacheServer.CacheKey info) {
        this.server = server;
        this.path = path;
        this.info = info;
    }

    @Override
    public final CacheServer.CachedBody call() throws Exception {
        Request request = new Request.Builder().url(server.origin + "/" + path)
                .headers(Headers.of(server.keyring.authHeaders())).build();
        byte[] body;
        String contentType;
        try (Response response = server.http.newCall(request).execute()) {
            if (response.code() != 200) {
                throw new IOException(path + ": " + response.code());
            }
            // Without a content-type header the type is guessed from the path, as fetchFromOrigin
            // does.
            contentType = response.header("content-type");
            if (contentType == null) {
                contentType = path.endsWith(".js") ? "text/javascript" : "application/octet-stream";
            }
            body = response.body().bytes();
        }
        if (server.encrypted) {
            server.writeEncryptedFile(new File(server.cacheDir, CacheServer.cacheFileName(path)), body);
            CacheServer.CacheEntry old = server.entries.get(path);
            server.entries.put(path, new CacheServer.CacheEntry(info.etag, contentType, body.length,
                    old != null ? old.hits : 0));
            server.scheduleSave();
        }
        return new CacheServer.CachedBody(body, contentType);
    }
}
