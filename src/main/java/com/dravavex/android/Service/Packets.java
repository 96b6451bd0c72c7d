/*
 * Defines the push protocol's packets as immutable messages with builders, encoded in the standard
 * protobuf wire format through CodedInputStream and CodedOutputStream. PackBase is the outer
 * packet: a PackType plus optional nested messages for login, device registration and
 * notifications, each carried as a length-delimited field. To send, a caller fills a builder,
 * calls build, then writeTo, which asks each nested message for its cached size before writing it,
 * so every computeSize must count exactly the bytes its writeTo emits. To receive,
 * PackBase.parseFrom reads tags in a loop and, for each nested field, narrows the input with
 * pushLimit so the nested parser stops at that message's end, then restores the outer limit.
 */
package com.dravavex.android.Service;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Internal;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * 推送协议包
 *
 * Written by hand on the protobuf runtime, standard wire format. Strings default to "", numbers to 0 and
 * messages to their default instance, so getters never return null. A field at its default is not written,
 * except PackBase.type, which always is: even a heartbeat then has a body. Unknown fields are skipped on parse.
 */
public final class Packets {

    private Packets() {
    }

    /**
     * The wire carries getNumber(), not the ordinal, so constants may be reordered, but changing a
     * number breaks agreement with the other side.
     */
    public enum PackType implements Internal.EnumLite {
        Pack_HeartBeatReq(1),
        Pack_HeartBeatAck(2),
        Pack_LoginMobileReq(3),
        Pack_LoginMobileAck(4),
        Pack_RegisterDeviceReq(5),
        Pack_RegisterDeviceAck(6),
        Pack_NotifyItemSend(7),
        Pack_NotifyItemReceived(8);

        private static final Internal.EnumLiteMap<PackType> internalValueMap = new PackTypeLiteMap();
        private final int value;

        PackType(int value) {
            this.value = value;
        }

        @Override
        public int getNumber() {
            return value;
        }

        /** null for an unknown number */
        public static PackType valueOf(int value) {
            // Linear scan over values(), which builds a new array on each call; with eight
            // constants the cost is small.
            for (PackType type : values()) {
                if (type.value == value)
                    return type;
            }
            return null;
        }

        public static Internal.EnumLiteMap<PackType> internalGetValueMap() {
            return internalValueMap;
        }
    }

    /** 包的公共部分：长度缓存与输出 */
    abstract static class Message {
        /**
         * -1 means not yet computed, because 0 is a real size: a LoginMobileReq with an empty
         * deviceID writes no bytes.
         */
        private int memoizedSize = -1;

        abstract int computeSize();

        public abstract void writeTo(CodedOutputStream output) throws IOException;

        /**
         * Caching is sound because every field is final and nested messages are immutable too; the
         * parent asks for a nested size once in sizeOf and again in write, so without the cache
         * each level would recount its children.
         */
        public int getSerializedSize() {
            if (memoizedSize < 0)
                memoizedSize = computeSize();
            return memoizedSize;
        }

        /**
         * No length prefix or delimiter is written, so the reader must learn the byte count some
         * other way; flush is needed because CodedOutputStream buffers, and the stream is left
         * open.
         */
        public void writeTo(OutputStream stream) throws IOException {
            CodedOutputStream output = CodedOutputStream.newInstance(stream);
            writeTo(output);
            output.flush();
        }
    }

    /**
     * Every reference setter in the builders goes through this, which is what lets sizeOf and
     * write call isEmpty on strings without a null check.
     */
    private static <T> T checkNotNull(T value) {
        if (value == null)
            throw new NullPointerException();
        return value;
    }

    /**
     * An empty string is the default and costs nothing, so "" and an absent field read back alike.
     * Example: "ab" at field 1 takes 1 tag byte, 1 length byte and 2 data bytes, 4 in all.
     */
    private static int sizeOf(int number, String value) {
        return value.isEmpty() ? 0 : CodedOutputStream.computeStringSize(number, value);
    }

    /**
     * Null means unset and costs nothing, but an empty nested message still costs its tag and a
     * zero length, 2 bytes for fields 1 to 15. Example: a NotifyItemReceived of size 4 at field 6
     * costs 1 + 1 + 4 = 6 bytes.
     */
    private static int sizeOf(int number, Message value) {
        if (value == null)
            return 0;
        int size = value.getSerializedSize();
        return CodedOutputStream.computeTagSize(number) + CodedOutputStream.computeUInt32SizeNoTag(size) + size;
    }

    private static void write(CodedOutputStream output, int number, String value) throws IOException {
        if (!value.isEmpty())
            output.writeString(number, value);
    }

