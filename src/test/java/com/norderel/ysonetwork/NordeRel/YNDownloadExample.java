/*
 * Command-line driver that initializes the HTTP client and downloads a URL into a file, with an
 * optional JSON setting taken from the third argument, then prints the saved size.
 */
package com.norderel.ysonetwork.NordeRel;

import java.io.File;

import org.json.JSONObject;

// Example caller: YNDownloadExample URL FILE [SETTING_JSON]
public class YNDownloadExample {
    public static void main(String[] args) throws Exception {
        YNHttpClient.Initialize();
        // With no third argument the setting passed on is null, the same default most tests use.
        JSONObject setting = args.length > 2 ? new JSONObject(args[2]) : null;
        YNHttpClient.downloadAndSaveToFile(setting, args[0], args[1]);
        System.out.println("Saved " + args[0] + " to " + args[1] + " (" + new File(args[1]).length() + " bytes)");
    }
}
