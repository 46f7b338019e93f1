// Stands in for the input injector that the app's ApkIO reaches at 127.0.0.1:25112: for each
// connection it reads the calls (method name as writeUTF, parameter types as Class[], arguments as
// Object[], Java serialization) and prints each one. JDK only; run: java stubs/Injector.java
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class Injector {
    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(25112, 5, InetAddress.getLoopbackAddress())) {
            System.out.println("injector: listening on 127.0.0.1:25112");
            while (true) {
                try (Socket s = server.accept(); ObjectInputStream in = new ObjectInputStream(s.getInputStream())) {
                    System.out.println("injector: client connected");
                    while (true) {
                        String method = in.readUTF();
                        Class<?>[] types = (Class<?>[]) in.readObject();
                        Object[] values = (Object[]) in.readObject();
                        System.out.println("injector: " + method + Arrays.toString(types) + " " + Arrays.toString(values));
                    }
                } catch (java.io.IOException e) {
                    System.out.println("injector: client closed");
                }
            }
        }
    }
}