    /**
     * Tag, length, body, in that order; the length is the cached size, so if a writeTo emitted
     * more or fewer bytes than its computeSize counted, the reader's limit would cut the body
     * short or run into the next field.
     */
    private static void write(CodedOutputStream output, int number, Message value) throws IOException {
        if (value != null) {
            output.writeTag(number, WireFormat.WIRETYPE_LENGTH_DELIMITED);
            output.writeUInt32NoTag(value.getSerializedSize());
            value.writeTo(output);
        }
    }

    /** 嵌套包开始：读长度并限制读取范围，返回原限制 */
    private static int beginNested(CodedInputStream input) throws IOException {
        // The length is a varint; a negative length or one past the current limit makes pushLimit
        // throw InvalidProtocolBufferException.
        return input.pushLimit(input.readRawVarint32());
    }

    public static final class PackBase extends Message {
        private final PackType type;
        private final LoginMobileReq loginMobileReq;
        private final RegisterDeviceReq registerDeviceReq;
        private final RegisterDeviceAck registerDeviceAck;
        private final NotifyItemSend notifyItemSend;
        private final NotifyItemReceived notifyItemReceived;

        private PackBase(Builder builder) {
            type = builder.type;
            loginMobileReq = builder.loginMobileReq;
            registerDeviceReq = builder.registerDeviceReq;
            registerDeviceAck = builder.registerDeviceAck;
            notifyItemSend = builder.notifyItemSend;
            notifyItemReceived = builder.notifyItemReceived;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public PackType getType() {
            return type;
        }

        /**
         * Getters never return null; there is no presence check, so a receiver cannot tell an
         * absent submessage from an empty one and must go by getType.
         */
        public LoginMobileReq getLoginMobileReq() {
            return loginMobileReq != null ? loginMobileReq : LoginMobileReq.getDefaultInstance();
        }

        public RegisterDeviceReq getRegisterDeviceReq() {
            return registerDeviceReq != null ? registerDeviceReq : RegisterDeviceReq.getDefaultInstance();
        }

        public RegisterDeviceAck getRegisterDeviceAck() {
            return registerDeviceAck != null ? registerDeviceAck : RegisterDeviceAck.getDefaultInstance();
        }

        public NotifyItemSend getNotifyItemSend() {
            return notifyItemSend != null ? notifyItemSend : NotifyItemSend.getDefaultInstance();
        }

        public NotifyItemReceived getNotifyItemReceived() {
            return notifyItemReceived != null ? notifyItemReceived : NotifyItemReceived.getDefaultInstance();
        }

        @Override
        int computeSize() {
            // The type is counted whether or not it is the default, matching writeTo. Example: a
            // bare heartbeat request is computeEnumSize(1, 1) = 2 bytes, tag 0x08 then value 0x01.
            return CodedOutputStream.computeEnumSize(1, type.getNumber()) + sizeOf(2, loginMobileReq)
                    + sizeOf(3, registerDeviceReq) + sizeOf(4, registerDeviceAck) + sizeOf(5, notifyItemSend)
                    + sizeOf(6, notifyItemReceived);
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            // Fields go out in number order; parseFrom accepts them in any order.
            output.writeEnum(1, type.getNumber());
            write(output, 2, loginMobileReq);
            write(output, 3, registerDeviceReq);
            write(output, 4, registerDeviceAck);
            write(output, 5, notifyItemSend);
            write(output, 6, notifyItemReceived);
        }

        /**
         * readTag returns 0 only at the end of input, so this reads until the stream ends; with no
         * length prefix of its own, the stream must hold this one packet and nothing after it.
         */
        public static PackBase parseFrom(InputStream stream) throws IOException {
            return parseFrom(CodedInputStream.newInstance(stream));
        }

        public static PackBase parseFrom(byte data[]) throws IOException {
            return parseFrom(CodedInputStream.newInstance(data));
        }

        /**
         * A field that appears twice replaces the earlier value; a second nested message is parsed
         * afresh, not merged into the first.
         */
        public static PackBase parseFrom(CodedInputStream input) throws IOException {
            Builder builder = new Builder();
            int tag, limit;
            reading:
            while ((tag = input.readTag()) != 0) {
                // A tag is the field number times 8 plus the wire type: 8 is field 1 as a varint,
                // 18 is field 2 length-delimited, and so on up to 50 = 6 × 8 + 2 for field 6.
                switch (tag) {
                    case 8:
                        // an unknown type number leaves the type as it was, as protoc does
                        PackType type = PackType.internalGetValueMap().findValueByNumber(input.readEnum());
                        if (type != null)
                            builder.type = type;
                        break;
                    case 18:
                        // Inside the pushed limit the nested parser's readTag returns 0 at the
                        // message's end, so its checkLastTagWas(0) passes; without popLimit the
                        // outer loop would also stop there and lose the remaining fields.
                        limit = beginNested(input);
                        builder.loginMobileReq = LoginMobileReq.parseFrom(input);
                        input.popLimit(limit);
                        break;
                    case 26:
                        limit = beginNested(input);
                        builder.registerDeviceReq = RegisterDeviceReq.parseFrom(input);
                        input.popLimit(limit);
                        break;
                    case 34:
                        limit = beginNested(input);
                        builder.registerDeviceAck = RegisterDeviceAck.parseFrom(input);
                        input.popLimit(limit);
                        break;
                    case 42:
                        limit = beginNested(input);
                        builder.notifyItemSend = NotifyItemSend.parseFrom(input);
                        input.popLimit(limit);
                        break;
                    case 50:
                        limit = beginNested(input);
                        builder.notifyItemReceived = NotifyItemReceived.parseFrom(input);
                        input.popLimit(limit);
                        break;
                    default:
                        // skipField returns false only for an end-group tag; the loop then stops
                        // and checkLastTagWas(0) below throws, since the last tag read was not 0.
                        if (!input.skipField(tag))
                            break reading;
                }
            }
            input.checkLastTagWas(0);
            return builder.build();
        }

        public static final class Builder {
            /**
             * The default keeps type non-null, which computeSize and writeTo rely on, and makes a
             * builder with no setType build a heartbeat request.
             */
            private PackType type = PackType.Pack_HeartBeatReq;
            private LoginMobileReq loginMobileReq;
            private RegisterDeviceReq registerDeviceReq;
            private RegisterDeviceAck registerDeviceAck;
            private NotifyItemSend notifyItemSend;
            private NotifyItemReceived notifyItemReceived;

            private Builder() {
            }

            /**
             * A builder may build several messages; each build copies the current fields, so later
             * setter calls do not change messages already built.
             */
            public Builder setType(PackType value) {
                type = checkNotNull(value);
                return this;
            }

            public Builder setLoginMobileReq(LoginMobileReq value) {
                loginMobileReq = checkNotNull(value);
                return this;
            }

            public Builder setRegisterDeviceReq(RegisterDeviceReq value) {
                registerDeviceReq = checkNotNull(value);
                return this;
            }

            public Builder setRegisterDeviceAck(RegisterDeviceAck value) {
                registerDeviceAck = checkNotNull(value);
                return this;
            }

            public Builder setNotifyItemSend(NotifyItemSend value) {
                notifyItemSend = checkNotNull(value);
                return this;
            }

            public Builder setNotifyItemReceived(NotifyItemReceived value) {
                notifyItemReceived = checkNotNull(value);
                return this;
            }

            public PackBase build() {
                return new PackBase(this);
            }
        }
    }

