package se.pridatra.lp.util;

import se.pridatra.lp.route.RouteJunction;

/**
 * Encodes route maneuvers as sequences of indexes into the keyword table and hands them
 * to the device-specific implementation for sending.
 */
public abstract class NavCommandEncoder
{
    /**
     * @return the encoder used on this device
     */
    public static NavCommandEncoder create()
    {
        // Always returns the default implementation.
        return new DefaultNavCommandEncoder();
    }

    /**
     * Encoded bytes are indexes into this table, so entries must keep their positions. For
     * example, 23 is "in", 33 is "then" and 52 is "naviBeep".
     */
    protected static final String keywords[] = {
            "30", "50", "70", "100", "150", "200", "300", "400", "500", "600",
            "1", "1point5",
            "1st", "2nd", "3rd", "4th", "5th", "6th", "7th", "8th",
            "exit", "meters", "kilometer", "in",
            "turn", "bear", "keep", "left", "right",
            "performU", "toExitMotorway", "mergeOntoMotorway", "toDestination", "then",
            "atRoundabout", "embarkFerry", "youHaveReachedYourDestination", "take",
            "forkOnThe",
            "wrongWayBeep", "signBeep", "speedCamera", "silent", "special1", "special2", "special3", "special4", "special5", "special6", "special7", "special8", "special9",
            "naviBeep", "naviBeep2",
            "roaming", "trafficInfo"
    };

    protected NavCommandEncoder()
    {
    }

    /**
     * @return true if the adapter is occupied; sendSingle and sendTwo do nothing then
     */
    public abstract boolean isBusy();

    public void flush()
    {
    }

    /* Send methods */

    /**
     * Sends a single keyword directly.
     *
     * @param onlyIfReady if not 0, nothing is sent while {@link #isBusy()} returns true
     */
    public boolean sendCommand(byte value, byte onlyIfReady)
    {
        // Returns false when nothing is sent. With onlyIfReady set to 0, the command is sent
        // regardless.
        if (onlyIfReady != 0 && isBusy()) return false;
        // Only the first byte of the buffer is sent.
        byte[] buf = new byte[3];
        buf[0] = value;
        send(buf, 1);
        return true;
    }

    public void sendBeep(boolean naviBeep)
    {
        sendCommand(naviBeep ? (byte) 52 : (byte) 53, (byte) 0); // naviBeep or naviBeep2
    }

    /**
     * Sends a single maneuver
     */
    public void sendSingle(RouteJunction curSeg)
    {
        // Returns without sending while isBusy() is true.
        if (isBusy()) return;

        // In beep-only mode a single maneuver becomes naviBeep2; the two-maneuver methods and
        // sendRoute send naviBeep instead.
        if (se.pridatra.lp.Settings.beepOnly)
        {
            sendBeep(false);
            return;
        }
        // 25 bytes holds two maneuvers, since each encodeRoute writes at most 9 bytes: "then",
        // "in", two distance bytes and five maneuver bytes.
        byte[] buf = new byte[25];
        int n = 0;
        n = encodeRoute(buf, n, 0, curSeg, false);

        // Maneuver types without keywords encode nothing when there is no distance, and then
        // nothing is sent.
        if (n > 0)
        {
            send(buf, n);
        }
    }

    /**
     * Sends two maneuvers: one is current and second is next
     */
    public void sendRoutePair(RouteJunction curSeg, int distanceToCurSeg, RouteJunction nextSeg)
    {
        if (se.pridatra.lp.Settings.beepOnly)
        {
            sendBeep(true);
            return;
        }
        byte[] buf = new byte[25];
        int n = 0;
        n = encodeRoute(buf, n, distanceToCurSeg, curSeg, false); // append first part
        n = encodeRoute(buf, n, 0, nextSeg, true); // then the second part, then send
        send(buf, n);
    }

    /**
     * Sends two maneuvers without a distance
     */
    public void sendTwo(RouteJunction curSeg, RouteJunction nextSeg)
    {
        if (isBusy()) return;

        if (se.pridatra.lp.Settings.beepOnly)
        {
            sendBeep(true);
            return;
        }

        byte[] buf = new byte[25];
        int n = 0;
        n = encodeRoute(buf, n, 0, curSeg, false); // append first part
        n = encodeRoute(buf, n, 0, nextSeg, true); // then the second part, then send
        send(buf, n);
    }

    /**
     * Sends a segment of route.
     *
     * @param seg      the segment to send
     * @param distance distance to the segment
     */
    public void sendRoute(RouteJunction seg, int distance)
    {
        if (se.pridatra.lp.Settings.beepOnly)
        {
            sendBeep(true);
            return;
        }
        byte[] buf = new byte[25];
        int n = 0;
        n = encodeRoute(buf, n, distance, seg, false);
        send(buf, n);
    }

    /**
     * @param distance distance to the segment, or 0 to encode the maneuver only
     * @param seg      the segment to encode
     * @param second   true if encoding the second of two segments
     */
    private int encodeRoute(byte[] buf, int n, int distance, RouteJunction seg, boolean second)
    {
        // A distance of 0 means no distance words, so an actual distance of 0 cannot be encoded.
        boolean distant = distance != 0;
        // Type 44 gets no "in", and its distance uses the alternative unit bytes.
        boolean toDestination = seg.getType() == 44;
        // needsNewSegment always returns true, so the second maneuver always starts with "then".
        if (second && needsNewSegment(seg, distant))
            buf[n++] = 33; // "then"

        if (!toDestination && distant) buf[n++] = 23; // "in"
        if (distant) n = encodeDistanceCode(buf, n, distance, toDestination);
        n = encodeManeuver(buf, n, seg, distant, second);
        return n;
    }

