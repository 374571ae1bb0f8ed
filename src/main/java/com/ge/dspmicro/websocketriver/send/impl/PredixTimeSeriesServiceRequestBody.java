/*
 * Models the time series ingestion message that the formatter serializes to JSON: a message ID
 * plus a list of entries, each with a tag name, datapoints and string attributes. The nested
 * entry's fromPDataValue turns one gateway PDataValue into an entry. It refuses data types outside
 * a fixed set, maps quality to a number, cleans the address and category text and, when the config
 * asks for it, rebuilds the tag name from a pattern. The supported-type set and the address regex
 * are static and are only read after class initialization.
 */
package com.ge.dspmicro.websocketriver.send.impl;

import com.ge.dspmicro.machinegateway.types.PDataType;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.websocketriver.send.api.IWebSocketRiverConfig;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PredixTimeSeriesServiceRequestBody {

    private static Logger _logger = LoggerFactory.getLogger(PredixTimeSeriesServiceRequestBody.class);
    private String messageId;
    private List<PredixTimeSeriesServiceEntry> body;
    private static final WebSocketRiverResources _resources = WebSocketRiverResources.getInstance();
    /**
     * Filled once in the static block below with nine numeric, boolean and string types;
     * fromPDataValue throws for any type outside this set.
     */
    private static EnumSet<PDataType> typesSupportedByTSDB;
    /**
     * Matches either a percent sign followed by two hex digits or a run of %, :, ;, = or backslash
     * characters. Each match becomes acceptedByTSDB, so 'a%3Ab:c' turns into 'a-b-c'.
     */
    private static Pattern notAcceptedByTSDB = Pattern.compile("(%\\p{XDigit}{2})|([%:;=\\\\]+)");
    private static String acceptedByTSDB = "-";

    static {
        typesSupportedByTSDB = EnumSet.noneOf(PDataType.class);
        typesSupportedByTSDB.add(PDataType.BIGINTEGER);
        typesSupportedByTSDB.add(PDataType.BOOLEAN);
        typesSupportedByTSDB.add(PDataType.BYTE);
        typesSupportedByTSDB.add(PDataType.DOUBLE);
        typesSupportedByTSDB.add(PDataType.FLOAT);
        typesSupportedByTSDB.add(PDataType.INTEGER);
        typesSupportedByTSDB.add(PDataType.LONG);
        typesSupportedByTSDB.add(PDataType.SHORT);
        typesSupportedByTSDB.add(PDataType.STRING);
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public List<PredixTimeSeriesServiceEntry> getBody() {
        return body;
    }

    public void setBody(List<PredixTimeSeriesServiceEntry> body) {
        this.body = body;
    }

    public static class PredixTimeSeriesServiceEntry {
        private String name;
        /**
         * Each element is [epoch milliseconds, value] or [epoch milliseconds, value, quality
         * code], as built in fromPDataValue.
         */
        private List<Object[]> datapoints;
        private Map<String, String> attributes;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<Object[]> getDatapoints() {
            return datapoints;
        }

        public void setDatapoints(List<Object[]> datapoints) {
            this.datapoints = datapoints;
        }

        public Map<String, String> getAttributes() {
            return attributes;
        }

        public void setAttributes(Map<String, String> attributes) {
            this.attributes = attributes;
        }

        /**
         * Converts a PDataValue to the subset of a time series service body entry
         * @param pData The PDataValue to convert
         * @param config Tag-augmenting parameters for the created PredixTimeSeriesServiceEntry.
         * @return A converted entry, ready to be inserted into a TSDB request
         */
        public static PredixTimeSeriesServiceEntry fromPDataValue(PDataValue pData, IWebSocketRiverConfig config) {
            PredixTimeSeriesServiceEntry pDataTimeSeriesEntry = new PredixTimeSeriesServiceEntry();
            List<Object[]> dataPoints = new ArrayList<Object[]>();
            Map<String, String> attributes = new HashMap<String, String>();

            PDataType type = PDataType.typeOf(pData.getEnvelope().getValue());
            // The type check comes first, so an unsupported value throws before any datapoint or
            // attribute is built.
            if (typesSupportedByTSDB.contains(type)) {
                Object value = pData.getValue().getValue();
                if (pData.getQuality() != null) {
                    // Quality codes are BAD 0, UNCERTAIN 1, NOT_SUPPORTED 2 and 3 for any other
                    // quality. A value with no quality object gets a two-element datapoint with no
                    // code.
                    int quality = 3;
                    switch (pData.getQuality().getQualityEnum()) {
                        case BAD:
                            quality = 0;
                            break;
                        case UNCERTAIN:
                            quality = 1;
                            break;
                        case NOT_SUPPORTED:
                            quality = 2;
                            break;
                        default:
                            quality = 3;
                    }
                    dataPoints.add(new Object[] { pData.getTimestamp().getTimeMilliseconds(), value, quality });
                } else {
                    dataPoints.add(new Object[] { pData.getTimestamp().getTimeMilliseconds(), value });
                }
                // Characters not accepted by TSDB are replaced in the address attribute
                if (pData.getAddress() != null && ! pData.getAddress().toString().equals("null")) {
                   // Character cleanup runs first, then the machine adapter package prefix is
                   // removed wherever it appears. An address that is missing or prints as 'null'
                   // gets no address attribute.
                   String addr = notAcceptedByTSDB.matcher(pData.getAddress().toString()).replaceAll(acceptedByTSDB).replaceAll("com.ge.dspmicro.machineadapter.", "");
                   attributes.put("address", addr);
                }
                // Only ':' and '=' are turned into '-' here, a narrower rule than for the address;
                // the category must not be null, or toString throws.
                attributes.put("category", pData.getCategory().toString().replaceAll("[:=]", "-"));

                attributes.put("datatype", PDataType.typeOf(pData.getEnvelope().getValue()).toString());
            } else {
                // The formatter catches this for each point, logs a warning and drops only that
                // point.
                throw new RiverException(_resources.getString("PredixTimeSeriesServiceRequestBody.unsupported_data", pData.getValue().toString()));
            }
            String nodeName = pData.getNodeName();
            // The device ID is substituted into the config's pattern first, then the original node
            // name. Example: pattern 'plant/${deviceId}-${tagName}', device ID 'dev7' and node
            // 'temp' give 'plant/dev7-temp'. With no config, or with augmentation off, the node
            // name is used unchanged.
            if (config != null && config.shouldAugmentTag()) {
                try {
                    nodeName = config.getAugmentTagPattern().replaceAll(config.getDeviceIdPattern(), config.getDeviceId());
                    nodeName = nodeName.replaceAll(config.getTagNamePattern(), pData.getNodeName());
                } catch (Exception e) {
                    nodeName = pData.getNodeName();
                    String message = _resources.getString("PredixTimeSeriesServiceRequestBody.tagname.error", nodeName, e.getMessage());
                    if (_logger.isDebugEnabled()) {
                        _logger.debug(message, e);
                    }
                    _logger.error(message);
                }
            }
            pDataTimeSeriesEntry.setName(nodeName);
            pDataTimeSeriesEntry.setDatapoints(dataPoints);
            pDataTimeSeriesEntry.setAttributes(attributes);

            return pDataTimeSeriesEntry;
        }
    }

}
