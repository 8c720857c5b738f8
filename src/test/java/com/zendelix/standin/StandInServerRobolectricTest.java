package com.zendelix.standin;

import static org.junit.Assert.assertEquals;

import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StandInServerRobolectricTest {

  @Test
  public void servesOkHttpAndHttpUrlConnectionInTheSandbox() throws Exception {
    StandInServer server = StandInServer.start();
    try (Response r = new OkHttpClient().newCall(new Request.Builder().url(server.url("/standin/ping")).build()).execute()) {
      assertEquals("standin", r.body().string());
    }
    HttpURLConnection c = (HttpURLConnection) new URL(server.url("/standin/ping")).openConnection();
    assertEquals(200, c.getResponseCode());
    assertEquals("standin", new String(c.getInputStream().readAllBytes()));
  }
}
