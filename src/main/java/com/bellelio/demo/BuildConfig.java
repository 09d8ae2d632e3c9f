package com.bellelio.demo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.demo";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "0.3";
  // A run or test points the app at a server on this machine with -Dbot.api.url=...
  public static final String BOT_API_URL = System.getProperty("bot.api.url", "https://bot-api.example");
}
