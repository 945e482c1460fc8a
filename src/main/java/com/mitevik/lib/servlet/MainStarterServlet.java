/*
 * Runs helper programs inside the servlet container and coordinates its shutdown. On init,
 * numbered init parameters name classes whose static main is called, each on its own thread:
 * mainClassN with arguments mainClassNArg1, mainClassNArg2 and so on, then webMainClassN whose
 * main receives this servlet. A static watcher reads Tomcat's bootstrap state through reflection
 * and logs connectors that end up FAILED. A static count of started web contexts, with a
 * priority-ordered queue of stop handlers, decides when the last context has stopped, runs the
 * handlers and exits the process.
 */
package com.mitevik.lib.servlet;

import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lib.util.NoSysExitSecurityManager;
import com.mitevik.lib.util.Pair;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.catalina.LifecycleState;
import org.apache.catalina.Service;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Bootstrap;
import org.apache.catalina.startup.Catalina;
import org.apache.coyote.AbstractProtocol;
import org.apache.tomcat.util.net.AbstractEndpoint;

public class MainStarterServlet extends HttpServlet
{
	/**
	 * The String array signature is used for mainClassN entries, the HttpServlet one for
	 * webMainClassN entries.
	 */
	private static final Class<?>[] MAIN_METHOD_PARAMETER_TYPES = {String[].class};
	private static final Class<?>[] WEB_MAIN_METHOD_PARAMETER_TYPES = {HttpServlet.class};

	@Override
	public void init()
		throws ServletException
	{
		ServletConfig config = getServletConfig();
		int i = 1;
		String className;
		// Indices must run without gaps from 1: with mainClass1 and mainClass3 set, only
		// mainClass1 is started. Argument numbering stops the same way.
		while ((className = config.getInitParameter("mainClass" + i)) != null)
		{
			int j = 1;
			Vector<String> args = new Vector<String>();
			String arg;
			while ((arg = config.getInitParameter("mainClass" + i + "Arg" + j)) != null)
			{
				args.add(arg);
				j++;
			}

			final String classNameFinal = className;
			final String[] argsFinal = args.toArray(new String[args.size()]);
			startThread(classNameFinal, argsFinal);

			i++;
		}

		i = 1;
		while ((className = config.getInitParameter("webMainClass" + i)) != null)
		{
			startThread(className, null);

			i++;
		}
	}

