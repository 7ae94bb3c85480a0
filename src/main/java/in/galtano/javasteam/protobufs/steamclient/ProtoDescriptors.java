/*
 * Static helpers with no shared state, so calls can come in any order. One unwraps a packet into
 * its protobuf body through ClientMsgProtobuf. A family of lookups each reads an indexed entry
 * from one generated descriptor class. A set of string builders joins prefixes, numbers and text.
 * One maps the integers 1 to 9 to alignment names.
 */
package in.galtano.javasteam.protobufs.steamclient;

import com.google.protobuf.s2_2;

import in.galtano.javasteam.base.ClientMsgProtobuf;
import in.galtano.javasteam.base.IPacketMsg;
import in.galtano.javasteam.protobufs.webui.ServiceClientcomm;

public abstract class ProtoDescriptors {
    /**
     * Builds a ClientMsgProtobuf around the packet for the given message class only to read its
     * body, so the wrapper itself is discarded.
     */
    public static s2_2 bodyOf(Class type, IPacketMsg packetMsg) {
        return new ClientMsgProtobuf<>(type, packetMsg).getBody();
    }

    public static Object clientServerEntry(int index) {
        // Every *Entry method below repeats this pattern against a different generated descriptor
        // class, passing index straight through with no range check of its own.
        return SteammessagesClientserver.getDescriptor().n().get(index);
    }

    /**
     * Concatenates in the order prefix, first, separator, second: (3, 7, "v", ".") yields "v3.7".
     */
    public static String joinIntsWithSeparator(int first, int second, String prefix, String separator) {
        return prefix
            + first
            + separator
            + second;
    }

    /**
     * appendInt(42, "id:") yields "id:42"; appendLong works the same way for long values.
     */
    public static String appendInt(int value, String prefix) {
        return prefix
            + value;
    }

    public static String appendLong(long value, String prefix) {
        return prefix
            + value;
    }

    public static String JoinStringStringString(String first, String second) {
        return first
            + second;
    }

    /**
     * Appends to the caller's builder rather than a copy, so the builder keeps index and depth
     * afterwards and repeated calls accumulate text.
     */
    public static String JoinStringAndStringAndString(StringBuilder stringBuilder, long index, String depth) {
        stringBuilder.append(index);
        stringBuilder.append(depth);
        return stringBuilder.toString();
    }

    /**
     * Also mutates the supplied builder, appending locale then country before returning its full
     * contents.
     */
    public static String JoinStringStringStringString(StringBuilder stringBuilder, String locale, String country) {
        stringBuilder.append(locale);
        stringBuilder.append(country);
        return stringBuilder.toString();
    }

    /**
     * Returns the builder itself rather than a String so callers can keep appending: ("a", 5, "b")
     * holds "a5b".
     */
    public static StringBuilder builderOf(String prefix, long index, String depth) {
        StringBuilder builder = new StringBuilder(prefix);
        builder.append(index);
        builder.append(depth);
        return builder;
    }

    public static Object clientServer2Entry(int index) {
        return SteammessagesClientserver2.getDescriptor().n().get(index);
    }

    /**
     * Gives the same text as depth + child.
     */
    public static String concat(String depth, String child) {
        return new StringBuilder(depth).append(child).toString();
    }

    public static Object playerEntry(int index) {
        return SteammessagesPlayerSteamclient.getDescriptor().n().get(index);
    }

    public static Object publishedFileEntry(int index) {
        return SteammessagesPublishedfileSteamclient.getDescriptor().n().get(index);
    }

    public static Object remoteClientServiceEntry(int index) {
        return SteammessagesRemoteclientServiceMessages.getDescriptor().n().get(index);
    }

    public static Object userAccountEntry(int index) {
        return SteammessagesUseraccountSteamclient.getDescriptor().n().get(index);
    }

    public static Object clientCommEntry(int index) {
        return ServiceClientcomm.getDescriptor().n().get(index);
    }

    public static Object friendsEntry(int index) {
        return SteammessagesClientserverFriends.getDescriptor().n().get(index);
    }

    public static Object mmsEntry(int index) {
        return SteammessagesClientserverMms.getDescriptor().n().get(index);
    }

    public static Object ucmEntry(int index) {
        return SteammessagesClientserverUcm.getDescriptor().n().get(index);
    }

    public static Object cloudEntry(int index) {
        return SteammessagesCloudSteamclient.getDescriptor().n().get(index);
    }

    public static Object contentSystemEntry(int index) {
        return SteammessagesContentsystemSteamclient.getDescriptor().n().get(index);
    }

    public static Object familyGroupsEntry(int index) {
        return SteammessagesFamilygroupsSteamclient.getDescriptor().n().get(index);
    }

    public static Object inventoryEntry(int index) {
        return SteammessagesInventorySteamclient.getDescriptor().n().get(index);
    }

    public static Object parentalEntry(int index) {
        return SteammessagesParentalSteamclient.getDescriptor().n().get(index);
    }

    /**
     * Numbering starts at 1, so 0 is not mapped: 3 yields "TOP" and 9 yields "CENTER_Y".
     */
    public static String alignmentFromInt(int i) {
        if (i == 1) {
            return "NONE";
        } else if (i == 2) {
            return "LEFT";
        } else if (i == 3) {
            return "TOP";
        } else if (i == 4) {
            return "RIGHT";
        } else if (i == 5) {
            return "BOTTOM";
        } else if (i == 6) {
            return "BASELINE";
        } else if (i == 7) {
            return "CENTER";
        } else if (i == 8) {
            return "CENTER_X";
        } else if (i == 9) {
            return "CENTER_Y";
        }
        // Any other value fails with a NullPointerException.
        throw null;
    }
}
