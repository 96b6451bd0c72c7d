/*
 * Checks that CreateGet joins Config.httpServerUrl, the method path and URL-encoded parameters. As
 * the expected strings show, every pair ends with '&', and an empty map adds no '?'.
 */
package com.dravavex.android.ZxswElf.Net;

import com.dravavex.android.Config;

import org.junit.Test;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

public class HttpHelperTest {
    @Test
    public void createGetAppendsEncodedParamsToServerUrlAndMethod() throws Exception {
        Config.loadConfig();
        HttpHelper.InitClient();
        // A LinkedHashMap keeps insertion order, so the expected query order holds.
        Map<String, String> p = new LinkedHashMap<>();
        p.put("UserName", "张 三");
        p.put("a&b", "x=y");
        // A space becomes '+', while '&' and '=' are percent-encoded. Chinese text is written as
        // its UTF-8 bytes.
        assertEquals(Config.httpServerUrl + "Notification/GetVersion.ashx?UserName=%E5%BC%A0+%E4%B8%89&a%26b=x%3Dy&",
                HttpHelper.CreateGet("Notification/GetVersion.ashx", p).getURI().toString());
        assertEquals(Config.httpServerUrl + "echo.ashx",
                HttpHelper.CreateGet("echo.ashx", new HashMap<>()).getURI().toString());
    }
}
