package com.ge.dspmicro.machinegateway.types;

import java.math.BigInteger;

/**
 * Stand-in for the gateway's machine data types (not served by any registry): the type of a sample's value.
 */
public enum PDataType {
    BIGINTEGER(BigInteger.class), BOOLEAN(Boolean.class), BYTE(Byte.class), DOUBLE(Double.class), FLOAT(Float.class),
    INTEGER(Integer.class), LONG(Long.class), SHORT(Short.class), STRING(String.class), BYTEARRAY(byte[].class),
    UNKNOWN(Void.class);

    private final Class<?> valueClass;

    PDataType(Class<?> valueClass) {
        this.valueClass = valueClass;
    }

    public static PDataType typeOf(Object value) {
        for (PDataType type : values()) {
            if (type.valueClass.isInstance(value)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
