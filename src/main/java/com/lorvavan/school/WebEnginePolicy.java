package com.lorvavan.school;

public final class WebEnginePolicy {
    private WebEnginePolicy() {}

    /** Returns true when the WebView major version is at least 111. */
    public static boolean supported(String userAgentVersion) {
        try {
            // Only the text before the first dot is parsed. Null or non-numeric input gives false.
            return userAgentVersion != null
                    && Integer.parseInt(userAgentVersion.split("\\.")[0]) >= 111;
        } catch (RuntimeException error) {
            return false;
        }
    }
}
