package drarolin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * UDP broadcast discovery on port 14675. Requests go to the system properties network.address and
 * network.port (default 255.255.255.255:14675). Two 80-byte buffers are reused and overwritten by
 * every call.
 */
public class network {
    private boolean         PPPoE_Flag = false;
    private byte            buf[] = new byte[80], bufr[] = new byte[80];
    public DatagramPacket   packet = new DatagramPacket(buf, buf.length), packetr = new DatagramPacket(bufr, bufr.length);
    public Inet4Address     iaddr;
    public DatagramSocket   ds;
    public NetworkInterface ni;
    /**
     * Set by search and search_v2 when a device answered; get_bufr then holds its reply.
     */
    public volatile boolean device_found = false;

    public network() {
        try {

            Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
            NetworkInterface ni_temp;

            while (interfaces.hasMoreElements()) {
                ni_temp = (NetworkInterface) interfaces.nextElement();
                // Only interfaces that are up, non-loopback and non-virtual count. A
                // point-to-point link only sets the flag, and the last other match becomes ni.
                if (ni_temp.isUp() && !ni_temp.isLoopback() && !ni_temp.isVirtual()) {
                    if (ni_temp.isPointToPoint()) {
                        PPPoE_Flag = true;
                    } else {
                        ni = ni_temp;
                    }
                }
            }

        } catch(Exception ex) { System.out.println(ex); }

        try {
            Enumeration inetaddrs = ni.getInetAddresses();
            InetAddress  iaddr_temp;

            // Keeps the last IPv4 address of ni and skips IPv6 addresses.
            while (inetaddrs.hasMoreElements()) {
                iaddr_temp = (InetAddress) inetaddrs.nextElement();
                if (!(iaddr_temp instanceof Inet6Address))
                    iaddr = (Inet4Address) iaddr_temp;
            }
        } catch(Exception ex) { System.out.println(ex); }

        try {
            // On a point-to-point link the socket binds to iaddr instead of the wildcard address.
            if (PPPoE_Flag)
                ds = new DatagramSocket(14675, iaddr);
            else
                ds = new DatagramSocket(14675);
            // Broadcast must be enabled before sending to 255.255.255.255.
            ds.setBroadcast(true);
            packet.setAddress(InetAddress.getByName(System.getProperty("network.address", "255.255.255.255")));
            packet.setPort(Integer.parseInt(System.getProperty("network.port", "14675")));
        } catch(Exception ex) { System.out.println(ex); }
    }

    public boolean request() {
        boolean sent = true;
        // Clearing the whole buffer keeps IP, host and group bytes from an earlier set_request out
        // of this request.
        for (byte jj = 0; jj < buf.length; jj++)
            buf[jj] = 0;
        buf[0] = 0x01;
        buf[2] = 0x00;
        try {
            ds.send(packet);
        } catch(IOException ex) {
            System.out.println(ex);
            sent = false;
        }
        return sent;
    }

    public boolean get_response() {
        boolean received = true;
        for (byte jj = 0; jj < bufr.length; jj++) {
            bufr[jj] = 0;
        }
        try {
            // Each receive waits at most 333 ms. The timeout throws, so this returns false, and
            // that is how callers stop collecting replies.
            ds.setSoTimeout(333);
            // Skips any packet whose byte 0 or byte 2 is not 0x01, such as a request, which
            // carries 0x00 at byte 2.
            do {
                ds.receive(packetr);
            } while (bufr[0] != 0x01 || bufr[2] != 0x01);
        } catch(IOException ex) {
            System.out.println(ex);
            received = false;
        }
        return received;
    }

    public boolean set_request(String IP, String Host, String Group) {
        for (byte jj = 0; jj < buf.length; jj++)
            buf[jj] = 0;
        buf[0] = 0x01;
        buf[2] = 0x02;

        // IP octets go to bytes 4..7, host name from byte 8, group from byte 24
        StringTokenizer ST = new StringTokenizer(IP, ".");
        short octet;
        // Expects four dot-separated numbers. Fewer throws NoSuchElementException, and a
        // non-number throws NumberFormatException. The cast keeps the low 8 bits, so 192 becomes
        // (byte)-64.
        octet = Short.parseShort(ST.nextToken());
        buf[4] = (byte)octet ;
        octet = Short.parseShort(ST.nextToken());
        buf[5] = (byte)octet ;
        octet = Short.parseShort(ST.nextToken());
        buf[6] = (byte)octet ;
        octet = Short.parseShort(ST.nextToken());
        buf[7] = (byte)octet ;

        // Host bytes use the platform charset and fill bytes 8..23. A name longer than 16 bytes
        // runs into the group area, where the group copy overwrites it.
        byte[] temp = Host.getBytes();
        for (byte jj = 0; jj < temp.length; jj++) {
            buf[jj + 8] = temp[jj];
        }

        // The group fills bytes 24..79, so more than 56 bytes throws
        // ArrayIndexOutOfBoundsException.
        temp = Group.getBytes();
        for (byte jj = 0; jj < temp.length; jj++) {
            buf[jj + 24] = temp[jj];
        }
        boolean sent;
        try {
            ds.send(packet);
            sent = true;
        } catch(IOException ex) {
            System.out.println(ex);
            sent = false;
        }
        return sent;
    }

    /**
     * Runs the request rounds numbered first..last (three in all, 0..2) and stops at the first
     * reply, which stays in the receive buffer. Rounds 0 and 1 are followed by a 100 ms pause.
     */
    public void search(int first, int last) {
        for (int i = first; i <= last; i++) {
            if (request() && get_response()) {
                device_found = true;
                return;
            }
            pause(i);
        }
    }

    /**
     * Three request rounds, collecting replies until one names device (bytes 8..23), which stays
     * in the receive buffer.
     */
    public void search_v2(String device) {
        for (int i = 0; i < 3; i++) {
            if (request()) {
                while (get_response()) {
                    if (new String(bufr, 8, 16).trim().equals(device)) {
                        device_found = true;
                        return;
                    }
                }
            }
            pause(i);
        }
    }

    // Wait 100 msec for next search, after rounds 0 and 1
    private void pause(int round) {
        if (round < 2) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) { System.out.println(ex); }
        }
    }

    /**
     * Gives the receive packet a fresh buffer, which get_bufr then returns.
     */
    public void set_bufr(byte[] b) {
        bufr = b;
        packetr.setData(bufr);
    }

    /**
     * Returns the live receive buffer, so the next get_response changes its content.
     */
    public byte[] get_bufr() {
        return bufr;
    }
}
