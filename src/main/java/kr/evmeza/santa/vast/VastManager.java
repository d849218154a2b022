/*
 * Parses a VAST document and keeps it only when it is an InLine ad with a progressive mp4. It then
 * makes sure that mp4 is on disk before handing the config to the listener. Parsing fills a
 * VastVideoConfig with the media url, the trackers and the click-through, and CacheService maps
 * the media url to a cache file. A cache file that already has bytes is reused; otherwise OkHttp
 * downloads the mp4 asynchronously. Success and each handled failure end in one call to deliver,
 * which posts the result to the main looper.
 */
package kr.evmeza.santa.vast;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import kr.evmeza.santa.cache.CacheService;
import kr.evmeza.santa.log.MLog;
import kr.evmeza.santa.network.api.NetworkUtils;
import kr.evmeza.santa.network.data.res.AdResData;
import kr.evmeza.santa.vast.config.VastVideoConfig;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Turns a VAST InLine ad into a VastVideoConfig whose MediaFile has been downloaded into
 * CacheService's disk cache. The listener hears the result on the main thread, null on failure.
 */
public class VastManager {
    public interface VastManagerListener {
        /**
         * Receives the ready config, or null when parsing, caching or the download failed.
         */
        void onVastVideoConfigurationPrepared(@Nullable VastVideoConfig vastVideoConfig);
    }

    /**
     * One client is shared by every instance, so all downloads share its connection pool and
     * dispatcher threads.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();

    /**
     * Bound to the main looper, so results land on the main thread whichever thread produced them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String userAgent;

    public VastManager(Context context) {
        // The user agent is read once here and sent with every media download this instance
        // starts.
        userAgent = NetworkUtils.getUserAgent(context);
    }

    public void prepareVastVideoConfiguration(String vastXml, @NonNull final VastManagerListener listener,
                                              AdResData adResData, Context context) {
        final VastVideoConfig config = parse(vastXml);
        // When parsing fails, or CacheService gives no file for the url, the call ends at once
        // with null.
        final File cacheFile = config == null ? null : CacheService.getDiskCacheFile(config.getNetworkMediaFileUrl());
        if (cacheFile == null) {
            deliver(listener, null);
            return;
        }
        // The disk url is set before any download, so a config delivered after a successful
        // download already points at the cached file.
        config.setDiskMediaFileUrl(Uri.fromFile(cacheFile).toString());
        // Any non-empty file is taken as a finished download; the rename below keeps a
        // half-written body from appearing under this name.
        if (cacheFile.length() > 0) {
            deliver(listener, config);
            return;
        }

        Request request = new Request.Builder()
                .url(config.getNetworkMediaFileUrl())
                .header("User-Agent", userAgent)
                .build();
        // enqueue runs the request on OkHttp's dispatcher threads, so both callbacks run off the
        // main thread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                MLog.e("Video download failed: " + e);
                deliver(listener, null);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // Closing the response in try-with-resources releases its connection on every
                // path, including the early throw.
                try (Response body = response) {
                    // A status outside 200 to 299 becomes an IOException, so it takes the same
                    // failure path as a network error.
                    if (!body.isSuccessful()) throw new IOException("HTTP " + body.code());
                    // Written next to the cache file first, so a broken download is never used.
                    File partial = new File(cacheFile.getPath() + ".part");
                    try (BufferedSink sink = Okio.buffer(Okio.sink(partial))) {
                        sink.writeAll(body.body().source());
                    }
                    // renameTo reports failure by returning false, so that case becomes an
                    // IOException; the cache file is then not filled, and a later call downloads
                    // again.
                    if (!partial.renameTo(cacheFile)) throw new IOException("Cannot rename " + partial);
                    deliver(listener, config);
                } catch (IOException e) {
                    MLog.e("Video download failed: " + e);
                    deliver(listener, null);
                }
            }
        });
    }

    private void deliver(final VastManagerListener listener, @Nullable final VastVideoConfig config) {
        // Posting keeps the listener on the main thread even when deliver is called from OkHttp's
        // callback thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onVastVideoConfigurationPrepared(config);
            }
        });
    }

    /**
     * Reads an InLine ad; null when the xml is not VAST, is a Wrapper or has no progressive mp4.
     */
    @Nullable
    static VastVideoConfig parse(String vastXml) {
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(vastXml)));
        } catch (Exception e) {
            MLog.e("Invalid VAST: " + e);
            return null;
        }
        // An InLine element anywhere marks the document as a playable ad; a document with only a
        // Wrapper has none and is rejected.
        if (document.getElementsByTagName("InLine").getLength() == 0) {
            return null;
        }

        VastVideoConfig config = new VastVideoConfig();
        NodeList mediaFiles = document.getElementsByTagName("MediaFile");
        // The first MediaFile in document order whose type is exactly video/mp4 and whose delivery
        // is exactly progressive is used. Streaming or other formats are skipped.
        for (int i = 0; i < mediaFiles.getLength(); i++) {
            Element mediaFile = (Element) mediaFiles.item(i);
            if ("video/mp4".equals(mediaFile.getAttribute("type"))
                    && "progressive".equals(mediaFile.getAttribute("delivery"))) {
                config.setNetworkMediaFileUrl(mediaFile.getTextContent().trim());
                break;
            }
        }
        // When no MediaFile matches, the url stays null, and the whole parse fails.
        if (config.getNetworkMediaFileUrl() == null) {
            return null;
        }

        // Every Impression, Error and ClickTracking element is filed under a fixed event name.
        // Tracking elements instead use their own event attribute, so events that addTracker does
        // not know are dropped there.
        addTrackers(config, document, "Impression", "impression");
        addTrackers(config, document, "Error", "error");
        addTrackers(config, document, "ClickTracking", "click");
        NodeList trackings = document.getElementsByTagName("Tracking");
        for (int i = 0; i < trackings.getLength(); i++) {
            Element tracking = (Element) trackings.item(i);
            config.addTracker(tracking.getAttribute("event"), tracking.getTextContent().trim());
        }
        NodeList clickThrough = document.getElementsByTagName("ClickThrough");
        // Only the first ClickThrough in document order is kept.
        if (clickThrough.getLength() > 0) {
            config.setClickThroughUrl(clickThrough.item(0).getTextContent().trim());
        }
        return config;
    }

    /**
     * Every element with the tag adds one tracker with its text trimmed; for example, two
     * Impression elements give two impression urls.
     */
    private static void addTrackers(VastVideoConfig config, Document document, String tag, String event) {
        NodeList nodes = document.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            config.addTracker(event, nodes.item(i).getTextContent().trim());
        }
    }
}