    public static final class LoginMobileReq extends Message {
        /**
         * Built once at class load with every field at its default; PackBase returns it when the
         * submessage is absent, and its size is 0.
         */
        private static final LoginMobileReq defaultInstance = new Builder().build();
        private final String deviceID;

        private LoginMobileReq(Builder builder) {
            deviceID = builder.deviceID;
        }

        public static LoginMobileReq getDefaultInstance() {
            return defaultInstance;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public String getDeviceID() {
            return deviceID;
        }

        @Override
        int computeSize() {
            return sizeOf(1, deviceID);
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            write(output, 1, deviceID);
        }

        /**
         * Called inside a limit pushed by PackBase.parseFrom; used alone it reads to the end of
         * the input. Tag 10 is field 1, length-delimited.
         */
        public static LoginMobileReq parseFrom(CodedInputStream input) throws IOException {
            Builder builder = new Builder();
            int tag;
            while ((tag = input.readTag()) != 0) {
                if (tag == 10)
                    builder.deviceID = input.readString();
                else if (!input.skipField(tag))
                    break;
            }
            input.checkLastTagWas(0);
            return builder.build();
        }

        public static final class Builder {
            private String deviceID = "";

            private Builder() {
            }

            public Builder setDeviceID(String value) {
                deviceID = checkNotNull(value);
                return this;
            }

            public LoginMobileReq build() {
                return new LoginMobileReq(this);
            }
        }
    }

    public static final class RegisterDeviceReq extends Message {
        private static final RegisterDeviceReq defaultInstance = new Builder().build();
        private final String deviceID;
        private final String appID;

