package com.dalvevan.telecardian.client;

public final class BuildConfig {
}
