package com.dalvevan.telecardian.client;

public final class BuildConfig {
    /** Base URL of the cloud ECG analysis service; the system property cardiolyse.url points runs and tests elsewhere. */
    public static final String CARDIOLYSE_URL = System.getProperty("cardiolyse.url", "https://api.cardiolyse.com/v2");
}
