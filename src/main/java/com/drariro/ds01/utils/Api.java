/*
 * Builds the app's backend requests. Each call fills a parameter map, puts the server base address
 * in front of the path and posts it through VolleyUtils. The asynchronous calls report through
 * OnHttpResult with their TAG constant, so one listener can tell the replies apart.
 * uploadTempeValues instead blocks until the reply arrives or the request fails.
 */
package com.drariro.ds01.utils;

import android.content.Context;
import android.util.Base64;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

/**
 * The backend's calls. Its base address is the system property ds01.server, or else the
 * server entry of ds01.properties.
 */
public class Api {
    /**
     * Tags come back in onSuccess and onError; they only need to differ from each other.
     */
    public static final int TAG_LOGIN = 95;
    public static final int TAG_CREATE_ACCOUNT = 596;
    public static final int TAG_CHECK_UPDATE = 233;
    public static final int TAG_CHECK_HEX_UPDATE = 772;

    /**
     * Resolved on every request. The system property wins; otherwise the properties resource is
     * read again. Any failure to read it becomes an IllegalStateException, and a missing server
     * entry yields null.
     */
    static String server() {
        String server = System.getProperty("ds01.server");
        if (server == null) {
            Properties properties = new Properties();
            try (InputStream in = Api.class.getResourceAsStream("/ds01.properties")) {
                properties.load(in);
            } catch (Exception e) {
                throw new IllegalStateException("ds01.properties", e);
            }
            server = properties.getProperty("server");
        }
        return server;
    }

    public static void loginUser(Context context, VolleyUtils.OnHttpResult result, String phone, String password) {
        HashMap<String, String> param = new HashMap<>();
        param.put("phone", phone);
        param.put("password", password);
        VolleyUtils.post(server() + "/user/login", param, TAG_LOGIN, result);
    }

    public static void createAccount(Context context, VolleyUtils.OnHttpResult result, String phone, String password) {
        HashMap<String, String> param = new HashMap<>();
        param.put("phone", phone);
        param.put("password", password);
        VolleyUtils.post(server() + "/user/register", param, TAG_CREATE_ACCOUNT, result);
    }

    public static void checkUpdate(Context context, VolleyUtils.OnHttpResult result) {
        VolleyUtils.post(server() + "/version/app", new HashMap<String, String>(), TAG_CHECK_UPDATE, result);
    }

    public static void checkHexUpdate(Context context, VolleyUtils.OnHttpResult result) {
        VolleyUtils.post(server() + "/version/hex", new HashMap<String, String>(), TAG_CHECK_HEX_UPDATE, result);
    }

    /**
     * Sends the 7-byte records of GreenUtils.getUnUploadTemperature and returns the reply's text,
     * or an empty text when the request failed.
     */
    public static String uploadTempeValues(int uid, byte[] data) {
        HashMap<String, String> param = new HashMap<>();
        param.put("uid", uid + "");
        // NO_WRAP keeps the encoded data on one line, with no line breaks inside the form value.
        param.put("data", Base64.encodeToString(data, Base64.NO_WRAP));
        try {
            // Blocks for up to the 30 seconds postAndWait allows, so it must run off the main
            // thread. A timeout, an error reply or any other exception gives the empty text.
            return VolleyUtils.postAndWait(server() + "/temperature/upload", param).toString();
        } catch (Exception e) {
            return "";
        }
    }
}
