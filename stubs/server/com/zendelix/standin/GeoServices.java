// Stand-in for the geo services the SDK calls: Nominatim's reverse geocoding
// (nominatim.openstreetmap.org), the routing host (routing-service.example) and the elevation host
// (elevation-service.example), computed from the seed data in stubs/data (places, paths, elevation).
package com.zendelix.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

final class GeoServices {

  /** A point is joined to the path network only if a node lies this close (m). */
  static final double SNAP_METERS = 1000;
  /** Places farther than this (m) are not an address of the point. */
  static final double GEOCODE_METERS = 15000;

  private final StandInServer server;

  private GeoServices(StandInServer server) {
    this.server = server;
  }

  static void install(StandInServer server) {
    GeoServices geo = new GeoServices(server);
    server.route("GET", "/reverse", geo::reverse);
    server.route("GET", "/{source}/route", geo::route);
    server.route("GET", "/routingengine/elevation", geo::elevation);
  }

  // Reverse geocoding ---------------------------------------------------------------------------

  private void reverse(StandInServer.Exchange ex) throws Exception {
    String format = ex.query("format");
    // Any format starting with json is served here, and all such formats give the same output; a
    // missing format also gives JSON. Nominatim defaults to XML, also serves xml, geojson and
    // geocodejson, and its jsonv2 adds fields such as category, type and place_rank. This stub
    // rejects those other formats with 400.
    if (format != null && !format.startsWith("json")) throw new StandInServer.HttpError(400, "format " + format);
    double lat = number(ex.query("lat"), "lat");
    double lon = number(ex.query("lon"), "lon");
    int zoom = ex.query("zoom") == null ? 18 : (int) number(ex.query("zoom"), "zoom");
    JsonNode data = server.data("places.json");
    JsonNode best = null;
    double bestDistance = Double.MAX_VALUE;
    for (JsonNode place : data.get("places")) {
      String kind = place.get("kind").asText();
      // Nominatim's zoom is the detail asked for: 10-13 city level, 14 and more any feature
      if (zoom < 14 && !kind.equals("village") && !kind.equals("hamlet")) continue;
      double d = distance(lat, lon, place.get("lat").asDouble(), place.get("lon").asDouble());
      if (d < bestDistance) {
        best = place;
        bestDistance = d;
      }
    }
    if (best == null || bestDistance > GEOCODE_METERS) {
      ex.json(200, Map.of("error", "Unable to geocode"));
      return;
    }
    ObjectNode address = StandInServer.JSON.createObjectNode();
    String kind = best.get("kind").asText();
    if (zoom >= 10) {
      switch (kind) {
        case "hut" -> address.put("tourism", best.get("name").asText());
        case "peak", "pass", "lake" -> address.put("natural", best.get("name").asText());
        default -> { }
      }
      if (zoom >= 16 && best.has("road")) address.put("road", best.get("road").asText());
      if (best.has("hamlet")) address.put("hamlet", best.get("hamlet").asText());
      address.put("village", best.get("village").asText());
      address.put("postcode", best.get("postcode").asText());
    }
    address.setAll((ObjectNode) data.get("region"));
    List<String> names = new ArrayList<>();
    for (Iterator<Map.Entry<String, JsonNode>> it = address.fields(); it.hasNext(); ) {
      Map.Entry<String, JsonNode> e = it.next();
      if (!e.getKey().equals("country_code")) names.add(e.getValue().asText());
    }
    // The result carries only place_id, lat, lon, display_name and address. Nominatim's JSON also
    // has licence, osm_type, osm_id and boundingbox. Its place_id is a database id, not a hash of
    // a seed id as here.
    ObjectNode result = StandInServer.JSON.createObjectNode();
    result.put("place_id", Math.abs(best.get("id").asText().hashCode()));
    // Below zoom 10 the query point is echoed back here, and the address holds only the region
    // fields. Nominatim instead returns the coordinates of the object it found, such as a county
    // or country, with that object's address.
    result.put("lat", zoom >= 10 ? best.get("lat").asText() : String.valueOf(lat));
    result.put("lon", zoom >= 10 ? best.get("lon").asText() : String.valueOf(lon));
    result.put("display_name", String.join(", ", names));
    result.set("address", address);
    ex.json(200, result);
  }

