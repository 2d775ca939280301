/*
 * Tests of FTSubmit's jobs against the stand-in for the tax web services (stubs/TaxServiceStandIn),
 * which this class starts. FTSubmit runs as a user runs it: main in a child JVM, reaching the
 * stand-in as its HTTPS proxy and trusting the stand-in's certificate. Output paths hold a
 * backslash, as main requires, so the files it writes are named "<folder>/x\<name>".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FTSubmitTest {

	static final String strJava = System.getProperty("java.home") + "/bin/java";
	static final String strStore = "target/standin-test.p12";
	static Process standIn;
	static int nPort;

	/**
	 * A new folder for each test, so files from one test are never seen by the next.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void StartStandIn() throws Exception
	{
		standIn = new ProcessBuilder(strJava, "stubs/TaxServiceStandIn.java", "0", strStore)
			.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String strLine = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
		// The port is the last word, e.g. "TaxServiceStandIn listening on port 51234" gives 51234.
		nPort = Integer.parseInt(strLine.substring(strLine.lastIndexOf(' ') + 1));
	}

	@AfterClass
	public static void StopStandIn()
	{
		standIn.destroy();
	}

	//	Runs FTSubmit's main in a child JVM through the given proxy port; returns its exit code. The
	//	JVM's default charset, ISO-8859-1, differs from the UTF-8 that FTSubmit declares.
	static int Run(int nProxyPort, String... args) throws Exception
	{
		// The classes must already be compiled into target/classes.
		List<String> command = new ArrayList<String>(Arrays.asList(strJava, "-Djava.awt.headless=true", "-Dfile.encoding=ISO-8859-1",
			"-Dhttps.proxyHost=127.0.0.1", "-Dhttps.proxyPort=" + nProxyPort, "-Djavax.net.ssl.trustStore=" + strStore,
			"-Djavax.net.ssl.trustStorePassword=changeit", "-cp", "target/classes", "FTSubmit"));
		command.addAll(Arrays.asList(args));
		// Output is merged and discarded so the child never blocks on a full pipe; waitFor returns
		// its exit code.
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
	}

	//	Submits the source with the given type, year and mode; returns the output file's text
	String Submit(String strSource, String strType, String strYear, String strMode) throws Exception
	{
		assertEquals(0, Run(nPort, strSource, Output(), strType, strYear, strMode));
		return Read("out.xml");
	}

	String Output()
	{
		// The backslash is part of the file name, so this is one file directly in the temporary
		// folder.
		return folder.getRoot() + "/x\\out.xml";
	}

	String Read(String strName) throws IOException
	{
		// Decoded as UTF-8 whatever the child JVM's default charset was.
		return new String(Files.readAllBytes(Paths.get(folder.getRoot() + "/x\\" + strName)), "UTF-8");
	}

	@Test
	public void SinglePartPostsEnvelopeAndSavesPlainFilesInDebug() throws Exception
	{
		String strReply = Submit("stubs/request.xml", "e", "2023", "debug");
		assertTrue(strReply, strReply.contains("<Host>apps-ct.cra-arc.gc.ca</Host><Path>/ebci/pfeo/ws/services/FileReturnService?wsdl</Path>"
			+ "<SOAPAction>https://apps-ct.cra-arc.gc.ca/ebci/pfeo/ws/services/FileReturnService?wsdl</SOAPAction>"
			+ "<ContentType>text/xml; charset=UTF-8</ContentType><BodyElement>{urn:standin:sample}FileReturn</BodyElement>"));
		assertFalse(strReply.contains("<Part "));
		// The saved request must begin with the envelope but may carry more after it.
		assertTrue(Read("request-e.xml").startsWith(Utils.ReadTextFile("stubs/request.xml")));
		assertEquals(strReply, Read("response-e.xml"));
		// Non-ASCII text goes out and comes back in the declared charset
		File envelope = folder.newFile("accented.xml");
		Utils.WriteTextFile(envelope.getPath(), Utils.ReadTextFile("stubs/request.xml").replace("FileReturn", "D\u00e9claration"));
		strReply = Submit(envelope.getPath(), "e", "2023", "debug");
		assertTrue(strReply, strReply.contains("<BodyElement>{urn:standin:sample}D\u00e9claration</BodyElement>"));
	}

	@Test
	public void ProductionModeUsesProductionHostAndScramblesSavedFiles() throws Exception
	{
		String strReply = Submit("stubs/request.xml", "e", "2023", "production");
		assertTrue(strReply, strReply.contains("<Host>apps.cra-arc.gc.ca</Host>"));
		// Production mode must not leave the envelope or the reply readable in the saved files.
		assertFalse(Read("request-e.xml").contains("FileReturn"));
		assertFalse(Read("response-e.xml").contains("StandInReply"));
	}

	@Test
	public void AttachmentsFollowTheEnvelopeInOrder() throws Exception
	{
		String strReply = Submit("stubs/attachments.txt", "t", "2023", "debug");
		assertTrue(strReply, strReply.contains("<Path>/ebci/tgif/t2ws/services/T2FileReturnService?wsdl</Path>"
			+ "<SOAPAction>https://apps-ct.cra-arc.gc.ca/ebci/tgif/t2ws/services/T2FileReturnService?wsdl</SOAPAction>"
			+ "<ContentType>multipart/related; boundary=&quot;===") && strReply.contains("===&quot;; type=&quot;text/xml&quot;</ContentType>"
			+ "<BodyElement>{urn:standin:sample}FileDocuments</BodyElement>"
			+ "<Part index=\"1\" contentId=\"\" contentType=\"application/octet-stream\" name=\"\" size=\"" + new File("stubs/attachment1.txt").length() + "\"/>"
			+ "<Part index=\"2\" contentId=\"\" contentType=\"application/octet-stream\" name=\"\" size=\"" + new File("stubs/attachment2.txt").length() + "\"/>"
			+ "</StandInReply>"));
	}

	@Test
	public void EDocReferencesMatchTheirParts() throws Exception
	{
		String strReply = Submit("stubs/attachments.txt", "c", "2023", "debug");
		assertTrue(strReply, strReply.contains("<Path>/ebci/awsc/tdd/ws/2023/CertTestEDocService</Path>"));
		assertTrue(strReply, strReply.contains("type=&quot;application/xop+xml&quot;; start-info=&quot;text/xml&quot;</ContentType>"));
		// Sized 3 so slots 1 and 2 match the part numbers; slot 0 is unused.
		String[] strarrIds = new String[3];
		for ( int i = 1; i <= 2; i++ )
		{
			String strPart = "<Part index=\"" + i + "\" contentId=\"";
			int nStart = strReply.indexOf(strPart) + strPart.length();
			strarrIds[i] = strReply.substring(nStart, strReply.indexOf('"', nStart));
			assertFalse(strarrIds[i].isEmpty());
			assertTrue(strReply, strReply.contains("<Reference cid=\"" + strarrIds[i] + "\" part=\"" + i + "\"/>"));
		}
		assertFalse(strarrIds[1].equals(strarrIds[2]));
		assertFalse(strReply.contains("part=\"none\""));
		// The envelope part carries its own Content-ID and the XOP type
		assertTrue(Read("request-c.xml").contains("Content-Type: application/xop+xml; charset=UTF-8; type=\"text/xml\"\r\nContent-ID: "));
	}

	@Test
	public void ErrorBodyOrConnectionFailureBecomesTheOutput() throws Exception
	{
		File empty = folder.newFile("empty.xml");
		String strReply = Submit(empty.getPath(), "e", "2023", "debug");
		assertTrue(strReply, strReply.contains("<faultstring>The envelope is empty.</faultstring>\r\n"));

		// Binding and closing port 0 yields a port with nothing listening, so the proxy connection
		// is refused.
		ServerSocket closed = new ServerSocket(0);
		int nClosedPort = closed.getLocalPort();
		closed.close();
		assertEquals(0, Run(nClosedPort, "stubs/request.xml", Output(), "e", "2023", "debug"));
		assertTrue(Read("out.xml"), Read("out.xml").contains("Connection refused"));
		assertTrue(Read("response-e.xml").startsWith("java.net.ConnectException"));
		// The log line comes after SaveLog's time stamp and its space.
		assertTrue(Read("ftsubmit.log").contains(" Connect error: Connection refused"));
	}

	@Test
	public void WrongArgumentsExitWithCodeOne() throws Exception
	{
		// Five arguments instead of six.
		assertEquals(1, Run(nPort, "stubs/request.xml", Output(), "e", "2023"));
		String strNoBackslash = folder.getRoot() + "/out.xml";
		assertEquals(1, Run(nPort, "stubs/request.xml", strNoBackslash, "e", "2023", "debug"));
		// Nothing is written, not even the log, so both argument checks run before any file is
		// opened.
		assertEquals(0, folder.getRoot().list().length);
	}

	@Test
	public void SessionLogStartsAnewEachRun() throws Exception
	{
		Submit("stubs/request.xml", "e", "2023", "debug");
		Submit("stubs/request.xml", "e", "2023", "debug");
		String[] strarrLines = Read("ftsubmit.log").split("\r\n");
		assertTrue(strarrLines[0].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} Version=.*-bit"));
		// Exactly one "Version=" after two runs shows the second run replaced the first run's log
		// rather than appending to it.
		assertEquals(1, Read("ftsubmit.log").split("Version=").length - 1);
		for ( String strLine : strarrLines ) assertTrue(strLine, strLine.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} .+"));
		assertTrue(strarrLines[strarrLines.length - 1].endsWith(" FTSubmit Done"));
	}

	@Test
	public void MultipartUtilityWritesFormAndHeaderFieldsOutsideTheRequestLog() throws Exception
	{
		// MultipartUtility logs through SaveLog in this JVM, so the log path is pointed at a
		// temporary file first.
		Utils.m_strLogFile = folder.newFile("multipart.log").getPath();
		File attachment = new File("stubs/attachment1.txt");
		MultipartUtility multipart = new MultipartUtility();
		multipart.Init("http://localhost:" + nPort + "/ebci/test", "UTF-8", "multipart/related; boundary=\"boundaryStr\"; type=\"text/xml\"");
		multipart.addEnvelope(Utils.ReadTextFile("stubs/request.xml"), "text/xml; charset=UTF-8", "");
		multipart.addFilePart(attachment, "part-1");
		multipart.addFormField("note", "value");
		multipart.addHeaderField("X-Name", "v");
		String strReply = multipart.finish();
		assertTrue(strReply, strReply.contains("<Path>/ebci/test</Path>"));
		assertTrue(strReply, strReply.contains("<Part index=\"1\" contentId=\"part-1\" contentType=\"application/octet-stream\" name=\"\" size=\"" + attachment.length() + "\"/>"));
		// The header field lands in the form part's body, so its size is "value\r\nX-Name:
		// v".length(), 5 + 2 + 9 = 16.
		assertTrue(strReply, strReply.contains("<Part index=\"2\" contentId=\"\" contentType=\"text/plain; charset=UTF-8\" name=\"note\" size=\"" + "value\r\nX-Name: v".length() + "\"/>"));
		String strRequest = multipart.GetRequest();
		// The request record holds the file part's Content-ID but not the form field's value.
		assertTrue(strRequest.contains("Content-ID: part-1\r\n") && !strRequest.contains("value"));
		// The record is the body from the first boundary to the closing one, followed by a comment
		// listing the request headers, SOAPAction among them.
		assertTrue(strRequest, strRequest.matches("(?s)--===\\d+===\r\n.*--===\\d+===--\r\n<!-- \\{.*SOAPAction=\\[http://localhost:" + nPort + "/ebci/test\\].* -->"));
		assertTrue(Utils.ReadTextFile(Utils.m_strLogFile).contains(" >finish() done with Status: 200\r\n"));
	}

	@Test
	public void YearLengthPicksTheServiceForTypesAAndO() throws Exception
	{
		// For type a, a four-digit year selects the delivery service and a two-digit year the T2
		// service; type o switches from the certification service to the notice of assessment
		// service in production.
		assertTrue(Submit("stubs/request.xml", "a", "2023", "debug").contains("<Path>/ebci/awsc/tdd/ws/2023/CertTestDeliveryService</Path>"));
		assertTrue(Submit("stubs/request.xml", "a", "23", "debug").contains("<Path>/ebci/awsc/tdd/ws/23/CertTestT2Service</Path>"));
		assertTrue(Submit("stubs/request.xml", "o", "2023", "debug").contains("<Path>/ebci/awsc/tdd/ws/2023/CertTestNOAService</Path>"));
		assertTrue(Submit("stubs/request.xml", "o", "2023", "production").contains("<Path>/ebci/awsc/tdd/ws/2023/NoticeOfAssessmentService</Path>"));
	}

	@Test
	public void ContentTypeFollowsTheType() throws Exception
	{
		String strReply = Submit("stubs/request.xml", "b", "2023", "debug");
		assertTrue(strReply, strReply.contains("<Host>citsoftwarecert.finance.gov.ab.ca</Host>"));
		// Type b goes to the Alberta certification host as SOAP 1.2, and type w sends text/xml
		// with no charset.
		assertTrue(strReply, strReply.contains("<ContentType>application/soap+xml; charset=UTF-8</ContentType>"));
		assertTrue(Submit("stubs/request.xml", "w", "2023", "debug").contains("<ContentType>text/xml</ContentType>"));
	}
}
