// Stand-in for the media server: serves HTTP providers at their paths on a port of 127.0.0.1 (the JDK's HTTP server)
package com.lanteza.wms.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.vhost.IVHost;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class HTTPProviderServer
{
	private final IVHost vhost;
	private final HttpServer server;

	/**
	 * Listens on 127.0.0.1:port (0 takes a free port); requests run on the vhost's handler pool.
	 */
	public HTTPProviderServer(IVHost vhost, int port) throws IOException
	{
		this.vhost = vhost;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(vhost.getHandlerThreadPool()::execute);
		server.start();
	}

	/**
	 * Maps the path to a new provider of the named class, set up with the properties.
	 */
	public void addProvider(String path, String className, WMSProperties properties) throws Exception
	{
		HTTProvider2Base provider = (HTTProvider2Base)Class.forName(className).getDeclaredConstructor().newInstance();
		provider.setProperties(properties);
		server.createContext(path, exchange -> handle(provider, exchange));
	}

	/**
	 * The provider writes into a buffer; its response code (200 unless set) and body are sent once it returns.
	 */
	private void handle(HTTProvider2Base provider, HttpExchange exchange) throws IOException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int[] code = {200};
		provider.onHTTPRequest(vhost, () -> exchange.getRequestURI().getRawQuery(), new IHTTPResponse()
		{
			public void setHeader(String name, String value)
			{
				exchange.getResponseHeaders().set(name, value);
			}

			public void setResponseCode(int responseCode)
			{
				code[0] = responseCode;
			}

			public OutputStream getOutputStream()
			{
				return body;
			}
		});
		exchange.sendResponseHeaders(code[0], body.size() > 0 ? body.size() : -1);
		body.writeTo(exchange.getResponseBody());
		exchange.close();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}
}
