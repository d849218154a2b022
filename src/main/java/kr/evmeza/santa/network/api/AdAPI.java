/*
 * Retrofit declaration of the ad request: a POST of the request body to the ad path with
 * caller-supplied headers, returning a Call that yields the parsed ad response.
 */
package kr.evmeza.santa.network.api;

import androidx.annotation.NonNull;

import java.util.Map;

import kr.evmeza.santa.network.data.req.AdReqData;
import kr.evmeza.santa.network.data.res.AdResData;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

public interface AdAPI {
    @POST("/exelbid/adv2")
    Call<AdResData> ad(@NonNull @HeaderMap Map<String, String> headerMap, @NonNull @Body AdReqData body);
}
