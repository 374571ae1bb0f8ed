/*
 * Builds the JSON request body for the time series service from one raw input stream and uses the
 * transfer ID as the message ID. It first hands the stream to PDataUtil for binary deserialization
 * and converts each PDataValue through PredixTimeSeriesServiceEntry.fromPDataValue. If that path
 * yields no values, it parses the payload string returned by the deserializer as JSON entries
 * instead. Both paths fill one entry list, which is wrapped in a
 * PredixTimeSeriesServiceRequestBody and written out with a shared Jackson ObjectMapper. The
 * config given to setConfiguration is read on every call and controls tag-name augmentation.
 */
package com.ge.dspmicro.websocketriver.send.impl;

import com.ge.dspmicro.machinegateway.types.PDataUtil;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.websocketriver.send.api.IRiverRequestFormatter;
import com.ge.dspmicro.websocketriver.send.api.IWebSocketRiverConfig;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PredixTimeSeriesServiceRequestFormatter implements IRiverRequestFormatter  {
    /**
     * One mapper serves all instances and calls; it both reads JSON input entries and writes the
     * final request.
     */
    private static final ObjectMapper _mapper = new ObjectMapper();
    private IWebSocketRiverConfig config;
    private static Logger _logger = LoggerFactory.getLogger(PredixTimeSeriesServiceRequestFormatter.class);
    private WebSocketRiverResources _resources = WebSocketRiverResources.getInstance();

    @Override
    public String generateRequest(UUID transferId, InputStream data) {
        boolean validDataFormat = false;
        // Closing this wrapper below also closes the caller's stream, so the input can't be read
        // again after generateRequest returns.
        BufferedInputStream buffStream = new BufferedInputStream(data);
        buffStream.mark(0);
        PredixTimeSeriesServiceRequestBody.PredixTimeSeriesServiceEntry entry = null;
        List<PredixTimeSeriesServiceRequestBody.PredixTimeSeriesServiceEntry> entries = new ArrayList<PredixTimeSeriesServiceRequestBody.PredixTimeSeriesServiceEntry>();

        // Convert the data...first attempt to marshal generic inputstream to a PDataValue
        // If that fails, try a couple JSON "flavors"

        // JSON format detection
        // If the body starts with '{', assume it is a single PredixTimeSeriesServiceEntry
        // If array, assume it is array of PredixTimeSeriesServiceEntry, and iterate on array

        String payloadData = null;
        try {
            // First, see if binary format can do it
            PDataUtil.PDataDeserializationResult result = PDataUtil.deserializeDataValueReturnString(buffStream);
            List<PDataValue> pDataList = result.getValues();
            payloadData = result.getPayLoadData();
            // If the list is null and nothing was thrown, validDataFormat stays false and the JSON
            // path runs when a payload string came back. If there is neither, the result carries
            // an empty body list.
            if (pDataList != null) {
                // convert each pData point to an entry
                for (PDataValue pDataEntry : pDataList) {
                    // A failure in one point, such as an unsupported data type, is only logged, so
                    // one bad value does not drop the rest of the batch.
                    try {
                        entry = PredixTimeSeriesServiceRequestBody.PredixTimeSeriesServiceEntry.fromPDataValue(pDataEntry, config);
                        entries.add(entry);
                    } catch (Exception e) {
                        _logger.warn(_resources.getString("PredixTimeSeriesServiceRequestFormatter.invalid_data_point", pDataEntry.toString()));
                        _logger.warn(e.getMessage());
                    }
                }
                // The catch below handles this exception like any other, so the JSON attempt still
                // runs when a payload string was obtained.
                if (entries.isEmpty()) {
                    buffStream.close();
                    throw new RiverException(_resources.getString("PredixTimeSeriesServiceRequestFormatter.all_pdata_values_invalid"));
                }
                validDataFormat = true;
            }
        } catch (Exception e) {
            // Any failure in the binary path leaves payloadData as the only input for the JSON
            // attempt; when the read failed before payloadData was set, the data is refused.
            validDataFormat = false;
            try {
                buffStream.close();
            } catch (IOException ex) {
            }
            if (payloadData == null) {
                throw new RiverException(_resources.getString("PredixTimeSeriesServiceRequestFormatter.invalid_data_format"), e);
            }
        } finally {
            try {
                buffStream.close();
            } catch (IOException ex) {
            }
        }

        if (!validDataFormat && payloadData != null) {
            // Note:  buffstream is closed above, but we still have payloadData.
            entries.clear();
            try {
                // try JSON instead
                final String checkStartString = payloadData.trim();
                if (checkStartString.startsWith("{")) {
                    // The parse runs inside doPrivileged so it uses this code's own permissions
                    // when a security manager is active. Checked parse failures arrive wrapped in
                    // PrivilegedActionException.
                    entry = AccessController.doPrivileged(new PrivilegedExceptionAction<PredixTimeSeriesServiceRequestBody.PredixTimeSeriesServiceEntry>() {
                        @Override
                        public PredixTimeSeriesServiceRequestBody.PredixTimeSeriesServiceEntry run() throws Exception {
                            return _mapper.readValue(checkStartString, PredixTimeSeriesServiceRequestBody.PredixTimeSeriesServiceEntry.class);
                        }
                    });
                    entries.add(entry);
                    validDataFormat = true;
                } else if (checkStartString.startsWith("[")) {
                    PredixTimeSeriesServiceRequestBody.PredixTimeSeriesServiceEntry[] entryArray = AccessController.doPrivileged(new PrivilegedExceptionAction<PredixTimeSeriesServiceRequestBody.PredixTimeSeriesServiceEntry[]>() {
                        @Override
                        public PredixTimeSeriesServiceRequestBody.PredixTimeSeriesServiceEntry[] run() throws Exception {
                            return _mapper.readValue(checkStartString, PredixTimeSeriesServiceRequestBody.PredixTimeSeriesServiceEntry[].class);
                        }
                    });
                    entries.addAll(Arrays.asList(entryArray));
                    validDataFormat = true;

                } else {
                    throw new RiverException(_resources.getString("PredixTimeSeriesServiceRequestFormatter.invalid_data_format"));
                }
            } catch (PrivilegedActionException e) {
                throw new RiverException(_resources.getString("PredixTimeSeriesServiceRequestFormatter.invalid_data_format"), e);
            }
        }

        // create a request
        PredixTimeSeriesServiceRequestBody request = new PredixTimeSeriesServiceRequestBody();
        // transferId must not be null. The output holds the getter properties messageId and body,
        // and each entry carries name, datapoints and attributes, for example datapoints [[1000,
        // 21.5, 3]].
        request.setMessageId(transferId.toString());
        request.setBody(entries);

        String retval;
        try {
            retval = _mapper.writeValueAsString(request);
            if (_logger.isDebugEnabled()) {
                _logger.debug("TSDB value is " + retval);
            }
            return retval;
        } catch (IOException e) {
            throw new RiverException(_resources.getString("PredixTimeSeriesServiceRequestFormatter.invalid_data_format"));
        }
    }

    @Override
    public void setConfiguration(IWebSocketRiverConfig config) {
        // The reference is stored without checks; null is allowed and simply turns off tag
        // augmentation in fromPDataValue.
        this.config = config;
    }

}
