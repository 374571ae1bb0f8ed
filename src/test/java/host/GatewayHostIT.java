/*
 * Starts a TimeSeriesServiceStandIn server on a free port and loads the built bundle jar into a
 * GatewayHostStandIn, using settings read from a properties file with the destination URL pointed
 * at that server. Through the configured river it sends a JSON file and a serialized PData sample,
 * and expects a true outcome for each transfer id. It then validates the route, removes the river
 * and checks that the IRiverSend service is gone.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ge.dspmicro.machinegateway.types.PDataUtil;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.river.api.IRiverSend;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.validateroute.api.IValidateRoute;
import com.ge.dspmicro.websocketriver.send.api.IWebsocketSend;
import com.ge.dspmicro.websocketriver.send.impl.WebSocketRiverRequestManagerTest;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.glassfish.tyrus.server.Server;
import org.junit.Test;

import timeseries.TimeSeriesServiceStandIn;

/**
 * The built bundle in Felix, as the host stand-in runs it, against the time-series service stand-in.
 */
public class GatewayHostIT {

    @Test
    public void runsTheRiverInTheFramework() throws Exception {
        int port = WebSocketRiverRequestManagerTest.freePort();
        Server service = TimeSeriesServiceStandIn.start(port);
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream("stubs/host/river.properties")) {
            settings.load(in);
        }
        // Replaces the URL in the file, so the bundle talks to the server started above.
        settings.setProperty("com.ge.dspmicro.websocketriver.send.destination.url", "ws://localhost:" + port + "/v1/stream/messages");
        GatewayHostStandIn host = new GatewayHostStandIn("target/websocketriver-send-1.0.0.jar", settings);
        try {
            LinkedBlockingQueue<String> outcomes = new LinkedBlockingQueue<String>();
            // Registered before configuring, so the outcomes of both transfers reach this queue,
            // tagged with their transfer ids.
            host.getContext().registerService(IRiverStatusCallback.class, (id, river, success, message) -> outcomes.add(id + " " + success), null);
            IWebsocketSend river = host.configure(settings);

            UUID json = river.transfer(new FileInputStream("stubs/host/data.json"), Collections.<String, String>emptyMap());
            assertEquals(json + " true", outcomes.poll(20, TimeUnit.SECONDS));
            // The binary form is Java serialization of the sample list; the assertion below
            // expects it to arrive as a series whose name carries the gateway-01 prefix.
            byte[] sample = PDataUtil.serializeDataValues(Collections.singletonList(new PDataValue("pressure", null, PDataValue.Category.ANALOG, 1L, null, 3.2)));
            UUID binary = river.transfer(new ByteArrayInputStream(sample), Collections.<String, String>emptyMap());
            assertEquals(binary + " true", outcomes.poll(20, TimeUnit.SECONDS));
            assertTrue(TimeSeriesServiceStandIn.accepted.toString().contains("\"name\":\"gateway-01.pressure\""));

            assertTrue(host.service(IValidateRoute.class).validateRoute());
            assertTrue(host.remove());
            assertNull(host.getContext().getServiceReference(IRiverSend.class));
        } finally {
            host.stop();
            service.stop();
        }
    }
}
