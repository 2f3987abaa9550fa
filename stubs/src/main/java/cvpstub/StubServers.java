/*
 * Starts the stand-in servers on loopback ports and prints the settings that point the module at them:
 *   StubServers [algorithmPort]     (default 18080; 0 takes a free port)
 */
package cvpstub;

public class StubServers {

    public static void main(String[] args) throws Exception {
        AlgoServer algo = AlgoServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("-Dcvp.ocr.service.host=http://127.0.0.1:" + algo.getPort());
        Thread.currentThread().join();
    }
}