  // Elevation -----------------------------------------------------------------------------------

  private void elevation(StandInServer.Exchange ex) throws Exception {
    StandInServer.requireKey(ex, null);
    String locations = ex.query("locations");
    if (locations == null || locations.isEmpty()) throw new StandInServer.HttpError(400, "no locations");
    List<double[]> points = new ArrayList<>();
    for (String location : locations.split("\\|")) points.add(latLon(location));
    ex.json(200, StandInServer.answer(collection(List.of(feature(points, StandInServer.JSON.createObjectNode())))));
  }

  /** Bilinear interpolation in the seed grid; null outside it. */
  Double elevation(double lat, double lon) {
    JsonNode grid = server.data("elevation.json");
    JsonNode heights = grid.get("heights");
    double south = grid.get("south").asDouble(), west = grid.get("west").asDouble();
    double y = (lat - south) / (grid.get("north").asDouble() - south) * (heights.size() - 1);
    double x = (lon - west) / (grid.get("east").asDouble() - west) * (heights.get(0).size() - 1);
    if (y < 0 || x < 0 || y > heights.size() - 1 || x > heights.get(0).size() - 1) return null;
    int i = Math.min((int) y, heights.size() - 2), j = Math.min((int) x, heights.get(0).size() - 2);
    double fy = y - i, fx = x - j;
    return heights.get(i).get(j).asDouble() * (1 - fx) * (1 - fy) + heights.get(i).get(j + 1).asDouble() * fx * (1 - fy)
        + heights.get(i + 1).get(j).asDouble() * (1 - fx) * fy + heights.get(i + 1).get(j + 1).asDouble() * fx * fy;
  }

  // Routing -------------------------------------------------------------------------------------

  private record Edge(String from, String to, String type, List<double[]> line, double length) {
  }

  private record Network(Map<String, double[]> nodes, Map<String, List<Edge>> edges) {
  }

  private Network network() {
    return server.state("geo.network", () -> {
      JsonNode data = server.data("paths.json");
      Map<String, double[]> nodes = new LinkedHashMap<>();
      data.get("nodes").fields().forEachRemaining(e -> nodes.put(e.getKey(), new double[] {e.getValue().get(0).asDouble(), e.getValue().get(1).asDouble()}));
      Map<String, List<Edge>> edges = new HashMap<>();
      for (JsonNode e : data.get("edges")) {
        String from = e.get("from").asText(), to = e.get("to").asText();
        List<double[]> line = new ArrayList<>();
        line.add(nodes.get(from));
        for (JsonNode v : e.get("via")) line.add(new double[] {v.get(0).asDouble(), v.get(1).asDouble()});
        line.add(nodes.get(to));
        List<double[]> back = new ArrayList<>(line);
        java.util.Collections.reverse(back);
        String type = e.get("type").asText();
        edges.computeIfAbsent(from, k -> new ArrayList<>()).add(new Edge(from, to, type, line, length(line)));
        edges.computeIfAbsent(to, k -> new ArrayList<>()).add(new Edge(to, from, type, back, length(line)));
      }
      return new Network(nodes, edges);
    });
  }

