package com.tj.app.diallauncher.uuid;

public class UUID {
    // Returns the part after "uuid:" up to an optional "::" suffix, or null if absent.
    public static String getUuid(String usn) {
        String s = null;

        if (usn != null) {
            String UUID = "uuid:";
            // The first match wins, and any text before "uuid:" is dropped.
            int pos = usn.indexOf(UUID);
            if (pos >= 0) {
                s = usn.substring(pos + UUID.length());
                // Searched after the prefix only, so "uuid:abc::upnp:rootdevice" yields "abc".
                pos = s.indexOf("::");
                if (pos >= 0) {
                    s = s.substring(0, pos);
                }
            }
        }

        return s;
    }
}
