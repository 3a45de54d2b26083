/*
 * A stand-in for the Customer Config service, which cannot be had here. It answers the requests the
 * client sends under /cv/1/ from state held in memory, with its instances read from
 * customer-config-seed.json. The tests start it in-process; README tells how to start it by hand.
 * It is no part of the library.
 */
package com.quabelor.customerconfig.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class CustomerConfigServiceStub {

    private static final String API_BASE = "/cv/1/";
    private static final Pattern HOSTNAME_PREFIX = Pattern.compile("[a-z0-9-]{1,63}");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String authorization;
    private final Map<String, JsonNode> instances = new LinkedHashMap<>();
    private final Map<String, Customer> customers = new LinkedHashMap<>();
    /** Registered hostname to {customerId, targetHostname}. */
    private final Map<String, String[]> hostnames = new LinkedHashMap<>();
    private HttpServer server;
    private int port;

    private static final class Customer {
        String customerId;
        String region;
        String envType;
        String customerName;
        String envName;
        String instance;
        long lastUpdated;
        final Map<String, String> configs = new LinkedHashMap<>();
    }

    private record Reply(int status, Object body) {
    }

    /**
     * Writes must carry the basic auth header made from this username and password.
     */
    public CustomerConfigServiceStub(String username, String password) {
        this.authorization = "Basic " + Base64.getEncoder()
                .encodeToString((username + ":" + password).getBytes(StandardCharsets.ISO_8859_1));
        try (InputStream seed = CustomerConfigServiceStub.class.getResourceAsStream("/customer-config-seed.json")) {
            for (JsonNode instance : MAPPER.readTree(seed)) {
                instances.put(instance.get("name").asText(), instance);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Usage: port username password. Port 0 picks a free one.
     */
    public static void main(String[] args) throws IOException {
        int port = new CustomerConfigServiceStub(args[1], args[2]).start(Integer.parseInt(args[0]));
        System.out.println("Customer Config service stand-in listening on port " + port);
    }

    /**
     * Starts listening, keeping the state of an earlier run; port 0 picks a free one. Returns the
     * port.
     */
    public synchronized int start(int requestedPort) throws IOException {
        server = HttpServer.create(new InetSocketAddress(requestedPort), 0);
        server.createContext(API_BASE, this::handle);
        server.start();
        port = server.getAddress().getPort();
        return port;
    }

    public synchronized void stop() {
        server.stop(0);
    }

    public int port() {
        return port;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String[] path = Arrays.stream(exchange.getRequestURI().getRawPath().substring(API_BASE.length()).split("/"))
                    .map(segment -> URLDecoder.decode(segment, StandardCharsets.UTF_8)).toArray(String[]::new);
            Map<String, List<String>> query = parseQuery(exchange.getRequestURI().getRawQuery());
            JsonNode body = MAPPER.readTree(exchange.getRequestBody().readAllBytes());
            Reply reply;
            if (!method.equals("GET") && !method.equals("HEAD")
                    && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply = new Reply(401, null);
            } else {
                synchronized (this) {
                    reply = route(method, path, query, body);
                }
            }
            send(exchange, reply);
        }
    }

    private Reply route(String method, String[] path, Map<String, List<String>> query, JsonNode body) {
        String resource = path[0] + "/" + path.length;
        String id = path.length > 1 ? path[1] : null;
        Customer customer = id == null ? null : customers.get(id);
        switch (method + " " + resource) {
            case "GET effective-customer-configs/1": {
                String key = first(query, "key");
                List<Map<String, String>> values = new ArrayList<>();
                customers.values().stream().filter(c -> c.configs.containsKey(key))
                        .forEach(c -> values.add(Map.of("customerId", c.customerId, "value", c.configs.get(key))));
                return ok(values);
            }
            case "GET effective-customer-configs/2":
                return customer == null ? notFound() : ok(configList(customer));
            case "POST effective-customer-configs/2":
                if (customer == null) {
                    return notFound();
                }
                body.forEach(pair -> customer.configs.put(pair.get("key").asText(), pair.get("value").asText()));
                touch(customer);
                return ok(configList(customer));
            case "DELETE effective-customer-configs/2":
                if (customer == null) {
                    return notFound();
                }
                query.getOrDefault("key", List.of()).forEach(customer.configs::remove);
                touch(customer);
                return ok(null);
            case "GET customers/1":
                return ok(customers.values().stream().map(c -> summary(c, query)).toList());
            case "GET customer/2":
                if ("timestamp".equals(id)) {
                    long lastUpdate = customers.values().stream().mapToLong(c -> c.lastUpdated).max().orElse(0);
                    return ok(Map.of("lastUpdate", lastUpdate));
                }
                return notFound();
            case "GET customer/3": {
                String hostname = first(query, "hostname");
                if (customer == null || hostname != null && !hostname.equals(customer.instance)) {
                    return notFound();
                }
                Map<String, String> mapping = new LinkedHashMap<>();
                mapping.put("customerId", customer.customerId);
                mapping.put("envType", customer.envType);
                mapping.put("instance", customer.instance);
                return ok(mapping);
            }
            case "DELETE customer/3":
                if (customer == null) {
                    return notFound();
                }
                customer.instance = null;
                touch(customer);
                return ok(null);
            case "GET customer/5": {
                JsonNode instance = customer == null || customer.instance == null ? null : instances.get(customer.instance);
                JsonNode hostname = instance == null ? null : instance.get("services").get(path[4]);
                return hostname == null ? notFound() : ok(hostname.asText());
            }
            case "PUT customer/5":
                if (customer == null || !instances.containsKey(path[4])) {
                    return notFound();
                }
                customer.envType = path[3];
                customer.instance = path[4];
                touch(customer);
                return ok(null);
            case "GET instances/2": {
                JsonNode instance = instances.get(id);
                return instance == null ? notFound()
                        : ok(Map.of("name", id, "dbRepGroup", instance.get("dbRepGroup").asText()));
            }
            case "GET dbrepgroups/2":
                return instances.values().stream().anyMatch(i -> i.get("dbRepGroup").asText().equals(id))
                        ? ok(Map.of("name", id)) : notFound();
            case "POST inventory/1": {
                String customerId = body.get("customerId").asText();
                if (customers.containsKey(customerId)) {
                    return new Reply(409, null);
                }
                Customer created = new Customer();
                created.customerId = customerId;
                setInventory(created, body);
                customers.put(customerId, created);
                return new Reply(201, null);
            }
            case "PATCH inventory/1": {
                Customer patched = customers.get(body.get("customerId").asText());
                if (patched == null) {
                    return notFound();
                }
                setInventory(patched, body);
                return ok(null);
            }
            case "DELETE inventory/2":
                return customers.remove(id) == null ? notFound() : ok(null);
            case "POST hostnames/2":
                if (hostnames.containsKey(id)) {
                    return new Reply(409, null);
                }
                if (!customers.containsKey(first(query, "customerId"))) {
                    return notFound();
                }
                hostnames.put(id, new String[] {first(query, "customerId"), first(query, "targetHostname")});
                return new Reply(201, null);
            case "DELETE hostnames/2":
                return hostnames.remove(id) == null ? notFound() : ok(null);
            case "HEAD hostname-prefix/2":
                if (!HOSTNAME_PREFIX.matcher(id).matches()) {
                    return new Reply(400, null);
                }
                return hostnames.keySet().stream().anyMatch(h -> h.split("\\.", 2)[0].equals(id)) ? ok(null) : notFound();
            case "PUT hostname-prefix/1": {
                String hostname = first(query, "hostname");
                String newPrefix = first(query, "newHostnamePrefix");
                if (!hostnames.containsKey(hostname)) {
                    return notFound();
                }
                if (newPrefix == null || !HOSTNAME_PREFIX.matcher(newPrefix).matches()) {
                    return new Reply(400, null);
                }
                int dot = hostname.indexOf('.');
                String renamed = newPrefix + (dot < 0 ? "" : hostname.substring(dot));
                if (hostnames.containsKey(renamed)) {
                    return new Reply(409, null);
                }
                hostnames.put(renamed, hostnames.remove(hostname));
                return ok(null);
            }
            default:
                return notFound();
        }
    }

    private static void setInventory(Customer customer, JsonNode body) {
        customer.region = body.path("region").asText(null);
        customer.envType = body.path("envType").asText(null);
        customer.customerName = body.path("customerName").asText(null);
        customer.envName = body.path("envName").asText(null);
        touch(customer);
    }

    private static void touch(Customer customer) {
        customer.lastUpdated = System.currentTimeMillis();
    }

    private static List<Map<String, String>> configList(Customer customer) {
        List<Map<String, String>> pairs = new ArrayList<>();
        customer.configs.forEach((key, value) -> pairs.add(Map.of("key", key, "value", value)));
        return pairs;
    }

    /**
     * The instance and its DB replication group are given only when the query asks for them
     * expanded.
     */
    private Map<String, Object> summary(Customer customer, Map<String, List<String>> query) {
        JsonNode instance = customer.instance == null ? null : instances.get(customer.instance);
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("customerId", customer.customerId);
        summary.put("customerName", customer.customerName);
        summary.put("lastUpdated", customer.lastUpdated);
        summary.put("instance", instance == null || !"expanded".equals(first(query, "instance")) ? null
                : Map.of("name", customer.instance, "dbRepGroup", instance.get("dbRepGroup").asText()));
        summary.put("dbRepGroup", instance == null || !"expanded".equals(first(query, "dbrepgroup")) ? null
                : Map.of("name", instance.get("dbRepGroup").asText()));
        return summary;
    }

    private static Reply ok(Object body) {
        return new Reply(200, body);
    }

    private static Reply notFound() {
        return new Reply(404, null);
    }

    private static String first(Map<String, List<String>> query, String name) {
        List<String> values = query.get(name);
        return values == null ? null : values.get(0);
    }

    private static Map<String, List<String>> parseQuery(String rawQuery) {
        Map<String, List<String>> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.computeIfAbsent(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), name -> new ArrayList<>())
                        .add(nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        if (reply.body() == null) {
            exchange.sendResponseHeaders(reply.status(), -1);
            return;
        }
        boolean text = reply.body() instanceof String;
        byte[] bytes = text ? ((String) reply.body()).getBytes(StandardCharsets.UTF_8) : MAPPER.writeValueAsBytes(reply.body());
        exchange.getResponseHeaders().set("Content-Type", text ? "text/plain; charset=UTF-8" : "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(reply.status(), bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