  private void route(StandInServer.Exchange ex) throws Exception {
    StandInServer.requireKey(ex, null);
    List<double[]> stops = new ArrayList<>();
    stops.add(latLon(ex.query("from")));
    String via = ex.query("via");
    if (via != null && !via.isEmpty()) for (String v : via.split("\\|")) stops.add(latLon(v));
    stops.add(latLon(ex.query("to")));
    String profile = String.valueOf(ex.query("profile")).toLowerCase();
    boolean bike = profile.contains("bike") || profile.contains("mtb") || profile.contains("cycl");
    List<String> properties = Arrays.asList(String.valueOf(ex.query("properties")).toLowerCase().split(","));

    List<double[]> line = new ArrayList<>();
    List<String> types = new ArrayList<>(); // way type of each piece line[k] -> line[k + 1]
    boolean routed = true;
    for (int k = 0; k + 1 < stops.size(); k++) {
      List<Edge> path = shortestPath(stops.get(k), stops.get(k + 1), bike);
      routed &= path != null;
      add(line, types, stops.get(k), "offroad");
      if (path == null) {
        add(line, types, stops.get(k + 1), "offroad");
        continue;
      }
      for (Edge e : path) for (double[] p : e.line) add(line, types, p, e.type);
      add(line, types, stops.get(k + 1), "offroad");
    }
    line = densify(line, types);

    ObjectNode meta = StandInServer.JSON.createObjectNode();
    double length = length(line);
    double up = 0, down = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
    Double previous = null;
    for (double[] p : line) {
      Double e = elevation(p[0], p[1]);
      if (e == null) continue;
      if (previous != null) {
        up += Math.max(0, e - previous);
        down += Math.max(0, previous - e);
      }
      previous = e;
      min = Math.min(min, e);
      max = Math.max(max, e);
    }
    double speed = ex.query("speed") == null ? 4 : number(ex.query("speed"), "speed");
    if (speed <= 0) throw new StandInServer.HttpError(400, "speed " + speed);
    // hiking time: the longer of the horizontal and vertical times plus half the shorter
    double horizontal = length / 1000 / speed * 60, vertical = (up / 300 + down / 500) * 60;
    meta.put("routed", routed);
    meta.put("length", Math.round(length));
    meta.put("duration", Math.round(Math.max(horizontal, vertical) + Math.min(horizontal, vertical) / 2));
    meta.put("ascent", Math.round(up));
    meta.put("descent", Math.round(down));
    if (previous != null) {
      meta.put("minAltitude", Math.round(min));
      meta.put("maxAltitude", Math.round(max));
    }
    List<ObjectNode> features = new ArrayList<>();
    features.add(feature(line, StandInServer.JSON.createObjectNode().put("type", "route")));
    if (properties.contains("waytype")) {
      // each the piece of the route it covers (a feature without geometry is no valid feature),
      // and the index range of the route's points
      for (int a = 0, b; a < types.size(); a = b) {
        for (b = a + 1; b < types.size() && types.get(b).equals(types.get(a)); b++) ;
        ObjectNode attribute = StandInServer.JSON.createObjectNode().put("type", "wayattribute").put("waytype", types.get(a));
        features.add(feature(line.subList(a, b + 1), attribute.put("fromIndex", a).put("toIndex", b)));
      }
    }
    ObjectNode collection = collection(features);
    collection.set("meta", meta);
    ex.json(200, StandInServer.answer(collection));
  }

  /** Shortest path between the nodes nearest to a and b, null where no path joins them. */
  private List<Edge> shortestPath(double[] a, double[] b, boolean bike) {
    Network net = network();
    String start = nearestNode(a, bike), goal = nearestNode(b, bike);
    if (start == null || goal == null) return null;
    Map<String, Double> dist = new HashMap<>(Map.of(start, 0.0));
    Map<String, Edge> via = new HashMap<>();
    PriorityQueue<Object[]> queue = new PriorityQueue<>((x, y) -> Double.compare((double) x[1], (double) y[1]));
    queue.add(new Object[] {start, 0.0});
    while (!queue.isEmpty()) {
      Object[] top = queue.poll();
      String node = (String) top[0];
      if ((double) top[1] > dist.get(node)) continue;
      if (node.equals(goal)) break;
      for (Edge e : net.edges.getOrDefault(node, List.of())) {
        if (bike && e.type.equals("alpine")) continue;
        double d = dist.get(node) + e.length;
        if (d < dist.getOrDefault(e.to, Double.MAX_VALUE)) {
          dist.put(e.to, d);
          via.put(e.to, e);
          queue.add(new Object[] {e.to, d});
        }
      }
    }
    if (!dist.containsKey(goal)) return null;
    List<Edge> path = new ArrayList<>();
    for (String n = goal; !n.equals(start); n = via.get(n).from) path.add(0, via.get(n));
    return path;
  }

