package com.zendelix.standin;

import static org.junit.Assert.assertEquals;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;

public class StandInServerTest {

  @Test
  public void routesPathParamsAndConditionalRequests() throws Exception {
    StandInServer server = StandInServer.start();
    assertEquals(server, StandInServer.start());
    server.route("GET", "/test/{a}/items/{b}", ex ->
        ex.jsonCached(ex.param("a") + ex.param("b") + ex.query("q"), 1000, "max-age=60"));
    OkHttpClient client = new OkHttpClient();
    try (Response r = client.newCall(new Request.Builder().url(server.url("/test/x/items/y?q=z%20z")).build()).execute()) {
      assertEquals(200, r.code());
      assertEquals("\"xyz z\"", r.body().string());
      assertEquals("max-age=60", r.header("Cache-Control"));
      String etag = r.header("ETag");
      Request again = new Request.Builder().url(server.url("/test/x/items/y?q=z%20z")).header("If-None-Match", etag).build();
      try (Response r2 = client.newCall(again).execute()) {
        assertEquals(304, r2.code());
      }
    }
    try (Response r = client.newCall(new Request.Builder().url(server.url("/none")).build()).execute()) {
      assertEquals(404, r.code());
    }
  }
}