	private void startThread(final String className, final String[] argsFinal)
	{
		new Thread("MainStarterServlet")
		{
			@Override
			public void run()
			{
				try
				{
					// A null argument array marks a web main. The class is loaded and initialized
					// through the system class loader; lookup or main failures are caught below
					// and only printed, so they never abort init.
					Method m = Class.forName(className, true, ClassLoader.getSystemClassLoader()).getMethod("main", argsFinal != null ? MAIN_METHOD_PARAMETER_TYPES : WEB_MAIN_METHOD_PARAMETER_TYPES);
					System.out.print("Calling " + className + ".main(");
					if (argsFinal != null)
					{
						for (int i=0;i<argsFinal.length;i++)
						{
							System.out.print((i > 0 ? ", " : "") + argsFinal[i]);
						}
					}
					System.out.println(')');
					// main is static, so the target is null; the explicit Object array makes the
					// String array a single argument.
					m.invoke(null, new Object[] {argsFinal != null ? argsFinal : (Object)MainStarterServlet.this});
				}
				catch (Throwable th)
				{
					System.out.println("MainStartServlet thread encountered exception:");
					th.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Starts a thread that watches the connectors of the embedded tomcat and logs each connector
	 * that fails to start.
	 */
	public static void logFailedConnectors(final EMailNotifyLogger pLog)
	{
		new Thread(() -> {
			try
			{
				// Private Tomcat fields lead to the running Catalina instance and each protocol
				// handler's endpoint; a missing field or denied access ends this thread with an
				// Error.
				Field m = Bootstrap.class.getDeclaredField("daemon");
				m.setAccessible(true);
				Bootstrap daemon = (Bootstrap) m.get(null);

				m = Bootstrap.class.getDeclaredField("catalinaDaemon");
				m.setAccessible(true);
				Catalina catalina = (Catalina) m.get(daemon);

				m = AbstractProtocol.class.getDeclaredField("endpoint");
				m.setAccessible(true);

				// Names are taken once here, so connectors added later are never watched; a null
				// endpoint address is named localhost.
				TreeSet<String> connectorList = new TreeSet<String>();

				Service[] services = catalina.getServer().findServices();
				for (int i = 0, length = services.length; i < length; i++)
				{
					Connector[] connectors = services[i].findConnectors();
					for (Connector connector : connectors)
					{
						AbstractEndpoint<?> endpoint = (AbstractEndpoint<?>) m.get(connector.getProtocolHandler());
						connectorList.add((endpoint.getAddress() == null ? "localhost" : endpoint.getAddress().getHostAddress()) + ':' + connector.getPort());
					}
				}

				while (true)
				{
					services = catalina.getServer().findServices();
					for (int i = 0, length = services.length; i < length; i++)
					{
						Connector[] connectors = services[i].findConnectors();
						for (Connector connector : connectors)
						{
							AbstractEndpoint<?> endpoint = (AbstractEndpoint<?>) m.get(connector.getProtocolHandler());
							String connectorName = (endpoint.getAddress() == null ? "localhost" : endpoint.getAddress().getHostAddress()) + ':' + connector.getPort();

							// A connector in any state other than STARTED or FAILED stays in the
							// set and is checked again after the one second sleep. Both outcomes
							// remove it, only FAILED is logged, and the thread ends once the set
							// is empty.
							if (connectorList.contains(connectorName))
							{
								LifecycleState state = connector.getState();
								if (state == LifecycleState.STARTED)
								{
									connectorList.remove(connectorName);
								}
								else if (state == LifecycleState.FAILED)
								{
									connectorList.remove(connectorName);

									pLog.logAndNotify("WARNING: The connector for " + connector.getScheme() + "://" + connectorName + " could not be started.\nBrowser access will not be possible using this address and port.\n" +
											"A possible reason for this could be, that the port is already in use by another process.");
								}

								if (connectorList.isEmpty())
								{
									return;
								}
							}
						}
					}

					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
					}
				}
			}
			catch (NoSuchFieldException | IllegalAccessException e)
			{
				throw new Error(e);
			}
		}).start();
	}

	private static int sContextsStartedCount;
	private static LinkedList<Pair<Integer, ContextStopHandler>> sContextStopQueue = new LinkedList<Pair<Integer, ContextStopHandler>>();

	public static interface ContextStopHandler
	{
		/**
		 * Called when the last running web context has stopped, before the system exits.
		 */
		void contextStopped();
	}

	/**
	 * To be called when the web context starts.
	 */
	public static synchronized void contextStarted()
	{
		sContextsStartedCount++;
	}

	/**
	 * To be called when the web context stops. When the last context stops, all registered
	 * StopHandlers are called in order of ascending priority and the system exits.
	 *
	 * @param pStopPriority the StopHandler with the lowest priority will be called first.
	 * @param pStopHandler
	 */
	public static synchronized void contextStopped(int pStopPriority, ContextStopHandler pStopHandler)
	{
		int i = 0;

		// The handler goes after every entry whose priority is not greater, so equal priorities
		// keep call order: inserting 3 into 1, 3, 5 stops at index 2 and gives 1, 3, 3, 5.
		while (i < sContextStopQueue.size())
		{
			Pair<Integer, ContextStopHandler> current = sContextStopQueue.get(i);

			if (current.mFirst > pStopPriority)
			{
				break;
			}

			i++;
		}

		sContextStopQueue.add(i, new Pair<Integer, ContextStopHandler>(pStopPriority, pStopHandler));

		sContextsStartedCount--;

		// Handlers only run once the count reaches exactly zero.
		if (sContextsStartedCount == 0)
		{
			try
			{
				for (Pair<Integer, ContextStopHandler> p : sContextStopQueue)
				{
					try
					{
						// A throwing handler is ignored so later handlers still run.
						p.mSecond.contextStopped();
					}
					catch (Throwable th)
					{
					}
				}

				Thread.sleep(3000);
			}
			catch (InterruptedException e)
			{
			}
			finally
			{
				// Runs even if the sleep is interrupted; a NoSysExitSecurityManager receives the
				// exit through its doSystemExit instead of System.exit.
				SecurityManager securityManager = System.getSecurityManager();
				if (securityManager instanceof NoSysExitSecurityManager)
				{
					((NoSysExitSecurityManager) securityManager).doSystemExit(0);
				}
				else
				{
					System.exit(0);
				}
			}
		}
	}
}
