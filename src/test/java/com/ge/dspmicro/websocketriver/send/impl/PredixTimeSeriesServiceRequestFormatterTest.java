package com.ge.dspmicro.websocketriver.send.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ge.dspmicro.machinegateway.types.PDataUtil;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.river.api.RiverException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

public class PredixTimeSeriesServiceRequestFormatterTest {
    private final PredixTimeSeriesServiceRequestFormatter formatter = new PredixTimeSeriesServiceRequestFormatter();
    private final UUID transferId = UUID.randomUUID();

    private JsonNode format(byte[] data) throws Exception {
        // Each request is an envelope: messageId is the transfer id, and body is the array of
        // series.
        JsonNode request = new ObjectMapper().readTree(formatter.generateRequest(transferId, new ByteArrayInputStream(data)));
        assertEquals(transferId.toString(), request.get("messageId").asText());
        return request.get("body");
    }

    @Test
    public void formatsJsonObjectAndArray() throws Exception {
        // A single JSON object becomes a body of one series.
        JsonNode body = format("{\"name\":\"t1\",\"datapoints\":[[1,2.5,3]],\"attributes\":{\"a\":\"b\"}}".getBytes(StandardCharsets.UTF_8));
        assertEquals(1, body.size());
        assertEquals("t1", body.get(0).get("name").asText());
        assertEquals(2.5, body.get(0).get("datapoints").get(0).get(1).asDouble(), 0);
        // Leading whitespace before an array is accepted, and the elements keep their order.
        body = format(" [{\"name\":\"a\",\"datapoints\":[[1,1]]},{\"name\":\"b\",\"datapoints\":[[2,2]]}]".getBytes(StandardCharsets.UTF_8));
        assertEquals("a", body.get(0).get("name").asText());
        assertEquals("b", body.get(1).get("name").asText());
    }

    @Test
    public void formatsBinarySamples() throws Exception {
        // Pattern ${deviceId}.${tagName} with device dev1 gives names such as dev1.bad.
        WebSocketRiverConfigImpl config = new WebSocketRiverConfigImpl(WebSocketRiverConfigImplTest.props("river", "ws://h/x", "${deviceId}.${tagName}"));
        config.setDeviceId("dev1");
        formatter.setConfiguration(config);
        URI address = URI.create("com.ge.dspmicro.machineadapter.modbus://plc:502/a%3Ab");
        byte[] data = PDataUtil.serializeDataValues(Arrays.asList(
                new PDataValue("bad", address, PDataValue.Category.ANALOG, 10L, PDataValue.QualityEnum.BAD, 1.5),
                new PDataValue("uncertain", null, PDataValue.Category.ANALOG, 11L, PDataValue.QualityEnum.UNCERTAIN, 2),
                new PDataValue("blob", null, PDataValue.Category.TEXT, 12L, PDataValue.QualityEnum.GOOD, new byte[] { 1 }),
                new PDataValue("notSupported", null, PDataValue.Category.DIGITAL, 13L, PDataValue.QualityEnum.NOT_SUPPORTED, true),
                new PDataValue("good", null, PDataValue.Category.TEXT, 14L, PDataValue.QualityEnum.GOOD, "on"),
                new PDataValue("none", null, PDataValue.Category.TEXT, 15L, null, "x")));
        JsonNode body = format(data);
        // Six samples in, five out: the byte-array sample is left out. Qualities map to bad 0,
        // uncertain 1, not supported 2 and good 3. A sample without quality has only timestamp and
        // value.
        assertEquals(5, body.size());
        assertEquals("dev1.bad", body.get(0).get("name").asText());
        assertEquals("[10,1.5,0]", body.get(0).get("datapoints").get(0).toString());
        // The scheme is cut to its part after the last dot, and every colon, plain or %3A, becomes
        // a dash.
        assertEquals("modbus-//plc-502/a-b", body.get(0).get("attributes").get("address").asText());
        // An analog 1.5 is typed DOUBLE.
        assertEquals("DOUBLE", body.get(0).get("attributes").get("datatype").asText());
        assertEquals(1, body.get(1).get("datapoints").get(0).get(2).asInt());
        assertEquals(2, body.get(2).get("datapoints").get(0).get(2).asInt());
        assertEquals(3, body.get(3).get("datapoints").get(0).get(2).asInt());
        assertEquals(2, body.get(4).get("datapoints").get(0).size());
    }

    @Test
    public void refusesOtherAndUnreadableInput() {
        // Text that is not JSON and a stream that fails to read must both surface as
        // RiverException, not IOException.
        for (InputStream data : Arrays.asList(new ByteArrayInputStream("name=t1".getBytes(StandardCharsets.UTF_8)), new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("unreadable");
            }
        })) {
            try {
                formatter.generateRequest(transferId, data);
                fail("formatted " + data);
            } catch (RiverException expected) {
            }
        }
    }
}
