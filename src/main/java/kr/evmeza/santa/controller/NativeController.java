/*
 * Specializes the base ad controller for native ads. load goes ahead only when the device has a
 * connection, and the two asset lists are passed on to the inherited ad service.
 */
package kr.evmeza.santa.controller;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import kr.evmeza.santa.log.MLog;
import kr.evmeza.santa.network.api.NetworkUtils;

public class NativeController extends BaseAdController{
    public NativeController(@NonNull Context context, @NonNull BaseAdController.ControllerCallbackListener listener) {
        super(context, listener);
    }

    @Override
    public void load() {

        // Without connectivity it logs and returns without calling super.load, so no request is
        // made and the listener gets no call from this path.
        if (!NetworkUtils.isConnected(context)) {
            MLog.d("Can't load an ad because there is no network connectivity.");
            return;
        }
        super.load();

    }
    public void setBaseAssets(ArrayList<String> baseData){
        // Asset lists are dropped when no ad service exists yet.
        if (adService != null) {
            adService.setBaseAssets(baseData);
        }
    }

    public void setRequiredAssets(ArrayList<String> requiredAssets){
        if(adService != null){
            adService.setRequiredAssets(requiredAssets);
        }
    }


}
