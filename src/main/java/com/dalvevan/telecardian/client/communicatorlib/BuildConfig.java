package com.dalvevan.telecardian.client.communicatorlib;

public final class BuildConfig {
}
