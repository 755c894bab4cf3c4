/*
 * A stand-in for the Sage 50 UK SData server, for tests and tries on this machine. It listens on
 * the loopback address only and keeps its resources in memory. Under
 * http://127.0.0.1:PORT/sdata/accounts50/GCRM/{dataset}/ it answers GET of a resource collection
 * (select, where, orderBy, startIndex, count) or of resource('key'), POST of an Atom entry to a
 * collection, PUT and DELETE of resource('key'), and POST of computePrice/$service/computePrice,
 * with SData diagnosis documents for errors.
 *
 * Start it by hand with: java stubs/SdataStandIn.java [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SdataStandIn {
    private static final String ATOM = "http://www.w3.org/2005/Atom";
    private static final String SDATA = "http://schemas.sage.com/sdata/2008/1";
    private static final String CRM = "http://schemas.sage.com/crmErp/2008";
    private static final Pattern KEYED = Pattern.compile("(.+)\\('(.*)'\\)");

    private final HttpServer server;
    /** Resource name (lower case) to uuid to the resource's properties. */
    private final Map<String, Map<String, Map<String, Object>>> store = new LinkedHashMap<>();

    private SdataStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/sdata/", this::handle);
        server.start();
    }

    /** Starts a stand-in on the port; 0 takes a free one. */
    public static SdataStandIn start(int port) throws IOException {
        return new SdataStandIn(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Stores a resource under the uuid, as a POST would. */
    public synchronized void put(String resource, String uuid, Map<String, Object> properties) {
        Map<String, Object> stored = new LinkedHashMap<>(properties);
        stored.put("$uuid", uuid);
        collection(resource).put(uuid, stored);
    }

    private Map<String, Map<String, Object>> collection(String resource) {
        return store.computeIfAbsent(resource.toLowerCase(), k -> new LinkedHashMap<>());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String[] segments = exchange.getRequestURI().getPath().split("/");
            if (segments.length < 6) throw new Failure(404, "ApplicationDiagnosis", "No such resource");
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + String.join("/", List.of(segments).subList(0, 5)) + "/";
            String rest = String.join("/", List.of(segments).subList(5, segments.length));
            String method = exchange.getRequestMethod();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (rest.equalsIgnoreCase("computePrice/$service/computePrice") && method.equals("POST")) {
                reply(exchange, 200, "application/atom+xml", computePrice(body));
                return;
            }
            Matcher keyed = KEYED.matcher(rest);
            String resource = keyed.matches() ? keyed.group(1) : rest;
            String key = keyed.matches() ? keyed.group(2) : null;
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            // Reads are always answered as JSON here, whatever format the query asks for, and a
            // keyed GET gets a one-item feed; an SData server answers in Atom unless JSON is asked
            // for, and gives a single entry for resource('key').
            if (method.equals("GET")) {
                List<Map<String, Object>> found = new ArrayList<>();
                if (key != null) found.add(find(resource, key));
                else found.addAll(collection(resource).values());
                reply(exchange, 200, "application/json", feed(base + resource, found, query));
            } else if (method.equals("POST") && key == null) {
                Element element = payload(body);
                Map<String, Object> created = object(element);
                String uuid = UUID.randomUUID().toString();
                created.put("$uuid", uuid);
                collection(resource).put(uuid, created);
                reply(exchange, 201, "application/atom+xml", entry(element.getLocalName(), base + resource, created));
            } else if (method.equals("PUT") && key != null) {
                Map<String, Object> stored = find(resource, key);
                Element element = payload(body);
                Map<String, Object> changes = object(element);
                changes.remove("$uuid");
                stored.putAll(changes);
                reply(exchange, 200, "application/atom+xml", entry(element.getLocalName(), base + resource, stored));
            } else if (method.equals("DELETE") && key != null) {
                find(resource, key);
                collection(resource).remove(key);
                reply(exchange, 200, "application/atom+xml", "");
            } else {
                throw new Failure(405, "ApplicationDiagnosis", "Method " + method + " is not supported on " + rest);
            }
        } catch (Failure f) {
            reply(exchange, f.status, "application/xml", "<sdata:diagnosis xmlns:sdata=\"" + SDATA + "\"><sdata:severity>error</sdata:severity>"
                    + "<sdata:sdataCode>" + xml(f.code) + "</sdata:sdataCode><sdata:message>" + xml(f.getMessage())
                    + "</sdata:message></sdata:diagnosis>");
        } catch (RuntimeException e) {
            reply(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private Map<String, Object> find(String resource, String key) {
        Map<String, Object> found = collection(resource).get(key);
        if (found == null) throw new Failure(404, "ApplicationDiagnosis", "Unable to locate the specified object ''");
        return found;
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> items = new LinkedHashMap<>();
        if (raw == null) return items;
        for (String item : raw.split("&")) {
            int eq = item.indexOf('=');
            if (eq > 0) items.put(item.substring(0, eq).toLowerCase(), URLDecoder.decode(item.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return items;
    }

    // ---- reads: the feed ----

    private static String feed(String url, List<Map<String, Object>> resources, Map<String, String> query) {
        List<Map<String, Object>> matching = new ArrayList<>();
        Predicate<Map<String, Object>> where = query.containsKey("where") ? new Where(query.get("where")).parse() : r -> true;
        for (Map<String, Object> resource : resources) if (where.test(resource)) matching.add(resource);
        if (query.containsKey("orderby")) matching.sort(order(query.get("orderby")));
        int start = Integer.parseInt(query.getOrDefault("startindex", "1"));
        int count = Integer.parseInt(query.getOrDefault("count", "100"));
        List<String> select = query.containsKey("select") ? List.of(query.get("select").toLowerCase().split(",")) : null;
        StringBuilder json = new StringBuilder("{\"$totalResults\":" + matching.size() + ",\"$startIndex\":" + start
                + ",\"$itemsPerPage\":" + count + ",\"$resources\":[");
        for (int i = start - 1; i >= 0 && i < matching.size() && i < start - 1 + count; i++) {
            Map<String, Object> shown = new LinkedHashMap<>();
            String uuid = (String) matching.get(i).get("$uuid");
            shown.put("$url", url + "('" + uuid + "')");
            shown.put("$key", uuid);
            for (Map.Entry<String, Object> property : matching.get(i).entrySet()) {
                if (select == null || property.getKey().equals("$uuid") || select.contains(property.getKey().toLowerCase())) {
                    shown.put(property.getKey(), property.getValue());
                }
            }
            if (i > start - 1) json.append(',');
            json(json, shown);
        }
        return json.append("]}").toString();
    }

    private static void json(StringBuilder out, Object value) {
        if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) out.append(',');
                first = false;
                json(out, entry.getKey());
                out.append(':');
                json(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            for (int i = 0; i < ((List<?>) value).size(); i++) {
                if (i > 0) out.append(',');
                json(out, ((List<?>) value).get(i));
            }
            out.append(']');
        } else {
            out.append('"');
            for (char c : String.valueOf(value).toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            out.append('"');
        }
    }

    /** The property at a name such as "reference" or "tradingAccount/$uuid", ignoring case. */
    private static Object property(Map<String, Object> resource, String path) {
        Object value = resource;
        for (String step : path.split("/")) {
            if (!(value instanceof Map)) return null;
            Object next = null;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (String.valueOf(entry.getKey()).equalsIgnoreCase(step)) next = entry.getValue();
            }
            value = next;
        }
        return value;
    }

    private static int compare(Object stored, String value) {
        String text = String.valueOf(stored);
        try {
            return new BigDecimal(text).compareTo(new BigDecimal(value));
        } catch (NumberFormatException e) {
            return text.compareTo(value);
        }
    }

    private static Comparator<Map<String, Object>> order(String orderBy) {
        Comparator<Map<String, Object>> order = (a, b) -> 0;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            Comparator<Map<String, Object>> by = (a, b) -> {
                Object x = property(a, parts[0]), y = property(b, parts[0]);
                return x == null ? (y == null ? 0 : -1) : y == null ? 1 : compare(x, String.valueOf(y));
            };
            order = order.thenComparing(parts.length > 1 && parts[1].equalsIgnoreCase("desc") ? by.reversed() : by);
        }
        return order;
    }

    /**
     * The where language of SData: conditions "name op value" (eq ne lt le gt ge like in) joined by
     * and, or, not and parentheses; values are "text", 'text', @date@ (compared with as many leading
     * characters of the stored text), numbers, true, false, null and ('a','b') lists.
     */
    private static class Where {
        private final List<String> tokens = new ArrayList<>();
        private int at = 0;

        Where(String text) {
            Matcher m = Pattern.compile("\\s*(\"[^\"]*\"|'[^']*'|@[^@]*@|[(),]|[^\\s(),]+)").matcher(text);
            int end = 0;
            while (m.lookingAt()) {
                tokens.add(m.group(1));
                end = m.end();
                m.region(end, text.length());
            }
            if (!text.substring(end).isBlank()) throw new Failure(400, "BadWhereSyntax", "Cannot read the where clause at: " + text.substring(end));
        }

        Predicate<Map<String, Object>> parse() {
            Predicate<Map<String, Object>> result = or();
            if (at < tokens.size()) throw new Failure(400, "BadWhereSyntax", "Unexpected " + tokens.get(at));
            return result;
        }

        private String next() {
            if (at >= tokens.size()) throw new Failure(400, "BadWhereSyntax", "The where clause ends too early");
            return tokens.get(at++);
        }

        private boolean take(String word) {
            if (at < tokens.size() && tokens.get(at).equalsIgnoreCase(word)) {
                at++;
                return true;
            }
            return false;
        }

        private Predicate<Map<String, Object>> or() {
            Predicate<Map<String, Object>> left = and();
            while (take("or")) left = left.or(and());
            return left;
        }

        private Predicate<Map<String, Object>> and() {
            Predicate<Map<String, Object>> left = factor();
            while (take("and")) left = left.and(factor());
            return left;
        }

        private Predicate<Map<String, Object>> factor() {
            if (take("not")) return factor().negate();
            if (take("(")) {
                Predicate<Map<String, Object>> inner = or();
                if (!take(")")) throw new Failure(400, "BadWhereSyntax", "A parenthesis is not closed");
                return inner;
            }
            String name = next();
            String op = next().toLowerCase();
            if (op.equals("in")) {
                List<String> values = new ArrayList<>();
                if (!take("(")) throw new Failure(400, "BadWhereSyntax", "in needs a list");
                do values.add(value(next())); while (take(","));
                if (!take(")")) throw new Failure(400, "BadWhereSyntax", "A list is not closed");
                return r -> property(r, name) != null && values.stream().anyMatch(v -> compare(property(r, name), v) == 0);
            }
            String token = next();
            String value = value(token);
            boolean date = token.startsWith("@");
            return r -> {
                Object stored = property(r, name);
                if (stored instanceof Map) stored = ((Map<?, ?>) stored).get("$uuid");
                if (value == null) return op.equals("eq") == (stored == null || "".equals(stored));
                if (stored == null) return op.equals("ne");
                String text = String.valueOf(stored);
                if (date) text = text.substring(0, Math.min(text.length(), value.length()));
                int c = compare(text, value);
                switch (op) {
                    case "eq": return c == 0;
                    case "ne": return c != 0;
                    case "lt": return c < 0;
                    case "le": return c <= 0;
                    case "gt": return c > 0;
                    case "ge": return c >= 0;
                    case "like": return text.matches(value.replace("%", ".*").replace("_", "."));
                    default: throw new Failure(400, "BadWhereSyntax", "Unknown operator " + op);
                }
            };
        }

        private static String value(String token) {
            if (token.equalsIgnoreCase("null")) return null;
            if (token.startsWith("\"") || token.startsWith("'") || token.startsWith("@")) return token.substring(1, token.length() - 1);
            return token;
        }
    }

    // ---- writes: Atom entries ----

    private static Element payload(byte[] body) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element entry = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
            Element payload = child(entry, "payload");
            Element resource = payload == null ? null : firstElement(payload);
            if (resource == null) throw new Failure(400, "BadEntry", "The entry has no payload");
            return resource;
        } catch (Failure f) {
            throw f;
        } catch (Exception e) {
            throw new Failure(400, "BadEntry", "The entry cannot be read: " + e.getMessage());
        }
    }

    private static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) return (Element) n;
        return null;
    }

    private static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getLocalName().equalsIgnoreCase(name)) return (Element) n;
        }
        return null;
    }

    private static List<Element> elements(Element parent) {
        List<Element> children = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) children.add((Element) n);
        return children;
    }

    private static boolean complex(Element e) {
        return !elements(e).isEmpty() || e.hasAttributeNS(SDATA, "uuid");
    }

    /**
     * An element as a value: a leaf is its text; an element whose children are all complex and
     * share one name is a {"$resources": [...]} list; any other is an object, with $uuid from its
     * sdata:uuid.
     */
    private static Object value(Element e) {
        List<Element> children = elements(e);
        if (!complex(e)) return e.getTextContent();
        boolean list = !children.isEmpty() && children.stream().allMatch(c -> complex(c) && c.getLocalName().equals(children.get(0).getLocalName()));
        if (list && !e.hasAttributeNS(SDATA, "uuid")) {
            List<Object> resources = new ArrayList<>();
            for (Element c : children) {
                Map<String, Object> item = object(c);
                item.putIfAbsent("$uuid", UUID.randomUUID().toString());
                resources.add(item);
            }
            Map<String, Object> wrapped = new LinkedHashMap<>();
            wrapped.put("$resources", resources);
            return wrapped;
        }
        return object(e);
    }

    private static Map<String, Object> object(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE && !n.getNodeValue().isBlank()) {
                throw new Failure(400, "BadEntry", "The element " + e.getLocalName() + " holds both text and elements");
            }
        }
        Map<String, Object> object = new LinkedHashMap<>();
        if (e.hasAttributeNS(SDATA, "uuid")) object.put("$uuid", e.getAttributeNS(SDATA, "uuid"));
        for (Element c : elements(e)) object.put(c.getLocalName(), value(c));
        return object;
    }

    private static String entry(String element, String url, Map<String, Object> resource) {
        String uuid = (String) resource.get("$uuid");
        StringBuilder xml = new StringBuilder("<entry xmlns=\"" + ATOM + "\" xmlns:sdata=\"" + SDATA + "\" xmlns:crm=\"" + CRM + "\"><sdata:payload>");
        xml.append("<crm:").append(element).append(" sdata:uuid=\"").append(xml(uuid)).append("\" sdata:key=\"").append(xml(uuid))
                .append("\" sdata:url=\"").append(xml(url + "('" + uuid + "')")).append("\">");
        for (Map.Entry<String, Object> property : resource.entrySet()) {
            if (property.getValue() instanceof String && !property.getKey().startsWith("$")) {
                xml.append("<crm:").append(property.getKey()).append('>').append(xml((String) property.getValue()))
                        .append("</crm:").append(property.getKey()).append('>');
            }
        }
        return xml.append("</crm:").append(element).append("></sdata:payload></entry>").toString();
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- the computePrice service ----

    private static BigDecimal number(Object value) {
        try {
            return new BigDecimal(String.valueOf(value));
        } catch (NumberFormatException e) {
            throw new Failure(400, "BadEntry", "Not a number: " + value);
        }
    }

    /**
     * Prices the lines of a request for its trading account: the discount is the account's
     * discount percentage, tax 20% of the net total, and profit the net total less the cost.
     */
    private String computePrice(byte[] body) {
        Element request = child(payload(body), "request");
        Element account = request == null ? null : child(request, "tradingAccount");
        if (account == null) throw new Failure(400, "BadEntry", "The request names no trading account");
        Map<String, Object> tradingAccount = find("tradingAccounts", account.getAttributeNS(SDATA, "uuid"));
        BigDecimal gross = BigDecimal.ZERO, cost = BigDecimal.ZERO;
        Element lines = child(request, "pricingDocumentLines");
        for (Element line : lines == null ? List.<Element>of() : elements(lines)) {
            Map<String, Object> commodity = find("commodities", child(line, "commodity").getAttributeNS(SDATA, "uuid"));
            BigDecimal quantity = number(child(line, "quantity").getTextContent());
            gross = gross.add(number(commodity.get("salesPrice")).multiply(quantity));
            cost = cost.add(number(commodity.get("cost")).multiply(quantity));
        }
        Object discount = tradingAccount.get("discount");
        BigDecimal discountTotal = gross.multiply(discount == null ? BigDecimal.ZERO : number(discount)).movePointLeft(2);
        BigDecimal net = gross.subtract(discountTotal);
        // Tax is a fixed 20% of the net total here, whatever tax codes the account or commodities
        // carry, rather than being worked out from them.
        BigDecimal tax = net.multiply(new BigDecimal("0.20"));
        Map<String, BigDecimal> totals = new LinkedHashMap<>();
        totals.put("netTotal", net);
        totals.put("discountTotal", discountTotal);
        totals.put("taxTotal", tax);
        totals.put("grossTotal", net.add(tax));
        totals.put("profitTotal", net.subtract(cost));
        StringBuilder xml = new StringBuilder("<entry xmlns=\"" + ATOM + "\" xmlns:sdata=\"" + SDATA + "\" xmlns:crm=\"" + CRM
                + "\"><sdata:payload><crm:computePrice><crm:request>");
        for (Map.Entry<String, BigDecimal> total : totals.entrySet()) {
            xml.append("<crm:").append(total.getKey()).append('>').append(total.getValue().setScale(2, RoundingMode.HALF_UP).toPlainString())
                    .append("</crm:").append(total.getKey()).append('>');
        }
        return xml.append("</crm:request></crm:computePrice></sdata:payload></entry>").toString();
    }

    private static class Failure extends RuntimeException {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    public static void main(String[] args) throws IOException {
        SdataStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("Sage 50 UK SData stand-in at http://127.0.0.1:" + standIn.getPort() + "/sdata/accounts50/GCRM/{dataset}/");
    }
}
