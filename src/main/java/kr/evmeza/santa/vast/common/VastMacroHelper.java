/*
 * Holds a list of tracker url templates, and through chained with-calls, the values to put into
 * them. getUris then returns a new list with each set macro replaced. The source list and any
 * macro left unset stay untouched.
 */
package kr.evmeza.santa.vast.common;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fills the VAST macros [CONTENTPLAYHEAD], [ASSETURI] and [ERRORCODE] in tracker urls.
 */
public class VastMacroHelper {
    private final List<String> uris;
    private String contentPlayHead;
    private String assetUri;
    private String errorCode;

    public VastMacroHelper(List<String> uris) {
        // The list is kept by reference, so getUris reads its contents at the time of that call.
        this.uris = uris;
    }

    /**
     * The playhead in the VAST form HH:MM:SS.mmm, for example 1500 ms gives 00:00:01.500.
     */
    public VastMacroHelper withContentPlayHead(int contentPlayHeadMillis) {
        // Hours are not wrapped, so 3723004 ms gives 01:02:03.004.
        contentPlayHead = String.format(Locale.US, "%02d:%02d:%02d.%03d",
                contentPlayHeadMillis / 3600000, contentPlayHeadMillis / 60000 % 60,
                contentPlayHeadMillis / 1000 % 60, contentPlayHeadMillis % 1000);
        return this;
    }

    public VastMacroHelper withAssetUri(String assetUri) {
        // The asset url is percent-encoded so it can sit inside another url's query; null leaves
        // [ASSETURI] in place.
        this.assetUri = assetUri == null ? null : Uri.encode(assetUri);
        return this;
    }

    public VastMacroHelper withErrorCode(VastErrorCode errorCode) {
        // A null code leaves [ERRORCODE] unreplaced in the output.
        this.errorCode = errorCode == null ? null : errorCode.getErrorCode();
        return this;
    }

    public List<String> getUris() {
        List<String> filled = new ArrayList<>();
        for (String uri : uris) {
            // A macro is replaced only when its value was set, and every occurrence of it in the
            // url is replaced.
            if (contentPlayHead != null) uri = uri.replace("[CONTENTPLAYHEAD]", contentPlayHead);
            if (assetUri != null) uri = uri.replace("[ASSETURI]", assetUri);
            if (errorCode != null) uri = uri.replace("[ERRORCODE]", errorCode);
            filled.add(uri);
        }
        return filled;
    }
}
