package com.zendelix.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;

public class GeoServicesTest {

  private static final String KEY = "key=MOUNTNPASS-LOCAL&proj=api-mountnpass";
  private final StandInServer server = StandInServer.start();

  private JsonNode get(String path, int status) throws Exception {
    try (Response r = new OkHttpClient().newCall(new Request.Builder().url(server.url(path)).build()).execute()) {
      assertEquals(path, status, r.code());
      return StandInServer.JSON.readTree(r.body().string());
    }
  }

  private JsonNode route(String query) throws Exception {
    return get("/oac/route?" + KEY + "&sources=oac&" + query, 200).at("/answer/contents/0/features");
  }

  @Test
  public void routeFollowsSeedPathsOrFallsBackToAStraightLine() throws Exception {
    // Lindach -> Moosreit -> Feldalm-Hütte along the track and the path, ~4.1 km, climbing ~600 m
    JsonNode features = route("from=47.446,11.02&to=47.472,11.035&properties=waytype");
    JsonNode route = features.get(0);
    assertTrue(route.at("/properties/routed").asBoolean());
    JsonNode line = route.at("/geometry/coordinates");
    assertEquals(11.02, line.get(0).get(0).asDouble(), 1e-9);
    assertEquals(47.472, line.get(line.size() - 1).get(1).asDouble(), 1e-9);
    assertEquals(4100, route.at("/properties/length").asDouble(), 300);
    assertTrue(route.at("/properties/ascent").asDouble() > 400);
    assertEquals("track", features.get(1).at("/properties/waytype").asText());
    assertEquals("path", features.get(2).at("/properties/waytype").asText());

    // from a point 2 km off every path: a straight line, without elevations outside the grid
    JsonNode straight = route("from=47.395,11.005&to=47.446,11.02").get(0);
    assertFalse(straight.at("/properties/routed").asBoolean());
    assertEquals(GeoServices.distance(47.395, 11.005, 47.446, 11.02), straight.at("/properties/length").asDouble(), 1);
    assertEquals(2, straight.at("/geometry/coordinates/0").size());

    // bikes avoid the alpine ridge: Feldalm -> Steinkarhaus goes round through the valley
    double walk = route("from=47.472,11.035&to=47.48,11.118").at("/0/properties/length").asDouble();
    double bike = route("from=47.472,11.035&to=47.48,11.118&profile=mtb").at("/0/properties/length").asDouble();
    assertTrue(walk + " < " + bike, walk < bike);
  }

  @Test
  public void elevationIsInterpolatedBilinearly() throws Exception {
    JsonNode h = server.data("elevation.json").get("heights");
    double dLat = 0.1 / 19, dLon = 0.15 / 19;
    String at = "/routingengine/elevation?" + KEY + "&format=geojson&locations=";
    JsonNode c = get(at + (47.4 + dLat) + "," + (11 + 2 * dLon) + "%7C" + (47.4 + 1.5 * dLat) + "," + (11 + 2.5 * dLon), 200)
        .at("/answer/contents/0/features/0/geometry/coordinates");
    assertEquals(h.get(1).get(2).asDouble(), c.get(0).get(2).asDouble(), 0.1);
    double mean = (h.get(1).get(2).asDouble() + h.get(1).get(3).asDouble() + h.get(2).get(2).asDouble() + h.get(2).get(3).asDouble()) / 4;
    assertEquals(mean, c.get(1).get(2).asDouble(), 0.1);
    get(at + "47.4", 400);
  }

  @Test
  public void reverseGeocodingFindsTheNearestPlace() throws Exception {
    JsonNode hut = get("/reverse?format=json&lat=47.4715&lon=11.0345&zoom=18&addressdetails=1", 200);
    assertEquals("Feldalm-Hütte", hut.at("/address/tourism").asText());
    assertEquals("Lindach", hut.at("/address/village").asText());
    assertTrue(hut.get("display_name").asText().startsWith("Feldalm-Hütte, Lindach, 6634"));
    // at city zoom the nearest village
    assertEquals("Kargau", get("/reverse?format=json&lat=47.428&lon=11.082&zoom=10", 200).at("/address/village").asText());
    assertEquals("Unable to geocode", get("/reverse?format=json&lat=48.5&lon=11.0", 200).get("error").asText());
  }

  @Test
  public void unknownKeyOrProjectIsRejected() throws Exception {
    get("/routingengine/elevation?key=WRONG&proj=api-mountnpass&locations=47.45,11.05", 401);
    get("/oac/route?key=MOUNTNPASS-LOCAL&proj=other&from=47.446,11.02&to=47.472,11.035", 403);
    get("/api/v2/project/api-mountnpass/anything?key=WRONG", 401);
  }
}
