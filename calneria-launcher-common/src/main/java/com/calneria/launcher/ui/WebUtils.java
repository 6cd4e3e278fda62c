package com.calneria.launcher.ui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

class WebUtils {

    /**
     * Get the content of a WEB page
     *
     * @param urlPath A WEB path
     * @return Content string of the WEB page
     */
    static String fetchWebContent(String urlPath) throws IOException {
        URL url = new URL(urlPath);
        // The body is always decoded as UTF-8, whatever charset the server declares.
        BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8));

        StringBuilder stringBuilder = new StringBuilder();
        int c;
        // read() returns one UTF-16 unit (0 to 65535) or -1 at end of stream, so the cast keeps
        // every char.
        while( (c = in.read()) != -1) {
            stringBuilder.append((char) c);
        }

        return stringBuilder.toString();
    }

}
