/*
 * Stand-in for the tax-filing web services that FTSubmit posts to (the CRA and Alberta endpoints
 * named in FTSubmit.connect), which cannot be reached from here. It is not those services: it
 * answers each SOAP request with a reply computed from what it received.
 *
 * Start: java stubs/TaxServiceStandIn.java <port> <store file>
 * It makes a certificate for the services' host names with the JDK's keytool in <store file>
 * (password changeit), then listens on <port> (0 picks a free one). FTSubmit reaches it as its
 * HTTPS proxy (-Dhttps.proxyHost/-Dhttps.proxyPort) with <store file> as its trust store: the
 * stand-in answers CONNECT, ends TLS itself and reads the POST. A request sent without CONNECT is
 * read as plain HTTP. A multipart body is split on its boundary; the first part (or the whole
 * body) is the envelope. The reply names the host, path, SOAPAction and Content-Type, the
 * envelope's body element, each further part, and whether each cid: reference matches a part's
 * Content-ID. An envelope that is empty or not well-formed XML gets HTTP 500 with a SOAP fault.
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TaxServiceStandIn {

	static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String strPassword = "changeit";

	public static void main(String[] args) throws Exception
	{
		MakeCertificate(args[1]);
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		FileInputStream storeStream = new FileInputStream(args[1]);
		keyStore.load(storeStream, strPassword.toCharArray());
		storeStream.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, strPassword.toCharArray());
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(kmf.getKeyManagers(), null, null);

		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		System.out.println("TaxServiceStandIn listening on port " + server.getLocalPort());
		while ( true )
		{
			Socket socket = server.accept();
			new Thread(() -> Serve(socket, sslContext)).start();
		}
	}

	//	One self-signed certificate for every host name in FTSubmit.connect, made anew each start
	static void MakeCertificate(String strStore) throws Exception
	{
		new File(strStore).delete();
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
			"-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
			"-dname", "CN=TaxServiceStandIn", "-storetype", "PKCS12", "-keystore", strStore,
			"-storepass", strPassword, "-keypass", strPassword,
			"-ext", "SAN=dns:apps-ct.cra-arc.gc.ca,dns:apps.cra-arc.gc.ca,"
			+ "dns:citsoftwarecert.finance.gov.ab.ca,dns:citnetfile.finance.gov.ab.ca")
			.inheritIO().start();
		if ( process.waitFor() != 0 ) throw new IOException("keytool failed");
	}

	static void Serve(Socket socket, SSLContext sslContext)
	{
		try 
		{
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			String strHead = ReadHead(in);
			if ( strHead.startsWith("CONNECT ") )
			{
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, 
					socket.getInetAddress().getHostAddress(), socket.getPort(), true);
				sslSocket.setUseClientMode(false);
				in = sslSocket.getInputStream();
				out = sslSocket.getOutputStream();
				strHead = ReadHead(in);
			}
			String[] strarrLines = strHead.split("\r\n");
			Map<String, String> headers = ParseHeaders(strarrLines);
			byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
			String[] strarrAnswer = Answer(strarrLines[0].split(" ")[1], headers, new String(body, StandardCharsets.ISO_8859_1));
			byte[] reply = strarrAnswer[1].getBytes(StandardCharsets.UTF_8);
			out.write(("HTTP/1.1 " + strarrAnswer[0] + "\r\nContent-Type: text/xml; charset=UTF-8\r\nContent-Length: " 
				+ reply.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(reply);
			out.flush();
			socket.close();
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}

	//	Reads up to and including the blank line that ends an HTTP head
	static String ReadHead(InputStream in) throws IOException
	{
		StringBuilder strBuilder = new StringBuilder();
		int nByte;
		while ( !strBuilder.toString().endsWith("\r\n\r\n") && (nByte = in.read()) != -1 )
			strBuilder.append((char) nByte);
		return strBuilder.toString();
	}

	//	Header lines "Name: value" by lower-case name; lines without a colon are skipped
	static Map<String, String> ParseHeaders(String[] strarrLines)
	{
		Map<String, String> headers = new HashMap<String, String>();
		for ( String strLine : strarrLines )
		{
			int nColon = strLine.indexOf(':');
			if ( nColon > 0 ) headers.put(strLine.substring(0, nColon).trim().toLowerCase(), strLine.substring(nColon + 1).trim());
		}
		return headers;
	}

	//	Returns the status line's code and text, and the SOAP reply
	static String[] Answer(String strPath, Map<String, String> headers, String strBody)
	{
		String strContentType = headers.getOrDefault("content-type", "");
		List<String[]> parts = new ArrayList<String[]>();
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(strContentType);
		if ( strContentType.startsWith("multipart/") && boundary.find() )
		{
			String[] strarrChunks = strBody.split(Pattern.quote("--" + boundary.group(1)), -1);
			for ( int i = 1; i < strarrChunks.length && !strarrChunks[i].startsWith("--"); i++ )
			{
				String strChunk = strarrChunks[i].replaceFirst("^\r\n", "").replaceFirst("\r\n$", "");
				int nSplit = strChunk.indexOf("\r\n\r\n");
				parts.add(nSplit < 0 ? new String[] { strChunk, "" } 
					: new String[] { strChunk.substring(0, nSplit), strChunk.substring(nSplit + 4) });
			}
		}
		else
			parts.add(new String[] { "", strBody });

		String strEnvelope = parts.isEmpty() ? "" : parts.get(0)[1];
		Element root = null;
		String strReason = strEnvelope.trim().isEmpty() ? "The envelope is empty." : "";
		try 
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			if ( strReason.isEmpty() )
				root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(strEnvelope.getBytes(StandardCharsets.ISO_8859_1))).getDocumentElement();
		} 
		catch (Exception ex) 
		{
			strReason = "The envelope is not well-formed XML: " + ex.getMessage();
		}
		if ( root == null )
			return new String[] { "500 Internal Server Error", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<soap:Envelope xmlns:soap=\"" + SOAP11 
				+ "\"><soap:Body><soap:Fault>\r\n<faultcode>soap:Client</faultcode>\r\n<faultstring>" + Escape(strReason) 
				+ "</faultstring>\r\n</soap:Fault></soap:Body></soap:Envelope>\r\n" };

		String strNamespace = root.getNamespaceURI() == null ? SOAP11 : root.getNamespaceURI();
		StringBuilder strReply = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<soap:Envelope xmlns:soap=\"" 
			+ Escape(strNamespace) + "\"><soap:Body><StandInReply>\r\n");
		strReply.append("<Host>" + Escape(headers.getOrDefault("host", "")) + "</Host>\r\n");
		strReply.append("<Path>" + Escape(strPath) + "</Path>\r\n");
		strReply.append("<SOAPAction>" + Escape(headers.getOrDefault("soapaction", "")) + "</SOAPAction>\r\n");
		strReply.append("<ContentType>" + Escape(strContentType) + "</ContentType>\r\n");
		strReply.append("<BodyElement>" + Escape(BodyElement(root)) + "</BodyElement>\r\n");

		List<String> contentIds = new ArrayList<String>();
		for ( int i = 1; i < parts.size(); i++ )
		{
			Map<String, String> partHeaders = ParseHeaders(parts.get(i)[0].split("\r\n"));
			String strContentId = partHeaders.getOrDefault("content-id", "").replaceAll("^<|>$", "");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(partHeaders.getOrDefault("content-disposition", ""));
			contentIds.add(strContentId);
			strReply.append("<Part index=\"" + i + "\" contentId=\"" + Escape(strContentId) + "\" contentType=\"" 
				+ Escape(partHeaders.getOrDefault("content-type", "")) + "\" name=\"" + Escape(name.find() ? name.group(1) : "") 
				+ "\" size=\"" + parts.get(i)[1].length() + "\"/>\r\n");
		}
		Matcher reference = Pattern.compile("cid:([^\"'\\s<>]+)").matcher(strEnvelope);
		while ( reference.find() )
		{
			int nPart = contentIds.indexOf(reference.group(1));
			strReply.append("<Reference cid=\"" + Escape(reference.group(1)) + "\" part=\"" + (nPart < 0 ? "none" : String.valueOf(nPart + 1)) + "\"/>\r\n");
		}
		strReply.append("</StandInReply></soap:Body></soap:Envelope>\r\n");
		return new String[] { "200 OK", strReply.toString() };
	}

	//	"{namespace}name" of the first element in the envelope's Body, or "none"
	static String BodyElement(Element root)
	{
		for ( Node node = root.getFirstChild(); node != null; node = node.getNextSibling() )
		{
			if ( node instanceof Element && "Body".equals(node.getLocalName()) )
			{
				for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
				{
					if ( child instanceof Element )
						return "{" + (child.getNamespaceURI() == null ? "" : child.getNamespaceURI()) + "}" + child.getLocalName();
				}
			}
		}
		return "none";
	}

	static String Escape(String strText)
	{
		return strText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
