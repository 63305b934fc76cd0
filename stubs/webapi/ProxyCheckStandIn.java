/*
 * Stand-in for the v3 web API, which these machines cannot reach: not the real service. It listens
 * on loopback and answers POST /v3/ (form body ips=a,b; key and ver in the query) with a v3-shaped
 * JSON object, looking each address up by range in a table of networks (networks.tsv beside this
 * file: a header naming the fields of the network block, then one network a line).
 *
 * Run from the project's root with a JDK 22 or newer (InetAddress.ofLiteral), as README.md shows:
 * java stubs/webapi/ProxyCheckStandIn.java PORT [TABLE]
 * (port 0 takes a free one; the first line printed is the endpoint).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProxyCheckStandIn {
    /** One line of the table: its range, and the network block's fields by name. */
    record Network(InetAddress address, int prefixLength, Map<String, String> fields) {
        boolean contains(InetAddress candidate) {
            byte[] a = address.getAddress(), b = candidate.getAddress();
            if (a.length != b.length) {
                return false;
            }
            for (int bit = 0; bit < prefixLength; bit++) {
                if (((a[bit / 8] ^ b[bit / 8]) & (0x80 >> (bit % 8))) != 0) {
                    return false;
                }
            }
            return true;
        }
    }

    public static void main(String[] args) throws IOException {
        List<String> lines = Files.readAllLines(Path.of(args.length > 1 ? args[1] : "stubs/webapi/networks.tsv"));
        String[] names = lines.get(0).split("\t");
        List<Network> table = lines.stream().skip(1).filter(line -> !line.isBlank()).map(line -> {
            String[] values = line.split("\t", -1);
            Map<String, String> fields = new LinkedHashMap<>();
            for (int i = 0; i < names.length; i++) {
                if (!values[i].isEmpty()) {
                    fields.put(names[i], values[i]);
                }
            }
            String[] range = fields.get("range").split("/");
            return new Network(InetAddress.ofLiteral(range[0]), Integer.parseInt(range[1]), fields);
        }).toList();

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/v3/", exchange -> answer(exchange, table));
        server.start();
        System.out.println("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/v3/");
    }

    static void answer(HttpExchange exchange, List<Network> table) throws IOException {
        long start = System.nanoTime();
        if (!exchange.getRequestMethod().equals("POST")) {
            reply(exchange, 405, error("Only POST is served."));
            return;
        }
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String ips = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getOrDefault("ips", "");
        System.out.println("POST ips=" + ips + " ver=" + query.get("ver") + " key " + (query.containsKey("key") ? "given" : "absent"));
        if (ips.isBlank()) {
            reply(exchange, 400, error("No IP addresses were given."));
            return;
        }
        StringBuilder json = new StringBuilder("{\"status\":\"ok\"");
        for (String ip : ips.split(",")) {
            InetAddress address;
            try {
                address = InetAddress.ofLiteral(ip.strip());
            } catch (IllegalArgumentException e) {
                reply(exchange, 400, error("Not an IP address: " + ip));
                return;
            }
            Map<String, String> fields = table.stream().filter(network -> network.contains(address)).findFirst()
                .map(Network::fields).orElse(Map.of("type", "Unknown"));
            json.append(',').append(quote(ip.strip())).append(":{\"network\":{");
            fields.forEach((name, value) -> json.append(quote(name)).append(':').append(quote(value)).append(','));
            json.setCharAt(json.length() - 1, '}');
            json.append('}');
        }
        reply(exchange, 200, json.append(",\"query_time\":").append((System.nanoTime() - start) / 1_000_000).append('}').toString());
    }

    static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text != null) {
            Arrays.stream(text.split("&")).map(pair -> pair.split("=", 2)).filter(pair -> pair.length == 2)
                .forEach(pair -> values.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8)));
        }
        return values;
    }

    static String error(String message) {
        return "{\"status\":\"error\",\"message\":" + quote(message) + "}";
    }

    static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        text.chars().forEach(c -> out.append(c == '"' || c == '\\' ? "\\" + (char) c : c < 0x20 ? String.format("\\u%04x", c) : String.valueOf((char) c)));
        return out.append('"').toString();
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
