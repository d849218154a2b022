/*
 * Holds a click URL and optional tracker URLs. It opens the link and fires the trackers only when
 * opening succeeds.
 */
package kr.evmeza.santa.controller;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import kr.evmeza.santa.network.service.TrackingService;
import kr.evmeza.santa.utils.IntentUtils;

public class AdClick {
    public String clickUrl;
    public boolean clickInProgress;
    public List<String> clickTrackers;
    public Integer requestCode;

    public AdClick(){}

    public AdClick(String url){
        this();
        this.clickUrl = url;
    }

    public AdClick(String url, Integer requestCode) {
        this();
        this.clickUrl = url;

        this.requestCode = requestCode;
    }

    public AdClick(String url, List<String> clickTrackers) {
        this(url);
        this.clickTrackers = clickTrackers;
    }

    /**
     * clickInProgress is set and cleared within the same call, so it only blocks a re-entrant call
     * made while clickLink runs. An empty URL or a null context ends the call without doing
     * anything.
     */
    public void processClick(Context context){
        if(clickInProgress) return ;

        if(TextUtils.isEmpty(clickUrl)) return ;

        if(context == null) return ;

        clickInProgress = true;

        if (IntentUtils.clickLink(context, clickUrl)) {
            processClickTrackers(context);
        }

        clickInProgress = false;
    }

    public void processClickTrackers(Context context){
        // A null or empty tracker list sends nothing.
        if(clickTrackers != null && clickTrackers.size() > 0) {
            TrackingService.execute(context, clickTrackers);
        }
    }
}
