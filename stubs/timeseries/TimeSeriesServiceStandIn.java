package timeseries;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import javax.websocket.HandshakeResponse;
import javax.websocket.OnMessage;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpoint;
import javax.websocket.server.ServerEndpointConfig;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.glassfish.tyrus.server.Server;

/**
 * Stand-in for the cloud time-series ingestion service, which cannot be had here: a WebSocket
 * server on localhost (Tyrus with Grizzly) at ws://localhost:PORT/v1/stream/messages. It reads each
 * ingestion request, plain text or gzip-compressed binary, answers {"messageId", "statusCode"}
 * with 202 when every entry has a name and datapoints, else 400, and prints what it accepts.
 * WebSocket pings are answered with pongs by Tyrus itself.
 */
@ServerEndpoint(value = "/stream/messages", configurator = TimeSeriesServiceStandIn.HandshakePrinter.class)
public class TimeSeriesServiceStandIn {
    private static final ObjectMapper mapper = new ObjectMapper();
    /** Every entry accepted so far, as JSON text. */
    public static final List<String> accepted = new CopyOnWriteArrayList<String>();

    public static class HandshakePrinter extends ServerEndpointConfig.Configurator {
        @Override
        public void modifyHandshake(ServerEndpointConfig config, HandshakeRequest request, HandshakeResponse response) {
            String zone = null;
            boolean bearer = false;
            for (Map.Entry<String, List<String>> header : request.getHeaders().entrySet()) {
                if (header.getKey().toLowerCase().contains("zone")) {
                    zone = header.getKey() + ": " + header.getValue().get(0);
                }
                bearer |= header.getKey().equalsIgnoreCase("Authorization") && header.getValue().get(0).startsWith("Bearer ");
            }
            System.out.println("connection: zone header " + zone + ", bearer token " + (bearer ? "given" : "missing"));
        }
    }

    @OnMessage
    public String onText(String text) {
        String messageId = null;
        int status = 400;
        try {
            JsonNode request = mapper.readTree(text);
            messageId = request.path("messageId").getTextValue();
            List<String> entries = new ArrayList<String>();
            status = request.path("body").isArray() ? 202 : 400;
            for (JsonNode entry : request.path("body")) {
                if (entry.path("name").asText().isEmpty() || !entry.path("datapoints").isArray()) {
                    status = 400;
                }
                entries.add(entry.toString());
            }
            if (status == 202) {
                for (String entry : entries) {
                    System.out.println("accepted: " + entry);
                }
                accepted.addAll(entries);
            }
        } catch (IOException e) {
            System.out.println("not a request: " + e.getMessage());
        }
        ObjectNode answer = mapper.createObjectNode();
        answer.put("messageId", messageId);
        answer.put("statusCode", status);
        return answer.toString();
    }

    @OnMessage
    public String onBinary(byte[] compressed) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                text.write(buffer, 0, n);
            }
        }
        return onText(new String(text.toByteArray(), StandardCharsets.UTF_8));
    }

    public static Server start(int port) throws Exception {
        Server server = new Server("localhost", port, "/v1", Collections.<String, Object>emptyMap(), TimeSeriesServiceStandIn.class);
        server.start();
        return server;
    }

    /** Starts the service on the port given as the one argument and runs until stopped. */
    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]));
        System.out.println("time-series service stand-in at ws://localhost:" + args[0] + "/v1/stream/messages");
        Thread.currentThread().join();
    }
}
