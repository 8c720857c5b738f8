// Stand-in for the content API's content calls (objects by id, related content, owner content,
// search, suggestions, regions, categories, project data, weather, avalanche reports, platform data,
// share links, buddy beacon, purchases, GPX, images, documents) and the routing host's navigation, computed
// from the seed data in stubs/data (contents.json, project.json, places.json, paths.json).
package com.zendelix.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class ContentServices {

  /** Fields only the verbose form of an object carries. */
  static final Set<String> VERBOSE_ONLY = Set.of("texts", "images", "geoJson", "history", "report");
  /** Types a filter finds when it names none. */
  static final Set<String> SEARCHABLE = Set.of("tour", "poi", "hut", "lodging", "condition");
  static final Set<String> SUGGESTED = Set.of("tour", "poi", "hut", "lodging", "skiresort", "region");

  private final StandInServer server;

  ContentServices(StandInServer server) {
    this.server = server;
  }

  static void install(StandInServer server) {
    ContentServices c = new ContentServices(server);
    String p = "/api/v2/project/{project}/";
    server.route("GET", p + "contents/{ids}", c::contents);
    server.route("GET", p + "contents/{id}/related", c::related);
    server.route("GET", p + "contents/{id}/availability", c::availability);
    server.route("GET", p + "{owner}/{id}/content", c::ownerContent);
    server.route("GET", p + "category/tree", c::categoryTrees);
    server.route("GET", p + "category/tree/routing", c::routingTree);
    server.route("GET", p + "discover/page", ex -> ex.json(200, StandInServer.answer(c.absolute(c.project().get("discoverPage")))));
    server.route("GET", p + "contentTypes", ex -> ex.json(200, StandInServer.answer(array(c.data().get("contentTypes")))));
    server.route("GET", p + "lists/{selection}", c::lists);
    server.route("GET", p + "cms/settings", ex -> ex.json(200, single(c.project().get("cmsSettings"))));
    server.route("GET", p + "map/configuration", ex -> ex.json(200, single(c.absolute(c.project().get("mapConfiguration")))));
    server.route("GET", p + "avalanche/regions", ex -> ex.json(200, c.idList(ex, c.objects(o -> type(o).equals("avalancheReport")))));
    server.route("GET", p + "search/filter", c::filter);
    server.route("GET", p + "search/filter/settings", c::filterSettings);
    server.route("GET", p + "search/suggest", c::suggest);
    server.route("GET", p + "search/regions", c::regions);
    server.route("GET", p + "search/settings", ex -> ex.json(200, StandInServer.answer(array(c.project().get("searchSettings")))));
    server.route("GET", p + "weather/forecast/{id}", c::forecast);
    server.route("GET", p + "platformdata/{kind}", c::platformData);
    server.route("GET", p + "platformdata/signpost/{kind}", c::signpost);
    server.route("GET", p + "platformdata/icons/{name}", c::icon);
    server.route("POST", p + "share/{id}", c::share);
    server.route("GET", p + "community/incentives/banner", ex -> {
      c.userId(ex);
      ex.json(200, single(c.absolute(c.project().get("viewRangerBanner"))));
    });
    server.route("POST", p + "purchases/validate", c::validatePurchase);
    server.route("GET", p + "gpx/{id}", c::exportGpx);
    server.route("POST", p + "gpx/import", c::importGpx);
    server.route("GET", p + "img/{id}", c::image);
    server.route("GET", p + "staticmap/{id}", c::staticMap);
    server.route("GET", "/weather/icons/{name}", c::weatherIcon);
    server.route("GET", "/map/style/{name}", c::mapStyle);
    server.route("GET", "/documents/{id}", c::document);
    server.route("GET", "/navigation/{id}", c::navigation);
    server.route("POST", "/navigation", c::navigation);
    BuddyBeaconServices.install(server, c);
  }

  // Data ----------------------------------------------------------------------------------------

  JsonNode data() {
    return server.data("contents.json");
  }

  JsonNode project() {
    return server.data("project.json");
  }

  /** The objects by id, in seed order. */
  Map<String, ObjectNode> contents() {
    return server.state("contents.byId", () -> {
      Map<String, ObjectNode> byId = new LinkedHashMap<>();
      for (JsonNode o : data().get("contents")) byId.put(o.get("id").asText(), (ObjectNode) absolute(o));
      return byId;
    });
  }

  List<ObjectNode> objects(Predicate<ObjectNode> filter) {
    return contents().values().stream().filter(filter).toList();
  }

  static String type(JsonNode o) {
    return o.path("type").asText();
  }

  ObjectNode object(String id) {
    ObjectNode o = contents().get(id);
    if (o == null) throw new StandInServer.HttpError(404, "no object " + id);
    return o;
  }

  static ObjectNode snippet(ObjectNode o) {
    ObjectNode s = o.deepCopy();
    s.remove(VERBOSE_ONLY);
    return s;
  }

  /** The user id of the request's log-in token; 401 without one. */
  String userId(StandInServer.Exchange ex) {
    String user = CommunityServices.user(server, ex);
    if (user == null) throw new StandInServer.HttpError(401, "not logged in");
    return CommunityServices.users(server).get(user).get("userId").asText();
  }

  /** A copy in which every URL path ("/...") is a URL of this server. */
  JsonNode absolute(JsonNode node) {
    JsonNode copy = node.deepCopy();
    absolutize(copy);
    return copy;
  }

  private void absolutize(JsonNode node) {
    if (node instanceof ObjectNode o) {
      o.fields().forEachRemaining(e -> {
        if (e.getValue().isTextual() && e.getValue().asText().startsWith("/") && e.getKey().toLowerCase(Locale.ROOT).endsWith("url")) {
          o.put(e.getKey(), server.url(e.getValue().asText()));
        } else {
          absolutize(e.getValue());
        }
      });
    } else if (node instanceof ArrayNode a) {
      a.forEach(this::absolutize);
    }
  }

  static JsonNode[] array(JsonNode list) {
    List<JsonNode> items = new ArrayList<>();
    if (list != null) list.forEach(items::add);
    return items.toArray(new JsonNode[0]);
  }

  static ObjectNode single(JsonNode answer) {
    ObjectNode o = StandInServer.JSON.createObjectNode();
    o.set("answer", answer);
    return o;
  }

  /** The ids of a block ([startIndex, startIndex + count)) of the objects, and their total count. */
  ObjectNode idList(StandInServer.Exchange ex, List<? extends JsonNode> objects) {
    int start = ex.query("startIndex") == null ? 0 : Integer.parseInt(ex.query("startIndex"));
    int count = ex.query("count") == null ? -1 : Integer.parseInt(ex.query("count"));
    if (start < 0) throw new StandInServer.HttpError(400, "startIndex " + start);
    ObjectNode answer = StandInServer.JSON.createObjectNode();
    ArrayNode ids = answer.putArray("contents");
    for (int i = start; i < objects.size() && (count < 0 || i < start + count); i++) {
      ids.addObject().put("id", objects.get(i).get("id").asText());
    }
    answer.put("totalCount", objects.size());
    return single(answer);
  }

  static Set<String> values(String commaSeparated) {
    return commaSeparated == null || commaSeparated.isEmpty() ? Set.of() : new LinkedHashSet<>(Arrays.asList(commaSeparated.split(",")));
  }

  static double[] latLon(JsonNode point) {
    return new double[] {point.path("latitude").asDouble(), point.path("longitude").asDouble()};
  }

  // Contents ------------------------------------------------------------------------------------

  private void contents(StandInServer.Exchange ex) throws Exception {
    boolean verbose = "verbose".equals(ex.query("display"));
    String shareToken = ex.query("shareToken");
    List<JsonNode> found = new ArrayList<>();
    for (String id : ex.param("ids").split(",")) {
      ObjectNode o = contents().get(id);
      if (o == null) continue;
      if (shareToken != null && !shareToken.equals(shareToken(id))) throw new StandInServer.HttpError(403, "share token");
      found.add(verbose ? o : snippet(o));
    }
    ex.json(200, StandInServer.answer(found.toArray(new JsonNode[0])));
  }

  private void related(StandInServer.Exchange ex) throws Exception {
    object(ex.param("id"));
    JsonNode relations = data().path("related").path(ex.param("id"));
    Set<String> types = values(ex.query("type"));
    List<ObjectNode> related = new ArrayList<>();
    relations.fields().forEachRemaining(e -> {
      if (types.isEmpty() || types.contains(e.getKey())) e.getValue().forEach(id -> related.add(object(id.asText())));
    });
    // comments (reviews, questions, answers) and tasks made since name the object they are about
    for (ObjectNode o : contents().values()) {
      if (o.path("relatedOoiId").asText().equals(ex.param("id")) && !related.contains(o)
          && (types.isEmpty() ? relates(o, "comments") || relates(o, "tasks") : types.stream().anyMatch(t -> relates(o, t)))) related.add(o);
    }
    if ("createdAt".equals(ex.query("sortBy")) || "lastModifiedAt".equals(ex.query("sortBy"))) {
      String field = ex.query("sortBy");
      related.sort(Comparator.comparing((ObjectNode o) -> o.path("meta").path("timestamp").path(field).asText()).reversed());
    }
    ex.json(200, idList(ex, related));
  }

  /** Whether the object belongs to the relation ("reviews": comments labelled review, ...). */
  static boolean relates(JsonNode o, String relation) {
    return switch (relation) {
      case "comments" -> type(o).equals("comment");
      case "reviews", "questions" -> type(o).equals("comment") && has(o.path("labels"), relation.substring(0, relation.length() - 1));
      case "tasks" -> type(o).equals("task");
      default -> false;
    };
  }

  /** The next 14 days; a day is bookable in the months of the object's season (all months without one). */
  private void availability(StandInServer.Exchange ex) throws Exception {
    JsonNode season = object(ex.param("id")).path("season");
    List<JsonNode> days = new ArrayList<>();
    LocalDate today = LocalDate.now(ZoneOffset.UTC);
    for (int i = 0; i < 14; i++) {
      LocalDate day = today.plusDays(i);
      String month = day.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH).toLowerCase(Locale.ROOT);
      days.add(StandInServer.JSON.createObjectNode().put("date", day.toString())
          .put("available", season.isMissingNode() || season.path(month).asBoolean(false)));
    }
    ex.json(200, StandInServer.answer(days.toArray(new JsonNode[0])));
  }

  /** An organization's objects (its source id) or a user's (the author); "author": the organization's users. */
  private void ownerContent(StandInServer.Exchange ex) throws Exception {
    String owner = ex.param("owner"), id = ex.param("id"), type = ex.query("type");
    if (!owner.equals("organization") && !owner.equals("user")) throw new StandInServer.HttpError(404, "owner " + owner);
    List<ObjectNode> found;
    if ("author".equals(type)) {
      found = objects(o -> type(o).equals("user") && owner.equals("organization")
          && o.path("logonOrgs").findValuesAsText("id").contains(id));
    } else {
      String path = owner.equals("organization") ? "source" : "author";
      found = objects(o -> (type == null || type(o).equals(type)) && o.path("meta").path(path).path("id").asText().equals(id));
    }
    ex.json(200, idList(ex, found));
  }

  // Categories and project --------------------------------------------------------------------

  private void categoryTrees(StandInServer.Exchange ex) throws Exception {
    List<JsonNode> trees = new ArrayList<>();
    for (String type : values(ex.query("type"))) {
      for (JsonNode tree : data().get("categoryTrees")) if (tree.path("ooiType").asText().equals(type)) trees.add(tree);
    }
    ex.json(200, StandInServer.answer(trees.toArray(new JsonNode[0])));
  }

  /** The tour tree with the categories that can be routed (tracks are routed like tours). */
  private void routingTree(StandInServer.Exchange ex) throws Exception {
    String type = ex.query("type");
    if (!"tour".equals(type) && !"track".equals(type)) throw new StandInServer.HttpError(400, "type " + type);
    for (JsonNode tree : data().get("categoryTrees")) {
      if (!tree.path("ooiType").asText().equals("tour")) continue;
      ObjectNode routing = tree.deepCopy();
      ArrayNode categories = routing.putArray("categories");
      for (JsonNode c : tree.get("categories")) if (c.has("routing")) categories.add(c);
      ex.json(200, StandInServer.answer(routing));
      return;
    }
    ex.json(200, StandInServer.answer());
  }

  /** The ooi type of a category id anywhere in the trees, or null. */
  String categoryType(String id) {
    for (JsonNode tree : data().get("categoryTrees")) {
      if (tree.path("id").asText().equals(id) || tree.findValuesAsText("id").contains(id)) return tree.path("ooiType").asText();
    }
    return null;
  }

  /** Whether the category is the object's or one above it. */
  boolean inCategory(JsonNode o, String category) {
    String own = o.path("category").path("id").asText();
    if (own.equals(category)) return true;
    for (JsonNode tree : data().get("categoryTrees")) {
      for (JsonNode node : tree.findParents("id")) {
        if (node.path("id").asText().equals(category) && node.path("categories").findValuesAsText("id").contains(own)) return true;
      }
    }
    return false;
  }

  private void lists(StandInServer.Exchange ex) throws Exception {
    String selection = ex.param("selection");
    Predicate<ObjectNode> editorial = o -> type(o).equals("basket") && !o.path("meta").has("author");
    List<ObjectNode> baskets = switch (selection) {
      case "all" -> objects(editorial);
      case "recommended" -> objects(editorial.and(o -> has(o.path("labels"), "top")));
      default -> throw new StandInServer.HttpError(404, "selection " + selection);
    };
    ex.json(200, idList(ex, baskets));
  }

  static boolean has(JsonNode array, String value) {
    for (JsonNode v : array) if (v.asText().equals(value)) return true;
    return false;
  }

  /** A plain map style (one background layer) for each style the map configuration names. */
  private void mapStyle(StandInServer.Exchange ex) throws Exception {
    String name = ex.param("name").replaceFirst("\\.json$", "");
    if (!project().get("mapConfiguration").findValuesAsText("styleName").contains(name)) throw new StandInServer.HttpError(404, "style " + name);
    ObjectNode style = StandInServer.JSON.createObjectNode().put("version", 8).put("name", name);
    style.putObject("sources");
    style.putArray("layers").addObject().put("id", "background").put("type", "background")
        .putObject("paint").put("background-color", name.equals("winter") ? "#f4f6f8" : name.equals("satellite") ? "#4a5a3a" : "#e8e4d8");
    ex.json(200, style);
  }

  // Search --------------------------------------------------------------------------------------

  private void filter(StandInServer.Exchange ex) throws Exception {
    Set<String> types = values(ex.query("type"));
    String category = ex.query("category");
    String text = ex.query("q");
    Set<String> regions = values(ex.query("regions"));
    double[] area = area(ex.query("area"));
    List<ObjectNode> found = objects(o -> (types.isEmpty() ? SEARCHABLE.contains(type(o)) : types.contains(type(o)))
        && (category == null || inCategory(o, category))
        && (text == null || matches(o, text))
        && (regions.isEmpty() || regions.contains(o.path("primaryRegion").path("id").asText()))
        && (area == null || o.has("point") && inside(area, latLon(o.get("point")))));
    ex.json(200, idList(ex, found));
  }

  /** Every word of the text occurs in the title or teaser, ignoring case. */
  static boolean matches(JsonNode o, String text) {
    String haystack = (o.path("title").asText() + " " + o.path("teaserText").asText()).toLowerCase(Locale.ROOT);
    for (String word : text.toLowerCase(Locale.ROOT).trim().split("\\s+")) if (!haystack.contains(word)) return false;
    return true;
  }

  /** "south,west,north,east", or null when absent. */
  static double[] area(String value) {
    if (value == null) return null;
    String[] v = value.split(",");
    if (v.length != 4) throw new StandInServer.HttpError(400, "area " + value);
    return new double[] {Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]), Double.parseDouble(v[3])};
  }

  static boolean inside(double[] area, double[] p) {
    return p[0] >= area[0] && p[0] <= area[2] && p[1] >= area[1] && p[1] <= area[3];
  }

  /** The settings of the type; with a category of that type, those that fit it (not the category itself). */
  private void filterSettings(StandInServer.Exchange ex) throws Exception {
    String type = ex.query("type"), category = ex.query("category");
    List<JsonNode> settings = new ArrayList<>();
    if (category == null || type.equals(categoryType(category))) {
      for (JsonNode s : project().path("filterSettings").path(type)) {
        if (category == null || !s.path("name").asText().equals("category")) settings.add(s);
      }
    }
    ex.json(200, StandInServer.answer(settings.toArray(new JsonNode[0])));
  }

  /** Objects and places whose name has a word starting with the text, nearest first; the text itself; a coordinate. */
  private void suggest(StandInServer.Exchange ex) throws Exception {
    String text = ex.query("q");
    if (text == null || text.isBlank()) throw new StandInServer.HttpError(400, "no text");
    String prefix = text.trim().toLowerCase(Locale.ROOT);
    Set<String> types = values(ex.query("types"));
    Predicate<String> wanted = t -> types.isEmpty() || types.contains(t);
    double[] near = ex.query("location") == null ? null
        : Arrays.stream(ex.query("location").split(",")).mapToDouble(Double::parseDouble).toArray();
    double radius = ex.query("radius") == null ? Double.MAX_VALUE : Double.parseDouble(ex.query("radius"));
    int count = ex.query("count") == null ? 10 : Integer.parseInt(ex.query("count"));

    List<ObjectNode> found = new ArrayList<>();
    for (ObjectNode o : contents().values()) {
      if (!SUGGESTED.contains(type(o)) || !wanted.test(type(o)) || !startsWord(o.path("title").asText(), prefix)) continue;
      ObjectNode s = StandInServer.JSON.createObjectNode().put("type", type(o)).put("id", o.get("id").asText())
          .put("title", o.path("title").asText());
      if (o.has("point")) s.set("point", o.get("point"));
      if (o.has("primaryRegion")) s.put("subtitle", o.path("primaryRegion").path("title").asText());
      if (o.has("bbox")) s.set("bbox", o.get("bbox"));
      found.add(s);
    }
    if (wanted.test("location")) {
      for (JsonNode place : server.data("places.json").get("places")) {
        if (!startsWord(place.get("name").asText(), prefix)) continue;
        ObjectNode s = StandInServer.JSON.createObjectNode().put("type", "location").put("title", place.get("name").asText());
        s.putObject("point").put("latitude", place.get("lat").asDouble()).put("longitude", place.get("lon").asDouble());
        found.add(s);
      }
    }
    if (near != null) {
      found.removeIf(s -> s.has("point") && distance(near, latLon(s.get("point"))) > radius);
      found.sort(Comparator.comparingDouble(s -> s.has("point") ? distance(near, latLon(s.get("point"))) : Double.MAX_VALUE));
    }
    Matcher coordinate = Pattern.compile("\\s*(-?\\d+(?:\\.\\d+)?)\\s*[,; ]\\s*(-?\\d+(?:\\.\\d+)?)\\s*").matcher(text);
    if (wanted.test("coordinate") && coordinate.matches()) {
      ObjectNode s = StandInServer.JSON.createObjectNode().put("type", "coordinate").put("title", text.trim());
      s.putObject("point").put("latitude", Double.parseDouble(coordinate.group(1))).put("longitude", Double.parseDouble(coordinate.group(2)));
      found.add(0, s);
    }
    if (wanted.test("search")) found.add(0, StandInServer.JSON.createObjectNode().put("type", "search").put("title", text.trim()));
    ex.json(200, StandInServer.answer(found.stream().limit(count).toArray(JsonNode[]::new)));
  }

  static boolean startsWord(String name, String prefix) {
    for (String word : name.toLowerCase(Locale.ROOT).split("[\\s\\-/]+")) if (word.startsWith(prefix)) return true;
    return name.toLowerCase(Locale.ROOT).startsWith(prefix);
  }

  static double distance(double[] a, double[] b) {
    return GeoServices.distance(a[0], a[1], b[0], b[1]);
  }

  private void regions(StandInServer.Exchange ex) throws Exception {
    double[] area = area(ex.query("area"));
    if (area == null) throw new StandInServer.HttpError(400, "no area");
    List<JsonNode> regions = new ArrayList<>();
    for (ObjectNode o : objects(o -> type(o).equals("region"))) {
      double[] sw = latLon(o.path("bbox").path("southWest")), ne = latLon(o.path("bbox").path("northEast"));
      if (sw[0] <= area[2] && ne[0] >= area[0] && sw[1] <= area[3] && ne[1] >= area[1]) {
        ObjectNode r = StandInServer.JSON.createObjectNode().put("id", o.get("id").asText()).put("title", o.get("title").asText());
        r.set("bbox", o.get("bbox"));
        regions.add(r);
      }
    }
    ex.json(200, StandInServer.answer(regions.toArray(new JsonNode[0])));
  }

  // Weather -------------------------------------------------------------------------------------

  /**
   * Ten days (as many as the forecast screens page through) at the object's place and height
   * (1000 m when it has none): the temperature falls 0.65 K per 100 m from a valley value that
   * follows the season; rain comes and goes with the day of the year and the place. Sunrise and
   * sunset are local date-times.
   */
  private void forecast(StandInServer.Exchange ex) throws Exception {
    ObjectNode o = object(ex.param("id"));
    if (!o.has("point")) throw new StandInServer.HttpError(404, "no place");
    double[] p = latLon(o.get("point"));
    double altitude = o.get("point").path("altitude").asDouble(1000);
    LocalDate today = LocalDate.now(ZoneOffset.UTC);
    ObjectNode forecast = StandInServer.JSON.createObjectNode();
    forecast.set("point", o.get("point"));
    forecast.put("iconBaseUrl", server.url("/weather/icons/"));
    ArrayNode days = forecast.putArray("days");
    for (int i = 0; i < 10; i++) {
      LocalDate day = today.plusDays(i);
      ObjectNode d = days.addObject().put("date", day.toString())
          .put("title", i == 0 ? "Today" : i == 1 ? "Tomorrow" : day.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH))
          .put("weekday", day.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH))
          .put("isWeekend", day.getDayOfWeek().getValue() >= 6);
      ObjectNode whole = dayForecast(day, p, altitude);
      d.set("forecast", whole);
      d.set("periods", periods(day, whole));
      if (i == 0) forecast.set("current", whole);
    }
    ex.json(200, single(forecast));
  }

  static ObjectNode dayForecast(LocalDate day, double[] p, double altitude) {
    double valley = 9 + 11 * Math.sin(2 * Math.PI * (day.getDayOfYear() - 110) / 365.0);
    double mean = valley - 0.0065 * (altitude - 500);
    int probability = (int) Math.floorMod(Math.round(day.getDayOfYear() * 37 + p[0] * 100 + p[1] * 10), 100);
    double rain = probability > 60 ? (probability - 60) / 4.0 : 0;
    ObjectNode f = StandInServer.JSON.createObjectNode();
    f.putObject("main").put("hoursOfSun", Math.round((100 - probability) * 0.12 * 10) / 10.0)
        .put("probabilityOfThunderstorm", probability > 85 ? "high" : probability > 60 ? "medium" : "low");
    f.putObject("icon").put("code", probability > 60 ? 3 : probability > 30 ? 2 : 1);
    f.putObject("temperature").put("high", Math.round(mean + 4)).put("low", Math.round(mean - 4));
    f.putObject("precipitation").put("rain", mean > 1 ? rain : 0).put("snow", mean <= 1 ? rain : 0)
        .put("snowLine", Math.round((500 + (valley / 0.0065)) / 100) * 100).put("probability", probability);
    f.putObject("wind").put("speed", 5 + probability / 10).put("direction", "W").put("strength", probability > 70 ? "medium" : "low");
    f.putObject("astronomy").put("sunrise", day + "T06:" + String.format("%02d", 30 - day.getDayOfYear() % 30) + ":00").put("sunset", day + "T19:30:00");
    return f;
  }

  /**
   * Eight periods of three hours (local date-times) with the day's weather, its rain and snow
   * shared among them; the temperature is lowest before dawn and highest in the afternoon, the sun
   * shines in the daytime ones; the morning, afternoon and evening are titled.
   */
  static ArrayNode periods(LocalDate day, ObjectNode whole) {
    double high = whole.path("temperature").path("high").asDouble(), low = whole.path("temperature").path("low").asDouble();
    ArrayNode periods = StandInServer.JSON.createArrayNode();
    for (int h = 0; h < 24; h += 3) {
      ObjectNode f = whole.deepCopy();
      f.remove("astronomy");
      long t = Math.round((high + low) / 2 - (high - low) / 2 * Math.cos(2 * Math.PI * (h - 3) / 24));
      f.putObject("temperature").put("high", t).put("low", t);
      ObjectNode precipitation = (ObjectNode) f.get("precipitation");
      for (String kind : new String[] {"rain", "snow"}) precipitation.put(kind, Math.round(precipitation.path(kind).asDouble() / 8 * 10) / 10.0);
      ((ObjectNode) f.get("main")).put("hoursOfSun", h >= 6 && h < 21 ? Math.round(whole.path("main").path("hoursOfSun").asDouble() / 5 * 10) / 10.0 : 0);
      String title = h == 6 ? "Morning" : h == 12 ? "Afternoon" : h == 18 ? "Evening" : null;
      periods.addObject().put("title", title).put("begin", day + String.format("T%02d:00:00", h))
          .put("end", (h == 21 ? day.plusDays(1) + "T00" : day + String.format("T%02d", h + 3)) + ":00:00").set("forecast", f);
    }
    return periods;
  }

  // Platform data -------------------------------------------------------------------------------

  private void platformData(StandInServer.Exchange ex) throws Exception {
    String category = ex.query("category");
    switch (ex.param("kind")) {
      case "tags" -> ex.json(200, StandInServer.answer(array(project().path("tags").path(String.valueOf(categoryType(category))))));
      case "views" -> {
        JsonNode views = project().path("resolvableViews");
        ex.json(200, StandInServer.answer(array(views.has(category) ? views.get(category) : views.path(String.valueOf(categoryType(category))))));
      }
      case "waypointicons" -> ex.json(200, StandInServer.answer(array(absolute(project().get("waypointIcons")))));
      case "favoredsports" -> {
        Set<String> ids = new HashSet<>();
        project().get("favoredSports").forEach(id -> ids.add(id.asText()));
        List<JsonNode> sports = new ArrayList<>();
        for (JsonNode tree : data().get("categoryTrees")) {
          // each once: a tour category is among the tracks' too
          for (JsonNode node : tree.findParents("id")) if (ids.remove(node.path("id").asText())) sports.add(node);
        }
        ex.json(200, StandInServer.answer(sports.toArray(new JsonNode[0])));
      }
      case "knowledgepage" -> ex.json(200, StandInServer.answer(objects(o -> type(o).equals("knowledgePage")
          && o.path("name").asText().equals(ex.query("name"))).stream().map(ContentServices::snippet).toArray(JsonNode[]::new)));
      case "coordinates" -> {
        double[] p = Arrays.stream(String.valueOf(ex.query("point")).split(",")).mapToDouble(Double::parseDouble).toArray();
        ex.json(200, StandInServer.answer(StandInServer.JSON.createObjectNode().put("type", "w3w").put("title", "what3words")
            .put("value", threeWords(p[0], p[1]))));
      }
      default -> throw new StandInServer.HttpError(404, "platform data " + ex.param("kind"));
    }
  }

  static final String[] WORDS = ("alm bach berg dach eis fels grat hang joch kar kamm lawine moos nebel ort pass quelle rinne "
      + "sattel tal ufer wald weide zirbe brunnen fichte gams hirsch kuh lerche murmel schnee").split(" ");

  /** Three words naming the 3 m square of the point (one word for each of three digit groups). */
  static String threeWords(double lat, double lon) {
    long cell = Math.round((lat + 90) / 0.00003) * 7_000_000L + Math.round((lon + 180) / 0.00003);
    int n = WORDS.length;
    return "///" + WORDS[(int) (cell % n)] + "." + WORDS[(int) (cell / n % n)] + "." + WORDS[(int) (cell / n / n % n)];
  }

  private void signpost(StandInServer.Exchange ex) throws Exception {
    JsonNode parts = project().path("signpost").path(ex.param("kind"));
    if (parts.isMissingNode()) throw new StandInServer.HttpError(404, "signpost " + ex.param("kind"));
    ex.json(200, StandInServer.answer(array(parts)));
  }

  /** A square of the colour asked for (ARGB hex), its size by the screen density. */
  private void icon(StandInServer.Exchange ex) throws Exception {
    if (!ex.param("name").endsWith(".png")) throw new StandInServer.HttpError(404, "icon " + ex.param("name"));
    int size = switch (String.valueOf(ex.query("density"))) {
      case "hdpi" -> 36;
      case "xhdpi" -> 48;
      case "xxhdpi", "xxxhdpi" -> 72;
      default -> 24;
    };
    int color = ex.query("color") == null ? 0xff1e64c8 : (int) Long.parseLong(ex.query("color"), 16);
    ex.send(200, "image/png", png(size, size, new Color(color, true), null));
  }

  // Images --------------------------------------------------------------------------------------

  /** An image object as a plain PNG in a colour of its own; width as asked, 3:2. */
  private void image(StandInServer.Exchange ex) throws Exception {
    ObjectNode o = object(ex.param("id"));
    if (!type(o).equals("image")) throw new StandInServer.HttpError(404, "no image " + ex.param("id"));
    int width = ex.query("width") == null ? 300 : Math.min(2000, Integer.parseInt(ex.query("width")));
    int hash = o.get("id").asText().hashCode();
    ex.send(200, "image/png", png(width, width * 2 / 3, new Color(0x40 + (hash & 0x7f), 0x80 + (hash >> 8 & 0x3f), 0x60 + (hash >> 16 & 0x5f)), null));
  }

  /** A weather icon ("{code}_{normal|large|pattern}_{density}.png"): a plain square in a colour of its code, the pattern pale. */
  private void weatherIcon(StandInServer.Exchange ex) throws Exception {
    String[] parts = ex.param("name").replaceFirst("\\.png$", "").split("_");
    if (parts.length != 3 || !parts[0].matches("\\d+")) throw new StandInServer.HttpError(404, "icon " + ex.param("name"));
    int size = parts[1].equals("large") ? 96 : 48;
    float saturation = parts[1].equals("pattern") ? 0.15f : 0.6f;
    ex.send(200, "image/png", png(size, size, new Color(Color.HSBtoRGB(Integer.parseInt(parts[0]) / 7f, saturation, 0.9f)), null));
  }

  /** The object's line (or point) drawn on a plain background. */
  private void staticMap(StandInServer.Exchange ex) throws Exception {
    ObjectNode o = object(ex.param("id").replaceFirst("\\.png$", ""));
    List<double[]> line = new ArrayList<>();
    o.path("geoJson").path("coordinates").forEach(c -> line.add(new double[] {c.get(1).asDouble(), c.get(0).asDouble()}));
    if (line.isEmpty() && o.has("point")) line.add(latLon(o.get("point")));
    if (line.isEmpty()) throw new StandInServer.HttpError(404, "no geometry");
    ex.send(200, "image/png", png(640, 320, new Color(0xe8, 0xe4, 0xd8), line));
  }

  static byte[] png(int width, int height, Color background, List<double[]> line) throws Exception {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    g.setColor(background);
    g.fillRect(0, 0, width, height);
    if (line != null) {
      double s = line.stream().mapToDouble(p -> p[0]).min().orElse(0), n = line.stream().mapToDouble(p -> p[0]).max().orElse(0);
      double w = line.stream().mapToDouble(p -> p[1]).min().orElse(0), e = line.stream().mapToDouble(p -> p[1]).max().orElse(0);
      double span = Math.max(Math.max(n - s, e - w), 0.001);
      g.setColor(new Color(0xc8, 0x28, 0x28));
      g.setStroke(new BasicStroke(3));
      int[] xs = new int[line.size()], ys = new int[line.size()];
      for (int i = 0; i < line.size(); i++) {
        xs[i] = (int) (width / 2 + (line.get(i)[1] - (w + e) / 2) / span * (height - 20));
        ys[i] = (int) (height / 2 - (line.get(i)[0] - (s + n) / 2) / span * (height - 20));
      }
      if (line.size() == 1) g.fillOval(xs[0] - 5, ys[0] - 5, 10, 10);
      else g.drawPolyline(xs, ys, line.size());
    }
    g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  /** A document of an object as a one-page PDF that shows the document's title. */
  private void document(StandInServer.Exchange ex) throws Exception {
    for (ObjectNode o : contents().values()) {
      for (JsonNode d : o.path("documents")) {
        if (d.path("id").asText().equals(ex.param("id"))) {
          ex.send(200, "application/pdf", pdf(d.path("title").asText()));
          return;
        }
      }
    }
    throw new StandInServer.HttpError(404, "no document " + ex.param("id"));
  }

  static byte[] pdf(String text) {
    String page = "BT /F1 18 Tf 72 760 Td (" + text.replaceAll("[()\\\\]", "\\\\$0") + ") Tj ET";
    String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
        "<< /Length " + page.length() + " >>\nstream\n" + page + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
    StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
    StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
    for (int i = 0; i < objects.length; i++) {
      xref.append(String.format("%010d 00000 n \n", pdf.length()));
      pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
    }
    String trailer = "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + pdf.length() + "\n%%EOF\n";
    return (pdf.toString() + xref + trailer).getBytes(StandardCharsets.ISO_8859_1);
  }

  // Share, purchases ----------------------------------------------------------------------------

  static String shareToken(String id) throws Exception {
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(("share:" + id).getBytes(StandardCharsets.UTF_8));
    StringBuilder hex = new StringBuilder();
    for (int i = 0; i < 8; i++) hex.append(String.format("%02x", digest[i]));
    return hex.toString();
  }

  private void share(StandInServer.Exchange ex) throws Exception {
    userId(ex);
    String id = object(ex.param("id")).get("id").asText();
    ex.json(200, single(StandInServer.JSON.createObjectNode().put("id", id)
        .put("url", server.url("/share/" + id + "?shareToken=" + shareToken(id)))));
  }

  /** The purchase tokens the store has confirmed (none unless a test's own call adds one). */
  public static Set<String> confirmedPurchases(StandInServer server) {
    return server.state("purchases.confirmed", HashSet::new);
  }

  private void validatePurchase(StandInServer.Exchange ex) throws Exception {
    userId(ex);
    JsonNode body = ex.bodyJson();
    String token = body.path("purchaseToken").asText(null);
    if (token == null) throw new StandInServer.HttpError(400, "no purchase token");
    boolean valid = confirmedPurchases(server).contains(token);
    if (valid && body.path("subscription").asBoolean()) {
      SyncServices.grantMembership(server, CommunityServices.user(server, ex), body.path("identifier").asText());
    }
    ex.json(200, single(StandInServer.JSON.createObjectNode().put("valid", valid)));
  }

  // GPX -----------------------------------------------------------------------------------------

  private void exportGpx(StandInServer.Exchange ex) throws Exception {
    ObjectNode o = object(ex.param("id"));
    JsonNode coordinates = o.path("geoJson").path("coordinates");
    if (!coordinates.isArray() || coordinates.isEmpty()) throw new StandInServer.HttpError(404, "no line");
    StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"standin\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n<trk><name>")
        .append(o.path("title").asText().replace("&", "&amp;").replace("<", "&lt;")).append("</name><trkseg>\n");
    for (JsonNode c : coordinates) {
      gpx.append("<trkpt lat=\"").append(c.get(1).asDouble()).append("\" lon=\"").append(c.get(0).asDouble()).append("\">");
      if (c.size() > 2) gpx.append("<ele>").append(c.get(2).asDouble()).append("</ele>");
      gpx.append("</trkpt>\n");
    }
    ex.send(200, "application/gpx+xml", gpx.append("</trkseg></trk>\n</gpx>\n").toString().getBytes(StandardCharsets.UTF_8));
  }

  /** A GPX file's track (or route) points as a track with its length and heights. */
  private void importGpx(StandInServer.Exchange ex) throws Exception {
    String gpx = ex.bodyText();
    Matcher m = Pattern.compile("<(?:trkpt|rtept)\\s+([^>]*?)/?>(?:(.*?)</(?:trkpt|rtept)>)?", Pattern.DOTALL).matcher(gpx);
    Pattern lat = Pattern.compile("lat=\"(-?[\\d.]+)\""), lon = Pattern.compile("lon=\"(-?[\\d.]+)\""), ele = Pattern.compile("<ele>(-?[\\d.]+)</ele>");
    ObjectNode track = StandInServer.JSON.createObjectNode().put("type", "track").put("id", "gpx-" + UUID.randomUUID());
    Matcher name = Pattern.compile("<name>([^<]*)</name>").matcher(gpx);
    track.put("title", name.find() ? name.group(1) : "GPX track");
    // every object of the API has a category: an imported track gets the project's first tour one
    track.putObject("category").put("id", "cat-hiking").put("title", "Hiking").put("ooiType", "tour");
    // its editable path tells that the geometry came from a GPX file (editors keep such geometry as it is)
    track.putObject("path").putObject("meta").put("inputType", "gpx");
    ObjectNode geometry = track.putObject("geoJson").put("type", "LineString");
    ArrayNode coordinates = geometry.putArray("coordinates");
    double length = 0, up = 0, down = 0;
    double[] last = null;
    while (m.find()) {
      Matcher a = lat.matcher(m.group(1)), b = lon.matcher(m.group(1));
      if (!a.find() || !b.find()) continue;
      double[] p = {Double.parseDouble(a.group(1)), Double.parseDouble(b.group(1)), Double.NaN};
      ArrayNode c = coordinates.addArray().add(p[1]).add(p[0]);
      Matcher e = m.group(2) == null ? null : ele.matcher(m.group(2));
      if (e != null && e.find()) c.add(p[2] = Double.parseDouble(e.group(1)));
      if (last != null) {
        length += distance(last, p);
        if (!Double.isNaN(p[2]) && !Double.isNaN(last[2])) {
          up += Math.max(0, p[2] - last[2]);
          down += Math.max(0, last[2] - p[2]);
        }
      }
      last = p;
    }
    if (coordinates.size() < 2) throw new StandInServer.HttpError(400, "no track in the GPX file");
    track.putObject("metrics").put("length", Math.round(length)).putObject("elevation").put("ascent", Math.round(up)).put("descent", Math.round(down));
    ex.json(200, StandInServer.answer(track));
  }

  // Navigation ----------------------------------------------------------------------------------

  /**
   * The route of an object (GET) or of a posted line (POST) with a crossing at each junction of
   * the path network it passes: start, left / right / straight by the change of direction, finish.
   */
  private void navigation(StandInServer.Exchange ex) throws Exception {
    StandInServer.requireKey(ex, null);
    JsonNode line = ex.method().equals("POST") ? lineOf(ex.bodyJson()) : object(ex.param("id")).path("geoJson");
    if (line == null || !line.path("coordinates").isArray() || line.path("coordinates").size() < 2) {
      throw new StandInServer.HttpError(400, "no line to navigate");
    }
    List<double[]> points = new ArrayList<>();
    line.get("coordinates").forEach(c -> points.add(new double[] {c.get(1).asDouble(), c.get(0).asDouble()}));
    double speed = ex.query("speed") == null ? 4 : Double.parseDouble(ex.query("speed"));
    ObjectNode collection = StandInServer.JSON.createObjectNode().put("type", "FeatureCollection");
    ArrayNode features = collection.putArray("features");
    features.add(crossing(points.get(0), "start", "Start"));
    JsonNode nodes = server.data("paths.json").get("nodes");
    List<Object[]> passed = new ArrayList<>();
    nodes.fields().forEachRemaining(n -> {
      double[] node = {n.getValue().get(0).asDouble(), n.getValue().get(1).asDouble()};
      int best = -1;
      for (int i = 1; i < points.size() - 1; i++) {
        if (distance(node, points.get(i)) < 40 && (best < 0 || distance(node, points.get(i)) < distance(node, points.get(best)))) best = i;
      }
      if (best > 0) passed.add(new Object[] {best, n.getKey()});
    });
    passed.sort(Comparator.comparingInt(a -> (int) a[0]));
    // in route order: the line up to each crossing, then the crossing
    int from = 0;
    for (Object[] at : passed) {
      int i = (int) at[0];
      double turn = bearing(points.get(i), points.get(i + 1)) - bearing(points.get(i - 1), points.get(i));
      turn = (turn + 540) % 360 - 180;
      String code = Math.abs(turn) < 30 ? "straight" : turn > 0 ? "right" : "left";
      features.add(routePiece(points.subList(from, i + 1)));
      features.add(crossing(points.get(i), code, (code.equals("straight") ? "Straight on" : "Turn " + code) + " at " + at[1]));
      from = i;
    }
    features.add(routePiece(points.subList(from, points.size())));
    features.add(crossing(points.get(points.size() - 1), "finish", "Destination reached"));
    double length = 0;
    for (int i = 1; i < points.size(); i++) length += distance(points.get(i - 1), points.get(i));
    collection.putObject("meta").put("length", Math.round(length)).put("duration", Math.round(length / 1000 / speed * 60));
    ex.json(200, StandInServer.answer(collection));
  }

  static JsonNode lineOf(JsonNode geoJson) {
    if ("LineString".equals(geoJson.path("type").asText())) return geoJson;
    if ("Feature".equals(geoJson.path("type").asText())) return lineOf(geoJson.path("geometry"));
    for (JsonNode f : geoJson.path("features")) {
      JsonNode line = lineOf(f);
      if (line != null) return line;
    }
    return null;
  }

  static ObjectNode routePiece(List<double[]> points) {
    ObjectNode f = StandInServer.JSON.createObjectNode().put("type", "Feature");
    ArrayNode coordinates = f.putObject("geometry").put("type", "LineString").putArray("coordinates");
    points.forEach(p -> coordinates.addArray().add(p[1]).add(p[0]));
    f.putObject("properties").put("type", "route");
    return f;
  }

  static ObjectNode crossing(double[] p, String code, String text) {
    ObjectNode f = StandInServer.JSON.createObjectNode().put("type", "Feature");
    f.putObject("geometry").put("type", "Point").putArray("coordinates").add(p[1]).add(p[0]);
    ObjectNode announcement = f.putObject("properties").putObject("announcement");
    announcement.putObject("point").put("latitude", p[0]).put("longitude", p[1]);
    announcement.putObject("sign").put("code", code).put("text", text);
    announcement.putObject("speech").put("atCrossing", text);
    announcement.putArray("outputChannels").add("ui").add("speech");
    return f;
  }

  static double bearing(double[] a, double[] b) {
    double y = Math.sin(Math.toRadians(b[1] - a[1])) * Math.cos(Math.toRadians(b[0]));
    double x = Math.cos(Math.toRadians(a[0])) * Math.sin(Math.toRadians(b[0]))
        - Math.sin(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.cos(Math.toRadians(b[1] - a[1]));
    return Math.toDegrees(Math.atan2(y, x));
  }
}
