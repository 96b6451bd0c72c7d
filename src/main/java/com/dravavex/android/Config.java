/*
 * Loads connection settings from a properties resource on the classpath into static fields, which
 * other code can read after loadConfig has run. Until then the fields keep their defaults, null
 * and 0.
 */
package com.dravavex.android;

import java.io.InputStream;
import java.util.Properties;

/**
 * 配置
 *
 */
public class Config {
    // 应用ID
    public static String appID;

    // HTTP服务URL
    public static String httpServerUrl;

    // 推送服务器地址
    public static String pushServerIP;

    // 推送服务端口
    public static int pushServerPort;

    public static void loadConfig() {
        Properties props = new Properties();
        InputStream in = null;
        try {
            in = Config.class.getResourceAsStream("/res/raw/config.properties");
            props.load(in);
            Config.appID = props.getProperty("appID");
            Config.httpServerUrl = props.getProperty("httpServerUrl");
            Config.pushServerIP = props.getProperty("pushServerIP");
            // Integer.parseInt throws if the key is missing or not numeric. The catch then leaves
            // the port unchanged, while the three strings already assigned keep their new values.
            Config.pushServerPort = Integer.parseInt(props.getProperty("pushServerPort"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
