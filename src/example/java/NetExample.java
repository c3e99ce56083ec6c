/*
 * Runs a client and then a server against the address in the first argument or a default. The
 * client makes a stateless ADD call, then creates an instance with newInstance, calls ADD on it
 * twice and deletes it. Next, a ServerImpl registers under a path whose last field is replaced by
 * EXAMPLE. A background thread answers one request on that connection, and a second client sends
 * the request. The answering thread starts before the client activates, and it is joined before
 * both sides stop.
 */
import com.elnetec.uniface.net.Configuration;
import com.elnetec.uniface.net.version8.Component;
import com.elnetec.uniface.net.version8.Connection;
import com.elnetec.uniface.net.version8.OperationParameters;
import com.elnetec.uniface.net.version8.Server;
import com.elnetec.uniface.net.version8.ServerImpl;
import com.elnetec.uniface.net.version8.msg.Info;
import com.elnetec.uniface.net.version8.msg.StatelessActivate;

/**
 * Example of the network library's caller: a client that activates components, and a server
 * that answers a request. Start the application server (or its stand-in) first, then:
 * java -cp target/classes NetExample [path]   (path default "TCP:localhost+13001|user|pass|UST")
 */
public class NetExample {

    public static void main(String[] args) throws Exception {
        String path = args.length > 0 ? args[0] : "TCP:localhost+13001|user|pass|UST";

        // The client: a stateless activation, then an instance that keeps its value.
        Configuration configuration = new Configuration("NetExample", 8, path);
        Server server = new Server(configuration);
        Connection con = server.start();
        Component calc = new Component(configuration, con, "CALC");
        OperationParameters in = new OperationParameters();
        in.addParam(1, 20);
        in.addParam(1, 22);
        // The three-argument constructor leaves the component stateless, so this call expects an
        // Info reply.
        System.out.println("CALC.ADD(20, 22) = " + calc.activate("ADD", in).getIntegerParam());

        // Concatenation runs left to right, so newInstance runs before getServerID. The server ID
        // is only set when the return code is 0.
        System.out.println("newInstance: return code " + calc.newInstance() + ", server ID " + calc.getServerID());
        // Runs for values 5 and 7 only.
        for (int value = 5; value <= 7; value += 2) {
            in = new OperationParameters();
            in.addParam(1, value);
            System.out.println("instance ADD(" + value + ") = " + calc.activate("ADD", in).getIntegerParam());
        }
        // Stateful mode ends whatever return code comes back.
        System.out.println("deleteInstance: return code " + calc.deleteInstance());
        server.stop();

        // The server: it registers under its own UST and answers one request sent to that UST.
        String serverPath = path.substring(0, path.lastIndexOf('|') + 1) + "EXAMPLE";
        Configuration serverConfiguration = new Configuration("NetExampleServer", 8, serverPath);
        ServerImpl serverImpl = new ServerImpl(serverConfiguration);
        final Connection serverCon = serverImpl.start();
        System.out.println("ServerImpl: assigned server ID " + serverConfiguration.getServerID());
        Thread answering = new Thread() {
            public void run() {
                try {
                    // Any other first message fails this cast, is printed below, and the client
                    // gets no reply.
                    StatelessActivate request = (StatelessActivate) serverCon.recv();
                    OperationParameters params = new OperationParameters(request);
                    params.getIntegerParam(); // the encoding parameter
                    int value = params.getIntegerParam();
                    System.out.println("ServerImpl: request " + request.getComponentName() + "."
                        + request.getOperationName() + "(" + value + ")");
                    OperationParameters answer = new OperationParameters(request);
                    // For 9 this sends 81.
                    answer.addParam(1, value * value);
                    serverCon.send(new Info(request.getClientIdentification(), answer));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        answering.start();

        Configuration clientConfiguration = new Configuration("NetExample", 8, serverPath);
        Server client = new Server(clientConfiguration);
        in = new OperationParameters();
        in.addParam(1, 9);
        OperationParameters out = new Component(clientConfiguration, client.start(), "SQUARE").activate("OF", in);
        System.out.println("SQUARE.OF(9) answered by the ServerImpl = " + out.getIntegerParam());
        // Waits for the answer thread to finish before either connection stops.
        answering.join();
        client.stop();
        serverImpl.stop();
    }
}