  private String nearestNode(double[] p, boolean bike) {
    String best = null;
    double bestDistance = SNAP_METERS;
    for (Map.Entry<String, double[]> n : network().nodes.entrySet()) {
      boolean usable = network().edges.getOrDefault(n.getKey(), List.of()).stream().anyMatch(e -> !bike || !e.type.equals("alpine"));
      double d = distance(p[0], p[1], n.getValue()[0], n.getValue()[1]);
      if (usable && d <= bestDistance) {
        best = n.getKey();
        bestDistance = d;
      }
    }
    return best;
  }

  private static void add(List<double[]> line, List<String> types, double[] p, String type) {
    if (!line.isEmpty() && Arrays.equals(line.get(line.size() - 1), p)) return;
    if (!line.isEmpty()) types.add(type);
    line.add(p);
  }

  /** Points every 100 m at most, so the elevation profile follows the terrain. */
  private static List<double[]> densify(List<double[]> line, List<String> types) {
    List<double[]> out = new ArrayList<>(List.of(line.get(0)));
    List<String> outTypes = new ArrayList<>();
    for (int k = 0; k + 1 < line.size(); k++) {
      double[] a = line.get(k), b = line.get(k + 1);
      int n = (int) Math.ceil(distance(a[0], a[1], b[0], b[1]) / 100);
      for (int s = 1; s <= n; s++) {
        out.add(new double[] {a[0] + (b[0] - a[0]) * s / n, a[1] + (b[1] - a[1]) * s / n});
        outTypes.add(types.get(k));
      }
    }
    types.clear();
    types.addAll(outTypes);
    return out;
  }

  // JSON ----------------------------------------------------------------------------------------

  private static ObjectNode collection(List<ObjectNode> features) {
    ObjectNode c = StandInServer.JSON.createObjectNode().put("type", "FeatureCollection");
    c.putArray("features").addAll(features);
    return c;
  }

  /** A LineString feature, coordinates [lon, lat, elevation] (no elevation outside the grid). */
  private ObjectNode feature(List<double[]> points, ObjectNode properties) {
    ObjectNode f = StandInServer.JSON.createObjectNode().put("type", "Feature");
    ObjectNode geometry = f.putObject("geometry").put("type", "LineString");
    ArrayNode coordinates = geometry.putArray("coordinates");
    for (double[] p : points) {
      ArrayNode c = coordinates.addArray().add(round(p[1], 1e6)).add(round(p[0], 1e6));
      Double e = elevation(p[0], p[1]);
      if (e != null) c.add(round(e, 10));
    }
    f.set("properties", properties);
    return f;
  }

  // Geometry ------------------------------------------------------------------------------------

  static double distance(double lat1, double lon1, double lat2, double lon2) {
    double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
    double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
    double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
    return 2 * 6371008.8 * Math.asin(Math.sqrt(h));
  }

  private static double length(List<double[]> line) {
    double sum = 0;
    for (int k = 0; k + 1 < line.size(); k++) sum += distance(line.get(k)[0], line.get(k)[1], line.get(k + 1)[0], line.get(k + 1)[1]);
    return sum;
  }

  private static double round(double v, double scale) {
    return Math.round(v * scale) / scale;
  }

  private static double number(String value, String name) {
    try {
      return Double.parseDouble(value);
    } catch (NullPointerException | NumberFormatException e) {
      throw new StandInServer.HttpError(400, "bad " + name + ": " + value);
    }
  }

  private static double[] latLon(String value) {
    String[] parts = String.valueOf(value).split(",");
    if (parts.length != 2) throw new StandInServer.HttpError(400, "bad location: " + value);
    return new double[] {number(parts[0], "latitude"), number(parts[1], "longitude")};
  }
}
