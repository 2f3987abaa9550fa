/*
 * Starts the stand-in servers on loopback ports and prints the settings that point the module at them:
 *   StubServers [algorithmPort [elasticsearchPort]]     (defaults 18080 and 19200; 0 takes a free port)
 */
package cvpstub;

public class StubServers {

    public static void main(String[] args) throws Exception {
        AlgoServer algo = AlgoServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        EsServer es = EsServer.start(args.length > 1 ? Integer.parseInt(args[1]) : 19200);
        System.out.println("-Dcvp.ocr.service.host=http://127.0.0.1:" + algo.getPort());
        System.out.println("-Delasticsearch.server.cvpsearch=$'ip=127.0.0.1\\nport=" + es.getPort() + "'");
        Thread.currentThread().join();
    }
}
