package app.connect;

import android.content.Intent;

import app.discovery.ComponentQuery;
import io.renbeza.client.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedList;

/**
 * The state of one owner: for HttpServerService the HTTP exchange (its server socket and the
 * status code, reason and body of the answer being made); for a ServiceConnector its connection
 * state (the intents of the payment app's services still to try, how many the last search found,
 * and in detail and payload the component that accepted the client).
 */
public final class ServiceIntentQueue {
    public final Object owner;

    /** The listening socket of the owner, closed to stop it. */
    public volatile Object serverSocket;

    public int code;
    public Object detail;
    public Object payload;

    /** The service intents to bind, first one first. Guarded by this object. */
    public final LinkedList<Intent> pendingIntents = new LinkedList<>();

    /** How many service intents the last reset found. */
    public int count;

    public ServiceIntentQueue(Object owner) {
        this.owner = owner;
    }

    /**
     * Searches the payment app's services anew (through the owning ServiceConnector's component
     * query, for the given target) and makes them the intents to bind. The accepted component is
     * forgotten.
     */
    public void reset(Object target) {
        ServiceConnector connector = (ServiceConnector) this.owner;
        ComponentQuery query = connector.settings.query;
        LinkedList found = query.resolveIntents(target);
        if (target == null) {
            // The named component is only the production app's; the SDK's action and URI find
            // whichever payment app declares them (for ANY, any package), each package once.
            String path = query.queryContext.application.getString(R.string.renbeza__uri_path_transaction);
            for (Object intent : query.resolveIntents(path)) {
                boolean known = false;
                for (Object other : found) {
                    known |= java.util.Objects.equals(((Intent) other).getPackage(), ((Intent) intent).getPackage());
                }
                if (!known) {
                    found.add(intent);
                }
            }
        }
        synchronized (this) {
            pendingIntents.clear();
            pendingIntents.addAll(found);
            count = found.size();
            detail = null;
            payload = null;
        }
    }

    /**
     * The intent that reached the accepting service: later binds go to it only.
     */
    public void process(Object intent) {
        synchronized (this) {
            if (intent != null) {
                pendingIntents.clear();
                pendingIntents.add((Intent) intent);
            }
        }
    }

    /**
     * Reads one line ended by LF or CRLF, without its end. At the end of the stream it returns
     * what was read, so an empty string when nothing was.
     */
    public static String readLine(ServiceIntentQueue exchange, InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            line.write(c);
        }
        byte[] bytes = line.toByteArray();
        int length = bytes.length;
        if (length > 0 && bytes[length - 1] == '\r') {
            length--;
        }
        return new String(bytes, 0, length, StandardCharsets.UTF_8);
    }

    /**
     * The device's IPv4 address on its first interface that is up and not the loopback one;
     * 127.0.0.1 when there is none.
     */
    public String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException ignored) {
        }
        return "127.0.0.1";
    }
}
