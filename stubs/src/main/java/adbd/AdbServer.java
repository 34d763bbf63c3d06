// Stand-in for the device's adbd: a loopback ADB-protocol server that runs each shell: command in a local shell.
package adbd;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

/**
 * Speaks the adb transport over TCP: CNXN, then AUTH (token, RSA signature, or a new public key,
 * which the stand-in accepts as the user tapping "Allow" would), then OPEN/OKAY/WRTE/CLSE streams.
 * {@code shell:<cmd>} runs {@code sh -c <cmd>}, a bare {@code shell:} an interactive {@code sh};
 * stdout and stderr go back on the stream, which closes when the shell exits.
 * Usage: {@code AdbServer [port]} (default 5555), listening on 127.0.0.1.
 */
public final class AdbServer {
    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
            CLSE = 0x45534c43, WRTE = 0x45545257;
    static final int VERSION = 0x01000000, MAX_DATA = 4096;
    static final int AUTH_TOKEN = 1, AUTH_SIGNATURE = 2, AUTH_RSAPUBLICKEY = 3;
    /** adb signs the token as a SHA-1 digest: PKCS#1 v1.5 over this DigestInfo prefix + token. */
    static final byte[] SHA1_DIGEST_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a,
            0x05, 0x00, 0x04, 0x14};
    /** The keys accepted so far (the device's adb_keys). */
    static final Set<PublicKey> acceptedKeys = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        ServerSocket server = bind(args.length > 0 ? Integer.parseInt(args[0]) : 5555);
        System.out.println("adbd stand-in listening on 127.0.0.1:" + server.getLocalPort());
        serve(server);
    }

    /** Listens on 127.0.0.1:port (0 = a free port) and serves it on a daemon thread. */
    public static ServerSocket start(int port) throws IOException {
        ServerSocket server = bind(port);
        Thread thread = new Thread(() -> serve(server), "adbd");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    static ServerSocket bind(int port) throws IOException {
        return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    static void serve(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Thread thread = new Thread(new Connection(server.accept()), "adbd-connection");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException closed) {
                // the server socket was closed
            }
        }
    }

    /** One client connection: its auth state and its open shell streams by local id. */
    static final class Connection implements Runnable {
        final Socket socket;
        final Map<Integer, Shell> shells = new ConcurrentHashMap<>();
        final SecureRandom random = new SecureRandom();
        byte[] token;
        boolean online;
        int nextId = 1;

        Connection(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try (Socket s = socket) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                byte[] header = new byte[24];
                while (true) {
                    in.readFully(header);
                    ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                    int command = h.getInt(), arg0 = h.getInt(), arg1 = h.getInt();
                    byte[] data = new byte[h.getInt()];
                    in.readFully(data);
                    handle(command, arg0, arg1, data);
                }
            } catch (IOException closed) {
                // the client went away
            } finally {
                for (Shell shell : shells.values()) shell.process.destroy();
            }
        }

        void handle(int command, int arg0, int arg1, byte[] data) throws IOException {
            Shell shell = shells.get(arg1);
            if (command == CNXN) {
                sendToken();
            } else if (command == AUTH && arg0 == AUTH_SIGNATURE && verify(data)) {
                connected();
            } else if (command == AUTH && arg0 == AUTH_RSAPUBLICKEY) {
                acceptedKeys.add(parseKey(data));
                connected();
            } else if (command == AUTH) {
                sendToken();
            } else if (command == OPEN && online) {
                open(arg0, new String(data, StandardCharsets.UTF_8).replace("\0", ""));
            } else if (command == OKAY && shell != null) {
                shell.okay.release();
            } else if (command == WRTE && shell != null) {
                OutputStream stdin = shell.process.getOutputStream();
                stdin.write(data);
                stdin.flush();
                send(OKAY, arg1, arg0, new byte[0]);
            } else if (command == CLSE && shells.remove(arg1) != null) {
                shell.process.destroy();
                shell.okay.release();
            }
        }

        void sendToken() throws IOException {
            token = new byte[20];
            random.nextBytes(token);
            send(AUTH, AUTH_TOKEN, 0, token);
        }

        void connected() throws IOException {
            online = true;
            send(CNXN, VERSION, MAX_DATA,
                    "device::ro.product.model=adbd-stand-in;features=\0".getBytes(StandardCharsets.UTF_8));
        }

        boolean verify(byte[] signature) {
            for (PublicKey key : acceptedKeys) {
                try {
                    Signature rsa = Signature.getInstance("NONEwithRSA");
                    rsa.initVerify(key);
                    rsa.update(SHA1_DIGEST_INFO);
                    rsa.update(token);
                    if (rsa.verify(signature)) return true;
                } catch (Exception other) {
                    // not this key
                }
            }
            return false;
        }

        /** adb's public key: base64 of {len, n0inv, n[len], rr[len], e} (little-endian words), then " user@host". */
        static PublicKey parseKey(byte[] data) throws IOException {
            String text = new String(data, StandardCharsets.US_ASCII).replace("\0", "").trim();
            try {
                ByteBuffer b = ByteBuffer.wrap(Base64.getDecoder().decode(text.split(" ")[0]))
                        .order(ByteOrder.LITTLE_ENDIAN);
                int words = b.getInt();
                b.getInt();
                byte[] modulus = new byte[words * 4];
                b.get(modulus);
                b.position(b.position() + words * 4);
                int exponent = b.getInt();
                for (int i = 0; i < modulus.length / 2; i++) {
                    byte t = modulus[i];
                    modulus[i] = modulus[modulus.length - 1 - i];
                    modulus[modulus.length - 1 - i] = t;
                }
                return KeyFactory.getInstance("RSA").generatePublic(
                        new RSAPublicKeySpec(new BigInteger(1, modulus), BigInteger.valueOf(exponent)));
            } catch (Exception e) {
                throw new IOException("bad adb public key", e);
            }
        }

        void open(int remoteId, String destination) throws IOException {
            if (!destination.startsWith("shell:")) {
                send(CLSE, 0, remoteId, new byte[0]);
                return;
            }
            String cmd = destination.substring("shell:".length());
            ProcessBuilder builder = cmd.isEmpty() ? new ProcessBuilder("sh") : new ProcessBuilder("sh", "-c", cmd);
            Process process = builder.redirectErrorStream(true).start();
            if (!cmd.isEmpty()) process.getOutputStream().close();
            int localId = nextId++;
            Shell shell = new Shell(process);
            shells.put(localId, shell);
            send(OKAY, localId, remoteId, new byte[0]);
            Thread pump = new Thread(() -> pump(shell, localId, remoteId), "adbd-shell");
            pump.setDaemon(true);
            pump.start();
        }

        /** Sends the shell's output, one WRTE at a time (each waits for the client's OKAY), then CLSE. */
        void pump(Shell shell, int localId, int remoteId) {
            byte[] buffer = new byte[MAX_DATA];
            try (InputStream out = shell.process.getInputStream()) {
                int n;
                while ((n = out.read(buffer)) > 0 && shells.containsKey(localId)) {
                    send(WRTE, localId, remoteId, Arrays.copyOf(buffer, n));
                    shell.okay.acquire();
                }
                if (shells.remove(localId) != null) send(CLSE, localId, remoteId, new byte[0]);
            } catch (IOException | InterruptedException gone) {
                shell.process.destroy();
            }
        }

        synchronized void send(int command, int arg0, int arg1, byte[] data) throws IOException {
            int checksum = 0;
            for (byte b : data) checksum += b & 0xff;
            ByteBuffer message = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
            message.putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(checksum)
                    .putInt(~command).put(data);
            socket.getOutputStream().write(message.array());
            socket.getOutputStream().flush();
        }
    }

    /** A running shell and the OKAYs the client has sent for its output. */
    static final class Shell {
        final Process process;
        final Semaphore okay = new Semaphore(0);

        Shell(Process process) {
            this.process = process;
        }
    }
}
