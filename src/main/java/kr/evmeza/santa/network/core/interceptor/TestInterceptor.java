/*
 * Builds a response from the chain's request without calling proceed, so the request is answered
 * in place and never reaches the server. The code defaults to 200, and the body is empty with no
 * content type until setBody is called. The context passed to the constructor is not kept.
 */
package kr.evmeza.santa.network.core.interceptor;

import android.content.Context;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Answers every request with the code and body that were set, without calling the server.
 */
public class TestInterceptor implements Interceptor {
    private int code = 200;
    private MediaType contentType;
    private String body = "";

    public TestInterceptor(Context context) {
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setBody(String contentType, String body) {
        // MediaType.parse returns null for a string it can't parse, and the body then carries no
        // content type.
        this.contentType = MediaType.parse(contentType);
        this.body = body;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Because proceed is never called, any interceptors after this one and the network itself
        // are skipped, and the message is always "Test".
        return new Response.Builder()
                .request(chain.request())
                .protocol(Protocol.HTTP_1_1)
                .code(code)
                .message("Test")
                .body(ResponseBody.create(contentType, body))
                .build();
    }
}
