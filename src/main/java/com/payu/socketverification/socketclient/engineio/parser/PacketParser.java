/*
 * Converts socket-client packets between objects and their wire form. decodePacket reads the first
 * character as a numeric type id and the rest as the payload, and encodePacket writes the type id
 * followed by the payload, either as bytes or as a string, which it hands to the callback. Both
 * directions share two static maps: name to id, and id to name. The second map is built from the
 * first, so the static blocks must stay in their textual order. Malformed input to decodePacket
 * returns the shared errorPacket instead of throwing.
 */
package com.payu.socketverification.socketclient.engineio.parser;

import com.payu.socketverification.socketclient.utf8.UTF8;
import com.payu.socketverification.socketclient.utf8.Utf8Exception;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class PacketParser {

    public static final Packet errorPacket = new Packet("error", "parser error");
    /**
     * Type ids are contiguous from 0 to 6, which lets decodePacket check a type with a simple
     * range test against the map size.
     */
    public static final HashMap<String, Integer> packetTypes = new HashMap<>();

    static {
        packetTypes.put("open", 0);
        packetTypes.put("close", 1);
        packetTypes.put("ping", 2);
        packetTypes.put("pong", 3);
        packetTypes.put("message", 4);
        packetTypes.put("upgrade", 5);
        packetTypes.put("noop", 6);
    }

    /**
     * Number of decimal digits in Integer.MAX_VALUE; 2147483647 gives 10.
     */
    public static final int maxLengthDigits = String.valueOf(Integer.MAX_VALUE).length();

    /**
     * Raw reverse map from Integer id to String name; an int type autoboxes to Integer, so lookups
     * by int match these keys.
     */
    public static final HashMap packetTypesById;

    static {
        packetTypesById = new HashMap();
        for (Map.Entry entry : packetTypes.entrySet()) {
            packetTypesById.put(entry.getValue(), entry.getKey());
        }
    }

    public static Packet decodePacket(String data, boolean binary) {
        int type;
        boolean isInRange;

        type = -1;
        try {
            // An empty string throws StringIndexOutOfBoundsException, leaving type at -1. A digit
            // such as '4' gives 4; a letter such as 'a' gives 10 and a symbol gives -1, and both
            // are rejected below. Null data is not caught and throws NullPointerException.
            type = Character.getNumericValue(data.charAt(0));
        } catch (IndexOutOfBoundsException ignored) {
        }

        // The type is read from the raw first character before UTF-8 decoding, and a failed decode
        // yields errorPacket.
        if (binary) {
            try {
                data = UTF8.decode(data);
            } catch (Utf8Exception e) {
                return errorPacket;
            }
        }

        isInRange = type >= 0 && type < packetTypesById.size();
        if (!isInRange) {
            return errorPacket;
        }

        // The payload is everything after the type character, so "4hi" becomes message "hi" and a
        // lone "2" becomes ping with null data.
        if (data.length() > 1) {
            return new Packet((String) packetTypesById.get(type), data.substring(1));
        }

        return new Packet((String) packetTypesById.get(type), null);
    }

    public static void encodePacket(Packet packet, boolean supportsBinary, EncodeCallback callback)
            throws Utf8Exception {

        byte[] data;
        byte[] result;
        Serializable payload;
        String encodedPayload;
        StringBuilder builder;

        // A byte-array payload ignores supportsBinary and gets its type id prepended as one byte,
        // so message {1,2} becomes {4,1,2]. An unknown type name unboxes null here and throws
        // NullPointerException.
        if (packet.data instanceof byte[]) {
            data = (byte[]) packet.data;
            result = new byte[data.length + 1];
            result[0] = (byte) (int) packetTypes.get(packet.type);
            System.arraycopy(data, 0, result, 1, data.length);
            callback.call(result);
            return;
        }

        // An unknown type name yields the string "null", because String.valueOf receives a null
        // Integer.
        encodedPayload = String.valueOf(packetTypes.get(packet.type));

        if (packet.data != null) {
            payload = packet.data;
            builder = new StringBuilder(encodedPayload);

            if (supportsBinary) {
                String str = String.valueOf(payload);
                int length = str.length();
                // The string is first collected as code points so that a surrogate pair becomes
                // one value before encoding.
                int[] codePoints = new int[str.codePointCount(0, length)];
                int j = 0;
                int i = 0;
                while (i < length) {
                    int codePoint = str.codePointAt(i);
                    codePoints[j] = codePoint;
                    i += Character.charCount(codePoint);
                    j++;
                }

                // Each code point becomes its UTF-8 bytes, one char per byte
                StringBuilder sb = new StringBuilder();
                int index = -1;
                int codePointCount = codePoints.length;

                while (++index < codePointCount) {
                    int codePoint = codePoints[index];

                    // Below 0x80 the code point is a single byte and passes through unchanged.
                    if ((codePoint & 0xFFFFFF80) == 0) {
                        sb.append(new StringBuilder().append(Character.toChars(codePoint)).toString());
                    } else {
                        if ((codePoint & 0xFFFFF800) == 0) {
                            // For example, U+00E9 gives a lead byte of 0xC3 here, and the shared
                            // last step below adds 0xA9.
                            sb.append(Character.toChars(codePoint >> 6 & 0x1F | 0xC0));
                        } else if ((codePoint & 0xFFFF0000) == 0) {
                            // Surrogates that did not pair into one code point are rejected, and
                            // the exception leaves encodePacket without calling the callback.
                            if (codePoint >= 0xD800 && codePoint <= 0xDFFF) {
                                throw new Utf8Exception("Lone surrogate U+"
                                        + Integer.toHexString(codePoint).toUpperCase()
                                        + " is not a scalar value");
                            }
                            sb.append(Character.toChars(codePoint >> 12 & 0x0F | 0xE0));
                            sb.append(Character.toChars(codePoint >> 6 & 0x3F | 0x80));
                        } else if ((codePoint & 0xFFE00000) == 0) {
                            sb.append(Character.toChars(codePoint >> 18 & 0x07 | 0xF0));
                            sb.append(Character.toChars(codePoint >> 12 & 0x3F | 0x80));
                            sb.append(Character.toChars(codePoint >> 6 & 0x3F | 0x80));
                        }

                        // Every multi-byte form ends with this continuation byte, which carries
                        // the low six bits.
                        sb.append(Character.toChars(codePoint & 0x3F | 0x80));
                    }
                }

                encodedPayload = sb.toString();
            } else {
                encodedPayload = String.valueOf(payload);
            }

            // The type id comes before the payload, so message "hi" becomes "4hi".
            encodedPayload = builder.append(encodedPayload).toString();
        }

        // With null data, only the type id is sent, for example "2" for ping.
        callback.call(encodedPayload);
    }
}