        private RegisterDeviceReq(Builder builder) {
            deviceID = builder.deviceID;
            appID = builder.appID;
        }

        public static RegisterDeviceReq getDefaultInstance() {
            return defaultInstance;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public String getDeviceID() {
            return deviceID;
        }

        public String getAppID() {
            return appID;
        }

        @Override
        int computeSize() {
            return sizeOf(1, deviceID) + sizeOf(2, appID);
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            write(output, 1, deviceID);
            write(output, 2, appID);
        }

        /**
         * Tag 10 is field 1 and tag 18 is field 2, both length-delimited; other fields are
         * skipped.
         */
        public static RegisterDeviceReq parseFrom(CodedInputStream input) throws IOException {
            Builder builder = new Builder();
            int tag;
            while ((tag = input.readTag()) != 0) {
                if (tag == 10)
                    builder.deviceID = input.readString();
                else if (tag == 18)
                    builder.appID = input.readString();
                else if (!input.skipField(tag))
                    break;
            }
            input.checkLastTagWas(0);
            return builder.build();
        }

        public static final class Builder {
            private String deviceID = "";
            private String appID = "";

            private Builder() {
            }

            public Builder setDeviceID(String value) {
                deviceID = checkNotNull(value);
                return this;
            }

            public Builder setAppID(String value) {
                appID = checkNotNull(value);
                return this;
            }

            public RegisterDeviceReq build() {
                return new RegisterDeviceReq(this);
            }
        }
    }

    public static final class RegisterDeviceAck extends Message {
        private static final RegisterDeviceAck defaultInstance = new Builder().build();
        private final String deviceToken;

        private RegisterDeviceAck(Builder builder) {
            deviceToken = builder.deviceToken;
        }

        public static RegisterDeviceAck getDefaultInstance() {
            return defaultInstance;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public String getDeviceToken() {
            return deviceToken;
        }

        @Override
        int computeSize() {
            return sizeOf(1, deviceToken);
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            write(output, 1, deviceToken);
        }

        /**
         * Runs inside the limit its caller pushed; tag 10 is field 1, length-delimited.
         */
        public static RegisterDeviceAck parseFrom(CodedInputStream input) throws IOException {
            Builder builder = new Builder();
            int tag;
            while ((tag = input.readTag()) != 0) {
                if (tag == 10)
                    builder.deviceToken = input.readString();
                else if (!input.skipField(tag))
                    break;
            }
            input.checkLastTagWas(0);
            return builder.build();
        }

        public static final class Builder {
            private String deviceToken = "";

            private Builder() {
            }

            public Builder setDeviceToken(String value) {
                deviceToken = checkNotNull(value);
                return this;
            }

            public RegisterDeviceAck build() {
                return new RegisterDeviceAck(this);
            }
        }
    }

    public static final class NotifyItemReceived extends Message {
        private static final NotifyItemReceived defaultInstance = new Builder().build();
        private final String appID;
        private final String msgID;

        private NotifyItemReceived(Builder builder) {
            appID = builder.appID;
            msgID = builder.msgID;
        }

        public static NotifyItemReceived getDefaultInstance() {
            return defaultInstance;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public String getAppID() {
            return appID;
        }

        public String getMsgID() {
            return msgID;
        }

        @Override
        int computeSize() {
            return sizeOf(1, appID) + sizeOf(2, msgID);
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            write(output, 1, appID);
            write(output, 2, msgID);
        }

        /**
         * Same shape as the other string-only parsers: tag 10 is appID, tag 18 is msgID.
         */
        public static NotifyItemReceived parseFrom(CodedInputStream input) throws IOException {
            Builder builder = new Builder();
            int tag;
            while ((tag = input.readTag()) != 0) {
                if (tag == 10)
                    builder.appID = input.readString();
                else if (tag == 18)
                    builder.msgID = input.readString();
                else if (!input.skipField(tag))
                    break;
            }
            input.checkLastTagWas(0);
            return builder.build();
        }

        public static final class Builder {
            private String appID = "";
            private String msgID = "";

            private Builder() {
            }

            public Builder setAppID(String value) {
                appID = checkNotNull(value);
                return this;
            }

            public Builder setMsgID(String value) {
                msgID = checkNotNull(value);
                return this;
            }

            public NotifyItemReceived build() {
                return new NotifyItemReceived(this);
            }
        }
    }

    public static final class NotifyItemSend extends Message {
        private static final NotifyItemSend defaultInstance = new Builder().build();
        private final String msgID;
        private final String title;
        private final String content;
        private final int badge;
        /**
         * Null when unset; getCreateTime then returns the default DateTime, whose value is 0.
         */
        private final DateTime createTime;

