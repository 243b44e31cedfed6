package example;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import lanvovia.supervisor.Supervisor;

/**
 * 例のサイトを組み込みJettyで起動します(引数はポート番号、省略時は8080)。
 */
public class Main {
	/**
	 * サイトを /app/* に置いたサーバを起動します。
	 */
	static public Server start(int port, Supervisor site) throws Exception
	{
		Server server = new Server(port);
		// RequestParameter.getSession needs servlet sessions, which SESSIONS enables.
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addServlet(new ServletHolder(site), "/app/*");
		server.setHandler(context);
		server.start();
		return server;
	}

	/**
	 * 起動して終了まで待ちます。
	 */
	static public void main(String args[]) throws Exception
	{
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, new Site()).join();
	}
}
