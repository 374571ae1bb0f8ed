package com.ge.dspmicro.machinegateway.types;

import java.io.Serializable;
import java.net.URI;

/**
 * Stand-in for the gateway's machine data types (not served by any registry): one sample read from
 * a machine, with the small types its getters return.
 */
public class PDataValue implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Category {
        ANALOG, DIGITAL, TEXT
    }

    public enum QualityEnum {
        GOOD, BAD, UNCERTAIN, NOT_SUPPORTED
    }

    public static class Quality implements Serializable {
        private static final long serialVersionUID = 1L;
        private final QualityEnum qualityEnum;

        public Quality(QualityEnum qualityEnum) {
            this.qualityEnum = qualityEnum;
        }

        public QualityEnum getQualityEnum() {
            return qualityEnum;
        }
    }

    public static class Timestamp implements Serializable {
        private static final long serialVersionUID = 1L;
        private final long timeMilliseconds;

        public Timestamp(long timeMilliseconds) {
            this.timeMilliseconds = timeMilliseconds;
        }

        public long getTimeMilliseconds() {
            return timeMilliseconds;
        }
    }

    /** Holds the raw value of a sample. */
    public static class Envelope implements Serializable {
        private static final long serialVersionUID = 1L;
        private final Object value;

        public Envelope(Object value) {
            this.value = value;
        }

        public Object getValue() {
            return value;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }

    private final String nodeName;
    private final URI address;
    private final Category category;
    private final Timestamp timestamp;
    private final Quality quality;
    private final Envelope envelope;

    /**
     * @param quality null when the machine gives none
     */
    public PDataValue(String nodeName, URI address, Category category, long timeMilliseconds, QualityEnum quality, Object value) {
        this.nodeName = nodeName;
        this.address = address;
        this.category = category;
        this.timestamp = new Timestamp(timeMilliseconds);
        this.quality = quality == null ? null : new Quality(quality);
        this.envelope = new Envelope(value);
    }

    public String getNodeName() {
        return nodeName;
    }

    public URI getAddress() {
        return address;
    }

    public Category getCategory() {
        return category;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public Quality getQuality() {
        return quality;
    }

    public Envelope getValue() {
        return envelope;
    }

    public Envelope getEnvelope() {
        return envelope;
    }

    @Override
    public String toString() {
        return nodeName + "=" + envelope + " @" + timestamp.getTimeMilliseconds();
    }
}