        private NotifyItemSend(Builder builder) {
            msgID = builder.msgID;
            title = builder.title;
            content = builder.content;
            badge = builder.badge;
            createTime = builder.createTime;
        }

        public static NotifyItemSend getDefaultInstance() {
            return defaultInstance;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public String getMsgID() {
            return msgID;
        }

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }

        public int getBadge() {
            return badge;
        }

        public DateTime getCreateTime() {
            return createTime != null ? createTime : DateTime.getDefaultInstance();
        }

        @Override
        int computeSize() {
            // A zero badge is omitted; int32 is sign-extended to 64 bits on the wire, so a
            // negative badge costs 10 value bytes. Example: badge 3 is 2 bytes, badge -1 is 1 + 10
            // = 11.
            return sizeOf(1, msgID) + sizeOf(2, title) + sizeOf(3, content)
                    + (badge != 0 ? CodedOutputStream.computeInt32Size(4, badge) : 0) + sizeOf(5, createTime);
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            write(output, 1, msgID);
            write(output, 2, title);
            write(output, 3, content);
            if (badge != 0)
                output.writeInt32(4, badge);
            write(output, 5, createTime);
        }

        public static NotifyItemSend parseFrom(CodedInputStream input) throws IOException {
            Builder builder = new Builder();
            int tag;
            reading:
            while ((tag = input.readTag()) != 0) {
                switch (tag) {
                    case 10:
                        builder.msgID = input.readString();
                        break;
                    case 18:
                        builder.title = input.readString();
                        break;
                    case 26:
                        builder.content = input.readString();
                        break;
                    // Tag 32 is field 4 as a varint.
                    case 32:
                        builder.badge = input.readInt32();
                        break;
                    case 42:
                        // Tag 42 is field 5, length-delimited; createTime is parsed inside its own
                        // limit the same way PackBase parses its submessages.
                        int limit = beginNested(input);
                        builder.createTime = DateTime.parseFrom(input);
                        input.popLimit(limit);
                        break;
                    default:
                        if (!input.skipField(tag))
                            break reading;
                }
            }
            input.checkLastTagWas(0);
            return builder.build();
        }

        public static final class Builder {
            private String msgID = "";
            private String title = "";
            private String content = "";
            private int badge;
            private DateTime createTime;

            private Builder() {
            }

            public Builder setMsgID(String value) {
                msgID = checkNotNull(value);
                return this;
            }

            public Builder setTitle(String value) {
                title = checkNotNull(value);
                return this;
            }

            public Builder setContent(String value) {
                content = checkNotNull(value);
                return this;
            }

            public Builder setBadge(int value) {
                badge = value;
                return this;
            }

            public Builder setCreateTime(DateTime value) {
                createTime = checkNotNull(value);
                return this;
            }

            public NotifyItemSend build() {
                return new NotifyItemSend(this);
            }
        }
    }

    /** 时间：自 1970-01-01 UTC 起的毫秒数 */
    public static final class DateTime extends Message {
        private static final DateTime defaultInstance = new Builder().build();
        private final long value;

        private DateTime(Builder builder) {
            value = builder.value;
        }

        public static DateTime getDefaultInstance() {
            return defaultInstance;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public long getValue() {
            return value;
        }

        /**
         * java.util.Date also counts milliseconds from the epoch, so the value passes straight
         * through; the default 0 gives the epoch itself.
         */
        public Date ToDate() {
            return new Date(value);
        }

        @Override
        int computeSize() {
            // Example: value 0 costs nothing, so a default DateTime nested in NotifyItemSend still
            // takes 2 bytes there (tag and zero length); a negative value takes 1 + 10 = 11 bytes.
            return value != 0 ? CodedOutputStream.computeInt64Size(1, value) : 0;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            if (value != 0)
                output.writeInt64(1, value);
        }

        public static DateTime parseFrom(CodedInputStream input) throws IOException {
            Builder builder = new Builder();
            int tag;
            while ((tag = input.readTag()) != 0) {
                // Tag 8 is field 1 as a varint.
                if (tag == 8)
                    builder.value = input.readInt64();
                else if (!input.skipField(tag))
                    break;
            }
            input.checkLastTagWas(0);
            return builder.build();
        }

        public static final class Builder {
            private long value;

            private Builder() {
            }

            /**
             * Any long is accepted, including negative values for instants before the epoch.
             */
            public Builder setValue(long value) {
                this.value = value;
                return this;
            }

            public DateTime build() {
                return new DateTime(this);
            }
        }
    }
}
