/*
 * Sends a Volley request whose form parameters are signed before sending and whose response body
 * is parsed as a JSON object. getParams passes the caller's map to calcSign, which adds appkey,
 * timestamp and a sign computed over all entries, and parseNetworkResponse turns the bytes into a
 * JSONObject that Volley then hands to deliverResponse.
 */
package com.drariro.ds01.utils.volleyEntry;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.drariro.ds01.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 简单的 JSON 请求器
 *
 */
public class TokenJsonRequest extends Request<JSONObject> {

    private Response.Listener<JSONObject> mListener;

    /**
     * The caller's map is changed in place on each getParams call, so it ends up holding appkey,
     * timestamp and sign.
     */
    HashMap<String, String> param;

    private static SimpleDateFormat simpleDateFormat;

    private static String AppId    = "YOUR_APP_ID";

    private static String AppSecret = "YOUR_APP_SECRET";

    public TokenJsonRequest(
            int method,
            String url,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener,
            HashMap<String, String> param
    ) {
        super(method, url, errorListener);
        this.param = param;
        this.mListener = listener;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        mListener.onResponse(response);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> result;

        try {
            // The charset comes from the response's Content-Type header, with Volley's default
            // when none is given.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            JSONObject jsonObject = new JSONObject(jsonString);

            result = Response.success(
                    jsonObject,
                    HttpHeaderParser.parseCacheHeaders(response)
            );

        } catch (UnsupportedEncodingException e) {
            // Either failure becomes a ParseError, which Volley passes to the error listener
            // instead of deliverResponse.
            result = Response.error(new ParseError(e));
        } catch (JSONException je) {
            result = Response.error(new ParseError(je));
        }

        return result;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return calcSign(param);
    }

    /**
     * Adds appkey and timestamp, then signs with the upper-case MD5 of
     * secret + sorted key/encoded-value pairs + secret. A sign from an earlier call is not signed.
     * One call at a time uses the shared date format.
     */
    public static synchronized HashMap<String, String> calcSign(HashMap<String, String> param) {
        if (simpleDateFormat == null) {
            simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        }

        String md5 = "";

        StringBuffer md5String = new StringBuffer();

        param.put("appkey", AppId);
        param.put("timestamp", simpleDateFormat.format(new Date()));
        param.remove("sign");

        // Keys sort in natural String order, so upper-case keys come before lower-case ones; for
        // params a=1 and b=x y the string is the secret, a1, appkey and its value, bx+y, timestamp
        // and its value, then the secret again.
        Object key_arr[] = param.keySet().toArray();
        Arrays.sort(key_arr);

        md5 += AppSecret;
        for (Object o : key_arr) {
            md5 += o;
            try {
                // If encoding throws, that value is left out but its key stays in the string.
                md5 += URLEncoder.encode(param.get(o.toString()), "UTF-8");
            } catch (Exception e) {
            }
        }
        md5 += AppSecret;
        param.put("sign", Utils.MD5(md5).toUpperCase());
        return param;
    }
}