    private boolean needsNewSegment(RouteJunction seg, boolean distant)
    {
        return true;
    }

    /**
     * Encodes the distance to the segment.
     */
    private int encodeDistanceCode(byte[] buf, int n, int distance, boolean toDestination)
    {
        // Distances round down to the next listed step. 1000 gives 10, 22 ("1" "kilometer"), 1300
        // gives "1point5", 250 gives 5, 21 ("200" "meters"), and anything under 50 gives "30".
        if (distance > 1200)
        {
            buf[n++] = (byte) 11;
            // When toDestination is set, 43 and 44 are used in place
            // of the kilometer and meter bytes.
            buf[n++] = (byte) (toDestination ? 43 : 22); // kilometer
        }
        else if (distance > 900)
        {
            buf[n++] = (byte) 10;
            buf[n++] = (byte) (toDestination ? 43 : 22); // kilometer
        }
        else
        {
            if (distance >= 600) buf[n++] = (byte) 9;
            else if (distance >= 500) buf[n++] = (byte) 8;
            else if (distance >= 400) buf[n++] = (byte) 7;
            else if (distance >= 300) buf[n++] = (byte) 6;
            else if (distance >= 200) buf[n++] = (byte) 5;
            else if (distance >= 150) buf[n++] = (byte) 4;
            else if (distance >= 100) buf[n++] = (byte) 3;
            else if (distance >= 70) buf[n++] = (byte) 2;
            else if (distance >= 50) buf[n++] = (byte) 1;
            else buf[n++] = (byte) 0; // 30 meters
            buf[n++] = (byte) (toDestination ? 44 : 21); // meters
        }
        return n;
    }

    /**
     * Encode maneuver type
     */
    private int encodeManeuver(byte[] buf, int n, RouteJunction seg, boolean fromDistance, boolean second)
    {
        // Side 2 means right; any other value gives left.
        boolean rh = seg.getSide() == 2;
        switch (seg.getType())
        {
            case 4:
                buf[n++] = (byte) (rh ? 28 : 27); // right or left
                buf[n++] = (byte) 24; // turn
                break;

            case 8:
            case 16:
                buf[n++] = (byte) (rh ? 28 : 27);
                buf[n++] = (byte) 25; // bear
                break;

            case 12:
                buf[n++] = (byte) 31;
                break;

            case 20:
            case 24:
                buf[n++] = (byte) (rh ? 28 : 27);
                buf[n++] = (byte) 31;
                buf[n++] = (byte) 30;
                break;

            case 28:
                buf[n++] = (byte) 29;
                break;

            case 32:
                if (fromDistance || second)
                    buf[n++] = 34; // at the roundabout
                buf[n++] = 37; // take
                // 11 + exitIndex selects the ordinal, so exitIndex 1 gives 12, "1st".
                buf[n++] = (byte) (11 + seg.exitIndex);
                buf[n++] = 20; // exit
                buf[n++] = 45;
                break;

            case 36:
            {
                int exitNumber = seg.exitIndex;
                int exitCount = seg.exitCount;
                // The fork is counted from the nearer side. With 4 branches and a left side,
                // exitIndex 0 gives "1st", left; exitIndex 2 gives ordinal 4 - 2 = 2, "2nd",
                // right.
                boolean reverse = exitNumber + 1 > (exitCount + (rh ? 0 : 1)) / 2;
                int ordinal = reverse ? exitCount - exitNumber : exitNumber + 1;
                buf[n++] = (byte) 37; // take
                buf[n++] = (byte) (11 + ordinal); // ordinal
                buf[n++] = (byte) 38; // fork on the
                buf[n++] = (byte) (reverse ? 28 : 27); // right or left
                buf[n++] = (byte) 45;
                break;
            }

            case 44:
                // With a distance the keyword is "toDestination", otherwise
                // "youHaveReachedYourDestination".
                buf[n++] = (byte) (fromDistance ? 32 : 36);
                break;

            case 56:
                buf[n++] = (byte) 35;
                break;

            // Other types add no maneuver bytes.
            default:
                break;
        }
        return n;
    }

    /**
     * @param buf bytes to send
     * @param n   number of bytes to send
     */
    protected abstract void send(byte[] buf, int n);

    /**
     * @return estimated length of the encoded maneuver
     */
    public int sizeOf(RouteJunction seg, boolean distant, boolean isFirst)
    {
        // Counts bytes roughly as encodeRoute writes them, with 3 for a distance. For example,
        // type 4 with a distance and isFirst set gives 1 + 3 + 2 + 1 = 7.
        int n = 0;
        if (isFirst) n++;
        if (distant) n += 3;
        switch (seg.getType())
        {
            case 12:
            case 28:
                n++;
                break;
            case 20:
            case 24:
                n += 3;
                break;
            case 32:
                n += isFirst ? 3 : 4;
                break;
            case 36:
                n += 4;
                break;
            case 44:
                n += isFirst ? -1 : 1;
                break;
            default:
                n += 2;
                break;
        }
        // One more byte is always added at the end.
        n++;
        return n;
    }

}
