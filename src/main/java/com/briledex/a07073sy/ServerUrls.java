/*
 * Holds the two init endpoints; currentUrl starts at the primary one, and init failover switches
 * it to the backup.
 */
package com.briledex.a07073sy;

public class ServerUrls {
    public static String primaryUrl = "https://sdk.game-platform.example/index.php/sdkv6/init";
    public static String backupUrl = "https://sdk02.game-platform.example/index.php/sdkv6/init";

    public static String currentUrl = primaryUrl;
}
