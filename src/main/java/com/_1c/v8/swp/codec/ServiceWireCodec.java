/*
 * Implements the primitive encodings as a stateless object, so one instance can serve any buffer.
 * Strings are carried as UTF-8 byte arrays, and byte arrays carry a size prefix in the same varint
 * form used for counts. decodeString therefore goes through decodeBytes and its length check.
 */
package com._1c.v8.swp.codec;

import com._1c.v8.swp.endpoints.EndpointId;

import java.nio.charset.StandardCharsets;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Sizes are unsigned base-128 varints, low group first. A string or byte array is its length plus
 * one, 0 for null, then its bytes; strings are UTF-8. Shorts and endpoint ids are big-endian.
 */
public class ServiceWireCodec implements IServiceWireCodec {

    @Override
    public void encodeSize(ChannelBuffer buffer, long size) {
        // Example: 300 is 0x12C. The loop writes 0xAC, the low seven bits 0x2C plus the
        // continuation bit, then shifts to 2, and the last byte is 0x02. The unsigned shift lets a
        // negative long end after ten bytes.
        while ((size & ~0x7FL) != 0) {
            buffer.writeByte((int) (size & 0x7F) | 0x80);
            size >>>= 7;
        }
        buffer.writeByte((int) size);
    }

    @Override
    public long decodeSize(ChannelBuffer buffer) throws ServiceWireCodecException {
        long size = 0;
        // Reads at most ten bytes, with shifts 0 to 63. At shift 63 only the lowest bit of the
        // group fits in the long. A continuation bit on the tenth byte ends the loop and throws.
        for (int shift = 0; shift < 64; shift += 7) {
            byte b = buffer.readByte();
            size |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return size;
            }
        }
        throw new ServiceWireCodecException("size longer than 64 bits");
    }

    @Override
    public void encodeShort(ChannelBuffer buffer, short value) {
        buffer.writeShort(value);
    }

    @Override
    public short decodeShort(ChannelBuffer buffer) {
        return buffer.readShort();
    }

    @Override
    public void encodeEndpointId(ChannelBuffer buffer, EndpointId endpointId) {
        // Four bytes with no presence flag, so callers must pass a non-null id; ServiceWireFormat
        // writes the flag before it.
        buffer.writeInt(endpointId.getValue());
    }

    @Override
    public EndpointId decodeEndpointId(ChannelBuffer buffer) {
        return new EndpointId(buffer.readInt());
    }

    @Override
    public void encodeString(ChannelBuffer buffer, String value) {
        // A null string writes size 0, while "" writes size 1, so the two stay distinct after
        // decoding.
        encodeBytes(buffer, value == null ? null : value.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String decodeString(ChannelBuffer buffer) throws ServiceWireCodecException {
        byte[] bytes = decodeBytes(buffer);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public void encodeBytes(ChannelBuffer buffer, byte[] value) {
        if (value == null) {
            encodeSize(buffer, 0);
        } else {
            // Adding 1L keeps the largest array length from wrapping to a negative int.
            encodeSize(buffer, value.length + 1L);
            buffer.writeBytes(value);
        }
    }

    @Override
    public byte[] decodeBytes(ChannelBuffer buffer) throws ServiceWireCodecException {
        long size = decodeSize(buffer);
        if (size == 0) {
            return null;
        }
        // Checked before allocating, so a corrupt length cannot reserve a huge array;
        // compareUnsigned also rejects lengths that are negative as signed. Example: size 11 with
        // 5 readable bytes gives 10 > 5 and throws. Past the check, size - 1 fits in an int.
        if (Long.compareUnsigned(size - 1, buffer.readableBytes()) > 0) {
            throw new ServiceWireCodecException("length " + (size - 1) + " exceeds the message");
        }
        byte[] bytes = new byte[(int) (size - 1)];
        buffer.readBytes(bytes);
        return bytes;
    }
}
