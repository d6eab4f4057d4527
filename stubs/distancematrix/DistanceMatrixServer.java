// Stand-in for the distance-matrix web service, which these machines cannot reach. A plain HTTP
// server on 127.0.0.1, on a port of its choosing, that answers the request
// FetchDrivingTimeIntentService sends (origins, destinations, mode, key) in the service's JSON
// form, computed from the coordinates: the great-circle distance times a road factor, and a
// duration from a speed for each mode.
package distancematrix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DistanceMatrixServer {

    private static final String PATH = "/maps/api/distancematrix/json";

    private static final double ROAD_FACTOR = 1.3;

    /** No road is longer than this: a destination further away has no route. */
    private static final double LONGEST_ROUTE_METRES = 5_000_000;

    private static final Map<String, Double> SPEED_METRES_PER_SECOND = new HashMap<>();

    static {
        SPEED_METRES_PER_SECOND.put("driving", 60 / 3.6);
        SPEED_METRES_PER_SECOND.put("bicycling", 15 / 3.6);
        SPEED_METRES_PER_SECOND.put("walking", 5 / 3.6);
    }

    /** Starts a server on a free port and returns the address to set as the service's URL. */
    public static String start() throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket client = server.accept()) {
                    serve(client);
                } catch (IOException e) {
                    // One broken exchange ends only that exchange.
                }
            }
        }, "DistanceMatrixServer");
        thread.setDaemon(true);
        thread.start();
        return "http://127.0.0.1:" + server.getLocalPort() + PATH;
    }

    /**
     * One HTTP/1.1 exchange. A plain socket, since the service sends the '|' between destinations
     * unescaped, as the web service takes it, and the JDK's HttpServer refuses such a request line.
     */
    private static void serve(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        String target = in.readLine().split(" ")[1];
        for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
            // The headers carry nothing that the answer depends on.
        }
        int query = target.indexOf('?');
        boolean found = (query < 0 ? target : target.substring(0, query)).equals(PATH);
        byte[] body = (found ? answer(query < 0 ? null : target.substring(query + 1)) : "").getBytes(StandardCharsets.UTF_8);
        OutputStream out = client.getOutputStream();
        out.write(((found ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found")
                + "\r\nContent-Type: application/json; charset=UTF-8\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    private static String answer(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : (query == null ? "" : query).split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                params.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        String key = params.get("key");
        if (key == null || key.isEmpty()) {
            return "{\"status\":\"REQUEST_DENIED\",\"rows\":[]}";
        }
        Double speed = SPEED_METRES_PER_SECOND.get(params.getOrDefault("mode", "driving"));
        double[] origin = parse(params.get("origins"));
        if (speed == null || origin == null || params.get("destinations") == null) {
            return "{\"status\":\"INVALID_REQUEST\",\"rows\":[]}";
        }

        StringBuilder elements = new StringBuilder();
        for (String destination : params.get("destinations").split("\\|")) {
            double[] to = parse(destination);
            if (elements.length() > 0) {
                elements.append(',');
            }
            if (to == null) {
                elements.append("{\"status\":\"NOT_FOUND\"}");
                continue;
            }
            double metres = greatCircle(origin, to) * ROAD_FACTOR;
            if (metres > LONGEST_ROUTE_METRES) {
                elements.append("{\"status\":\"ZERO_RESULTS\"}");
            } else {
                elements.append(String.format(Locale.ROOT,
                        "{\"status\":\"OK\",\"distance\":{\"value\":%d},\"duration\":{\"value\":%d}}",
                        Math.round(metres), Math.round(metres / speed)));
            }
        }
        return "{\"status\":\"OK\",\"rows\":[{\"elements\":[" + elements + "]}]}";
    }

    private static double[] parse(String latLng) {
        try {
            String[] parts = latLng.split(",");
            return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static double greatCircle(double[] from, double[] to) {
        double lat1 = Math.toRadians(from[0]);
        double lat2 = Math.toRadians(to[0]);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(to[1] - from[1]);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(a));
    }
}
