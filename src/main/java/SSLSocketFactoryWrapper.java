/*
 * An SSLSocketFactory that hands every call on to the factory it wraps and enables TLSv1.2 on each
 * SSLSocket that it creates. connect installs it as the default factory of HttpsURLConnection.
 */
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SSLSocketFactoryWrapper extends SSLSocketFactory {

	private final SSLSocketFactory m_factory;

	public SSLSocketFactoryWrapper(SSLSocketFactory factory)
	{
		m_factory = factory;
	}

	//	Sets the protocols of a socket made by the wrapped factory to TLSv1.2
	private Socket SetProtocols(Socket socket)
	{
		if ( socket instanceof SSLSocket )
			((SSLSocket) socket).setEnabledProtocols(new String[] {"TLSv1.2"});
		return socket;
	}

	@Override
	public String[] getDefaultCipherSuites()
	{
		return m_factory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites()
	{
		return m_factory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException
	{
		return SetProtocols(m_factory.createSocket());
	}

	@Override
	public Socket createSocket(Socket socket, String strHost, int nPort, boolean bAutoClose) throws IOException
	{
		return SetProtocols(m_factory.createSocket(socket, strHost, nPort, bAutoClose));
	}

	@Override
	public Socket createSocket(String strHost, int nPort) throws IOException
	{
		return SetProtocols(m_factory.createSocket(strHost, nPort));
	}

	@Override
	public Socket createSocket(String strHost, int nPort, InetAddress localHost, int nLocalPort) throws IOException
	{
		return SetProtocols(m_factory.createSocket(strHost, nPort, localHost, nLocalPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int nPort) throws IOException
	{
		return SetProtocols(m_factory.createSocket(host, nPort));
	}

	@Override
	public Socket createSocket(InetAddress address, int nPort, InetAddress localAddress, int nLocalPort) throws IOException
	{
		return SetProtocols(m_factory.createSocket(address, nPort, localAddress, nLocalPort));
	}
}
