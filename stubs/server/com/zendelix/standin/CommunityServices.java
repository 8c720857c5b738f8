// Stand-in for the content API's community log-in (log-in, single sign-on, token validation,
// log-out, activation e-mail, their CMS forms) and the portal pages the SDK links to, computed from
// the users in stubs/data/users.json and the ones registered since the last reset.
package com.zendelix.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public final class CommunityServices {

  /** How long a log-in token is valid. */
  static final long TOKEN_MILLIS = 30L * 24 * 3600 * 1000;

  /** A token handed out at log-in: its user and expiry. */
  public record Token(String username, long expiresAt) {
  }

  /** An e-mail the server sent: to whom, why ("activation", "password"), and its link token. */
  public record Mail(String username, String kind, String token) {
  }

  private final StandInServer server;
  private final SecureRandom random = new SecureRandom();

  private CommunityServices(StandInServer server) {
    this.server = server;
  }

  static void install(StandInServer server) {
    CommunityServices c = new CommunityServices(server);
    for (String prefix : new String[] {"/api/v2/project/{project}/community", "/api/v2/cms/{project}"}) {
      server.route("POST", prefix + "/login", c::login);
      server.route("POST", prefix + "/logout", c::logout);
    }
    server.route("POST", "/api/v2/project/{project}/community/{provider}/login", c::singleSignOn);
    server.route("POST", "/api/v2/project/{project}/community/resendactivationemail", c::resendActivation);
    server.route("GET", "/api/v2/token/validation", c::validate);
    String portal = "/alpportal/{lang}";
    server.route("GET", portal + "/community/register.html", c::registerPage);
    server.route("POST", portal + "/community/register.html", c::register);
    server.route("GET", portal + "/community/activate.html", c::activate);
    server.route("GET", portal + "/community/lostpassword.html", c::lostPasswordPage);
    server.route("POST", portal + "/community/lostpassword.html", c::lostPassword);
    server.route("GET", portal + "/community.forgottenPasswordAction.ctrl", c::resetPasswordPage);
    server.route("POST", portal + "/community.forgottenPasswordAction.ctrl", c::resetPassword);
    server.route("GET", portal + "/community.sso.tokenLogin.ctrl", c::tokenLoginPage);
    server.route("GET", portal + "/mypage/onboarding.html", c::onboardingPage);
    server.route("GET", portal + "/app-viewranger.html", c::mergePage);
  }

  // State ----------------------------------------------------------------------------------------

  /** The users by name (seed users first). */
  public static Map<String, ObjectNode> users(StandInServer server) {
    return server.state("community.users", () -> {
      Map<String, ObjectNode> users = new LinkedHashMap<>();
      for (JsonNode u : server.data("users.json").get("users")) users.put(u.get("username").asText(), (ObjectNode) u.deepCopy());
      return users;
    });
  }

  public static Map<String, Token> tokens(StandInServer server) {
    return server.state("community.tokens", LinkedHashMap::new);
  }

  /** The e-mails sent since the last reset, oldest first. */
  public static List<Mail> mails(StandInServer server) {
    return server.state("community.mails", ArrayList::new);
  }

  /** The user whose valid token the request's Authorization header carries ("Bearer <token>"), or null. */
  public static String user(StandInServer server, StandInServer.Exchange ex) {
    String bearer = bearer(ex);
    Token token;
    synchronized (server) {
      token = bearer != null ? tokens(server).get(bearer) : null;
    }
    return token != null && token.expiresAt() > System.currentTimeMillis() ? token.username() : null;
  }

  /** The token of the Authorization header's "Bearer" part (other credentials may come before it). */
  static String bearer(StandInServer.Exchange ex) {
    String header = ex.header("Authorization");
    if (header != null) {
      for (String part : header.split(",")) {
        if (part.trim().startsWith("Bearer ")) return part.trim().substring(7).trim();
      }
    }
    return null;
  }

  // API ------------------------------------------------------------------------------------------

  private void login(StandInServer.Exchange ex) throws Exception {
    if (ex.path().startsWith("/api/v2/cms/")) StandInServer.requireKey(ex, ex.param("project"));
    JsonNode body = ex.bodyJson();
    String username = body.path("username").asText(null);
    String password = body.path("password").asText(null);
    synchronized (server) {
      ObjectNode user = findUser(username);
      if (user == null) {
        answer(ex, "wrongUsername", null);
      } else if (!user.get("password").asText().equals(password)) {
        answer(ex, "wrongPassword", null);
      } else if (!user.get("activated").asBoolean()) {
        answer(ex, "notActivated", null);
      } else if (ex.query("orgId") != null && !ex.query("orgId").equals(user.get("logonOrgId").asText())) {
        answer(ex, "failed", null);
      } else {
        answer(ex, "ok", session(user, newToken(user)));
      }
    }
  }

  private void logout(StandInServer.Exchange ex) throws Exception {
    if (ex.path().startsWith("/api/v2/cms/")) StandInServer.requireKey(ex, ex.param("project"));
    String token = ex.bodyJson().path("token").asText("");
    synchronized (server) {
      answer(ex, tokens(server).remove(token) != null ? "ok" : "invalidToken", null);
    }
  }

  /**
   * The provider's token is a JWT whose payload names the user's e-mail (its signature is not
   * checked here); an unknown e-mail makes a new, activated account if autoCreateAccount is true.
   */
  private void singleSignOn(StandInServer.Exchange ex) throws Exception {
    String provider = ex.param("provider");
    if (!List.of("google", "facebook", "apple").contains(provider)) throw new StandInServer.HttpError(404, "unknown provider " + provider);
    JsonNode body = ex.bodyJson();
    String email = email(body.path(provider.equals("facebook") ? "accessToken" : "idToken").asText(""));
    synchronized (server) {
      if (email == null) {
        answer(ex, "invalidToken", null);
        return;
      }
      ObjectNode user = findUser(email);
      if (user == null && "true".equals(ex.query("autoCreateAccount"))) {
        user = newUser(email.substring(0, email.indexOf('@')), null, email, true);
      }
      if (user == null) answer(ex, "wrongUsername", null);
      else answer(ex, "ok", session(user, newToken(user)));
    }
  }

  private void resendActivation(StandInServer.Exchange ex) throws Exception {
    String username = ex.bodyJson().path("username").asText(null);
    synchronized (server) {
      ObjectNode user = findUser(username);
      if (user == null) answer(ex, "wrongUsername", null);
      else if (user.get("activated").asBoolean()) answer(ex, "alreadyActivated", null);
      else {
        sendMail(user, "activation");
        answer(ex, "ok", null);
      }
    }
  }

  private void validate(StandInServer.Exchange ex) throws Exception {
    StandInServer.requireKey(ex, null);
    synchronized (server) {
      String username = user(server, ex);
      if (username == null) answer(ex, "invalidToken", null);
      else answer(ex, "ok", session(users(server).get(username), bearer(ex)));
    }
  }

  private void answer(StandInServer.Exchange ex, String status, ObjectNode data) throws Exception {
    ObjectNode answer = StandInServer.JSON.createObjectNode();
    answer.putObject("answer").put("status", status).set("data", data);
    ex.json(200, answer);
  }

  private ObjectNode session(ObjectNode user, String token) {
    ObjectNode data = StandInServer.JSON.createObjectNode();
    for (String field : new String[] {"userId", "accountId", "logonOrgId", "lastLogin"}) data.set(field, user.get(field));
    data.put("user", user.get("username").asText()).put("token", token)
        .put("tokenExpiresAt", iso(tokens(server).get(token).expiresAt()));
    return data;
  }

  private String newToken(ObjectNode user) {
    String token = randomToken();
    tokens(server).put(token, new Token(user.get("username").asText(), System.currentTimeMillis() + TOKEN_MILLIS));
    user.put("lastLogin", iso(System.currentTimeMillis()));
    return token;
  }

  // Portal ---------------------------------------------------------------------------------------

  private void registerPage(StandInServer.Exchange ex) throws Exception {
    StringBuilder html = new StringBuilder("<h1>Register</h1>").append(form("register.html", "username", "email", "password"));
    String submit = ex.query("signOnSubmit");
    if (submit != null) {
      html.append("<p id=\"sso-submit\">Continue with ").append(esc(submit)).append("</p>");
    } else if ("true".equals(ex.query("enableSso")) && ex.query("signOnNative") != null) {
      List<String> offered = List.of(ex.query("signOnNative").split(","));
      String sort = ex.query("signOnSort") != null ? ex.query("signOnSort") : ex.query("signOnNative");
      for (String provider : sort.split(",")) {
        if (offered.contains(provider)) html.append("<button id=\"sso-").append(esc(provider)).append("\">").append(esc(provider)).append("</button>");
      }
    }
    page(ex, 200, "Register", html.toString());
  }

  private void register(StandInServer.Exchange ex) throws Exception {
    Map<String, List<String>> form = ex.form();
    String username = first(form, "username"), email = first(form, "email"), password = first(form, "password");
    synchronized (server) {
      if (username == null || email == null || password == null || username.isEmpty() || !email.contains("@") || password.length() < 6) {
        page(ex, 400, "Register", "<p class=\"error\">Please give a user name, an e-mail address and a password of at least 6 characters.</p>");
      } else if (findUser(username) != null || findUser(email) != null) {
        page(ex, 409, "Register", "<p class=\"error\">" + esc(username) + " is already registered.</p>");
      } else {
        sendMail(newUser(username, password, email, false), "activation");
        page(ex, 200, "Register", "<p>We sent an activation link to " + esc(email) + ".</p>");
      }
    }
  }

  private void activate(StandInServer.Exchange ex) throws Exception {
    synchronized (server) {
      Mail mail = takeMail(ex.query("token"), "activation");
      if (mail == null) {
        page(ex, 404, "Activation", "<p class=\"error\">This activation link is not valid.</p>");
      } else {
        users(server).get(mail.username()).put("activated", true);
        page(ex, 200, "Activation", "<p>Your account " + esc(mail.username()) + " is active.</p>");
      }
    }
  }

  private void lostPasswordPage(StandInServer.Exchange ex) throws Exception {
    page(ex, 200, "Lost password", form("lostpassword.html", "username"));
  }

  private void lostPassword(StandInServer.Exchange ex) throws Exception {
    synchronized (server) {
      ObjectNode user = findUser(first(ex.form(), "username"));
      if (user != null) sendMail(user, "password");
      page(ex, 200, "Lost password", "<p>If the account exists, we sent it a link to set a new password.</p>");
    }
  }

  private void resetPasswordPage(StandInServer.Exchange ex) throws Exception {
    synchronized (server) {
      Mail mail = findMail(ex.query("token"), "password");
      if (mail == null) page(ex, 404, "New password", "<p class=\"error\">This link is not valid.</p>");
      else page(ex, 200, "New password", "<p>New password for " + esc(mail.username()) + "</p>"
          + form("../community.forgottenPasswordAction.ctrl?token=" + esc(mail.token()), "password"));
    }
  }

  private void resetPassword(StandInServer.Exchange ex) throws Exception {
    String password = first(ex.form(), "password");
    synchronized (server) {
      Mail mail = findMail(ex.query("token"), "password");
      if (mail == null || password == null || password.length() < 6) {
        page(ex, 400, "New password", "<p class=\"error\">The password was not changed.</p>");
      } else {
        mails(server).remove(mail);
        users(server).get(mail.username()).put("password", password);
        page(ex, 200, "New password", "<p>The password of " + esc(mail.username()) + " was changed.</p>");
      }
    }
  }

  private void tokenLoginPage(StandInServer.Exchange ex) throws Exception {
    synchronized (server) {
      String email = email(ex.query("idToken") != null ? ex.query("idToken") : "");
      ObjectNode user = email != null ? findUser(email) : null;
      if (user == null) page(ex, 401, "Sign in", "<p class=\"error\">This " + esc(ex.query("ssoProvider")) + " account is not known.</p>");
      else page(ex, 200, "Sign in", "<p id=\"user\">" + esc(user.get("username").asText()) + "</p><meta name=\"token\" content=\"" + newToken(user) + "\">");
    }
  }

  private void onboardingPage(StandInServer.Exchange ex) throws Exception {
    synchronized (server) {
      Token token = tokens(server).get(String.valueOf(ex.query("token")));
      if (token == null) page(ex, 401, "Welcome", "<p class=\"error\">Please log in.</p>");
      else page(ex, 200, "Welcome", "<p id=\"user\">Welcome, " + esc(token.username()) + "</p>");
    }
  }

  private void mergePage(StandInServer.Exchange ex) throws Exception {
    synchronized (server) {
      Token token = ex.query("token") != null ? tokens(server).get(ex.query("token")) : null;
      String account = token != null ? "<p id=\"user\">Link it to " + esc(token.username()) + "</p>" : form("../community/register.html", "username", "email", "password");
      page(ex, 200, "Your other account", "<p id=\"vr\">Account " + esc(String.valueOf(ex.query("vrToken"))) + "</p>" + account);
    }
  }

  private void page(StandInServer.Exchange ex, int status, String title, String body) throws Exception {
    String navigation = "true".equals(ex.query("navigation")) ? "<nav><a href=\"/\">Home</a></nav>" : "";
    String html = "<!DOCTYPE html><html lang=\"" + esc(ex.param("lang")) + "\"><head><title>" + esc(title) + "</title></head><body>"
        + navigation + body + "</body></html>";
    ex.send(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
  }

  // Helpers --------------------------------------------------------------------------------------

  /** A user by name or e-mail, ignoring case. */
  private ObjectNode findUser(String nameOrEmail) {
    if (nameOrEmail == null) return null;
    for (ObjectNode user : users(server).values()) {
      if (user.get("username").asText().equalsIgnoreCase(nameOrEmail) || user.get("email").asText().equalsIgnoreCase(nameOrEmail)) return user;
    }
    return null;
  }

  private ObjectNode newUser(String username, String password, String email, boolean activated) {
    int number = 1001 + users(server).size();
    ObjectNode user = StandInServer.JSON.createObjectNode().put("username", username).put("password", password == null ? randomToken() : password)
        .put("email", email).put("userId", String.valueOf(number)).put("accountId", "A-" + number).put("logonOrgId", "501").put("activated", activated);
    users(server).put(username, user);
    return user;
  }

  private void sendMail(ObjectNode user, String kind) {
    mails(server).add(new Mail(user.get("username").asText(), kind, randomToken()));
  }

  private Mail findMail(String token, String kind) {
    for (Mail mail : mails(server)) if (mail.token().equals(token) && mail.kind().equals(kind)) return mail;
    return null;
  }

  private Mail takeMail(String token, String kind) {
    Mail mail = findMail(token, kind);
    if (mail != null) mails(server).remove(mail);
    return mail;
  }

  /** The "email" claim of a JWT's payload, or null. */
  private static String email(String jwt) {
    String[] parts = jwt.split("\\.");
    if (parts.length != 3) return null;
    try {
      String email = StandInServer.JSON.readTree(Base64.getUrlDecoder().decode(parts[1])).path("email").asText(null);
      return email != null && email.contains("@") ? email : null;
    } catch (Exception e) {
      return null;
    }
  }

  private String randomToken() {
    byte[] bytes = new byte[16];
    random.nextBytes(bytes);
    StringBuilder s = new StringBuilder();
    for (byte b : bytes) s.append(String.format("%02x", b));
    return s.toString();
  }

  private static String iso(long millis) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(millis));
  }

  private static String first(Map<String, List<String>> form, String name) {
    List<String> values = form.get(name);
    return values == null ? null : values.get(0);
  }

  private static String form(String action, String... fields) {
    StringBuilder html = new StringBuilder("<form method=\"post\" action=\"").append(action).append("\">");
    for (String field : fields) {
      html.append("<input name=\"").append(field).append("\" type=\"").append(field.equals("password") ? "password" : "text").append("\">");
    }
    return html.append("<button type=\"submit\">Send</button></form>").toString();
  }

  private static String esc(String s) {
    return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
