/*
 * Adapts PackType's numeric lookup to protobuf's EnumLiteMap interface by resolving wire numbers
 * through PackType.valueOf.
 */
package com.dravavex.android.Service;

import com.google.protobuf.Internal;

final class PackTypeLiteMap implements Internal.EnumLiteMap<Packets.PackType> {
    @Override
    public Packets.PackType findValueByNumber(int number) {
        return Packets.PackType.valueOf(number);
    }
}
