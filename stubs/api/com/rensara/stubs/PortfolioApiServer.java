// Stand-in for the app's own back end, the portfolio API that NetworkService calls, which can't be
// had here. It serves the four widget endpoints on this machine, computing every figure from the
// holdings, prices, rates and dividends in stubs/api/portfolio-api.json, and a placeholder logo.
package com.rensara.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortfolioApiServer {
    private static final String PREFIX = "/extapi/api/mobile-widgets";
    private final JSONObject data;
    private final HttpServer server;

    private PortfolioApiServer(int port) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/api/portfolio-api.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on 127.0.0.1 at the port of the given base URL, e.g. http://127.0.0.1:8765. */
    public static PortfolioApiServer start(String baseUrl) throws IOException, JSONException {
        return new PortfolioApiServer(URI.create(baseUrl).getPort());
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        try {
            if (path.startsWith("/logos/")) {
                send(exchange, 200, "image/png", Files.readAllBytes(Paths.get("src/main/res/drawable/widget_logo.png")));
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !contains(data.getJSONArray("tokens"), auth.replaceFirst("^Bearer ", ""))) {
                sendJson(exchange, 401, new JSONObject().put("error", "unauthorized"));
            } else if (path.equals(PREFIX + "/portfolios")) {
                JSONArray list = new JSONArray();
                for (JSONObject p : portfolios()) list.put(summary(p));
                sendJson(exchange, 200, list);
            } else if (path.startsWith(PREFIX + "/portfolios/")) {
                JSONObject p = portfolio(path.substring((PREFIX + "/portfolios/").length()));
                if (p == null) sendJson(exchange, 404, new JSONObject().put("error", "not found"));
                else sendJson(exchange, 200, summary(p));
            } else if (path.equals(PREFIX + "/stats/overview") || path.equals(PREFIX + "/divs/calendar")) {
                JSONObject p = portfolio(query.get("portfolioId"));
                String currency = query.getOrDefault("currency", p == null ? "USD" : p.getString("defaultCurrency"));
                if (p == null) sendJson(exchange, 404, new JSONObject().put("error", "not found"));
                else if (path.endsWith("/overview")) sendJson(exchange, 200, overview(p, currency));
                else sendJson(exchange, 200, calendar(p, currency, Integer.parseInt(query.getOrDefault("limit", "10")),
                        "http://" + exchange.getRequestHeaders().getFirst("Host")));
            } else {
                sendJson(exchange, 404, new JSONObject().put("error", "not found"));
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject overview(JSONObject p, String currency) throws JSONException {
        JSONArray holdings = p.getJSONArray("holdings");
        int days = holdings.getJSONObject(0).getJSONArray("dailyPrices").length();
        double[] value = new double[days];
        double invested = 0;
        for (int i = 0; i < holdings.length(); i++) {
            JSONObject h = holdings.getJSONObject(i);
            double rate = convert(1, h.getString("currency"), currency);
            invested += h.getDouble("quantity") * h.getDouble("buyPrice") * rate;
            for (int d = 0; d < days; d++) value[d] += h.getDouble("quantity") * h.getJSONArray("dailyPrices").getDouble(d) * rate;
        }
        double current = value[days - 1], previous = value[days - 2];
        JSONArray points = new JSONArray();
        for (double v : value) points.put(new JSONObject().put("y", round(v)));
        return new JSONObject()
                .put("overview", new JSONObject()
                        .put("currentCost", round(current))
                        .put("incomeTotal", round(current - invested))
                        .put("incomePercent", round((current - invested) / invested * 100))
                        .put("lastDayGainsAmount", round(current - previous))
                        .put("lastDayGainsPercent", round((current - previous) / previous * 100)))
                .put("chart", new JSONObject().put("series", new JSONArray().put(new JSONObject().put("data", points))));
    }

    private JSONObject calendar(JSONObject p, String currency, int limit, String baseUrl) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        JSONArray dividends = p.getJSONArray("dividends");
        for (int i = 0; i < dividends.length(); i++) {
            JSONObject d = dividends.getJSONObject(i);
            JSONObject h = holding(p, d.getString("ticker"));
            String divCurrency = h.getString("currency");
            double amount = d.getDouble("perShare") * h.getDouble("quantity");
            double converted = round(convert(amount, divCurrency, currency));
            boolean received = d.getBoolean("received");
            String logo = d.getBoolean("logo") ? baseUrl + "/logos/" + h.getString("ticker") + ".png" : "null";
            items.add(new JSONObject()
                    .put("name", h.getString("name"))
                    .put("ticker", h.getString("ticker"))
                    .put("totalAmount", converted)
                    .put("totalAmountInCurrency", round(amount))
                    .put("receivedAmount", received ? converted : 0)
                    .put("receivedAmountInCurrency", received ? round(amount) : 0)
                    .put("paymentDate", LocalDate.now().plusDays(d.getInt("inDays")) + "T00:00:00Z")
                    .put("currency", currency)
                    .put("divCurrency", divCurrency)
                    .put("receivedCurrency", divCurrency)
                    .put("received", received)
                    .put("primaryLogoURL", logo)
                    .put("logoURL", logo)
                    .put("type", d.getInt("type")));
        }
        items.sort(Comparator.comparing(o -> o.optString("paymentDate")));
        return new JSONObject().put("items", new JSONArray(items.subList(0, Math.min(limit, items.size()))));
    }

    private double convert(double amount, String from, String to) throws JSONException {
        JSONObject rates = data.getJSONObject("usdRates");
        return amount / rates.getDouble(from) * rates.getDouble(to);
    }

    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private List<JSONObject> portfolios() throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray all = data.getJSONArray("portfolios");
        for (int i = 0; i < all.length(); i++) list.add(all.getJSONObject(i));
        return list;
    }

    private JSONObject portfolio(String id) throws JSONException {
        for (JSONObject p : portfolios()) if (p.getString("id").equals(id)) return p;
        return null;
    }

    private static JSONObject holding(JSONObject p, String ticker) throws JSONException {
        JSONArray holdings = p.getJSONArray("holdings");
        for (int i = 0; i < holdings.length(); i++) {
            if (holdings.getJSONObject(i).getString("ticker").equals(ticker)) return holdings.getJSONObject(i);
        }
        throw new JSONException("no holding " + ticker);
    }

    private static JSONObject summary(JSONObject p) throws JSONException {
        return new JSONObject().put("id", p.getString("id")).put("name", p.getString("name"))
                .put("defaultCurrency", p.getString("defaultCurrency"));
    }

    private static boolean contains(JSONArray array, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) if (array.getString(i).equals(value)) return true;
        return false;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(kv[0], kv.length > 1 ? java.net.URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    private static void sendJson(HttpExchange exchange, int code, Object body) throws IOException {
        send(exchange, code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
