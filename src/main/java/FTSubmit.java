/*
 * Sends one prepared request to a remote web service chosen by a one-letter type and a year, then
 * writes the server's reply to the output file. main checks the five arguments and takes the
 * working folder from the output path. It then starts a log there and calls connect. connect reads
 * the source file, picks the endpoint and sets up TLS, then drives a MultipartUtility through
 * Init, addEnvelope, any addFilePart calls and finish, in that order. The result comes back
 * through the one-element strReturns array, and main saves that text whether it is a reply or an
 * error message.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.swing.JOptionPane;

public class FTSubmit {

	//	Settings of the submission
	static boolean bSaveLog = true;
	/**
	 * Picks the test endpoints in connect and also leaves the saved request and response files
	 * unscrambled; only the "debug" mode argument sets it.
	 */
	static boolean bTestWSDL = false;
	/**
	 * The output file's folder with its trailing backslash, set in main before anything is logged.
	 * connect also builds the request-, response- and log file paths from it.
	 */
	static String strTempDir = "";
	
	//	Arguments: source file, output file, submission type, year, mode ("debug" uses the test services)
	public static void main(String[] args) 
	{
		String strSrcFilePath = "";
		String strOutput = "";
		
		// A wrong argument count exits with code 1 before any log exists, so nothing records the
		// failure.
		if ( args.length != 5) System.exit(1);
		strSrcFilePath = args[0];
		strOutput = args[1];
		String strType = args[2];
		String strYear = args[3];
		if ( args[4].equals("debug") )
		{
			bSaveLog = true;
			bTestWSDL = true;
		}	

		// The output path must contain a backslash; for example "C:\\work\\out.xml" gives
		// strTempDir "C:\\work\\", while "out.xml" alone shows the dialog and exits with code 1.
		int nIndex = strOutput.lastIndexOf("\\");
		if ( -1 != nIndex ) strTempDir = strOutput.substring(0, nIndex) + "\\";
		else 
		{
			JOptionPane.showMessageDialog(null, "Output file path is wrong.", 
				"FutureTax Submission", JOptionPane.INFORMATION_MESSAGE);
			System.exit(1);
		}
		
		//	Start a new session log file
		Utils.m_strLogFile = strTempDir + "ftsubmit.log";
		try 
		{
			// Every later step logs to this file, so failing to write it ends the run with code 3
			// rather than continuing without a log.
			Utils.WriteTextFile(Utils.m_strLogFile,
				Utils.GetCurrentTime() + " Version=" + System.getProperty("java.version")
				+ ", " + System.getProperty("sun.arch.data.model") + "-bit" + "\r\n");
		}
		catch (Exception ex) 
		{
			JOptionPane.showMessageDialog(null, "Java Save " + Utils.m_strLogFile + " failed: " + ex.getMessage() + ".", 
				"FutureTax Submission", JOptionPane.INFORMATION_MESSAGE);
			System.out.println(ex.getMessage());
			System.exit(3);
		}

		// A one-element array acts as an out-parameter: connect fills slot 0 with either the reply
		// body or the exception message.
		String[] strReturns = new String[1];
		// The boolean result is not read here; whatever text connect left in strReturns[0] is
		// saved below, so an error message also ends up in the output file.
		connect(strSrcFilePath, strReturns, strType, strYear, strOutput);
		//	Save response 
		try 
		{
			//	write the response to the output file
			Utils.WriteTextFile(strOutput, strReturns[0]);
			// The existence check catches a write that returned without throwing but produced no
			// file; that case shows a dialog and still exits with code 0.
			if ( !Utils.PathExists(strOutput))
			{
				JOptionPane.showMessageDialog(null, "Java Response is not saved.", 
						"FutureTax Submission", JOptionPane.INFORMATION_MESSAGE);
			}
			else
			{
				Utils.SaveLog("FTSubmit Done");
			}
		} 
		catch (Exception ex) 
		{
			JOptionPane.showMessageDialog(null, "Java Save response error: " + ex.getMessage() + ".", 
				"FutureTax Submission", JOptionPane.INFORMATION_MESSAGE);
			System.out.println(ex.getMessage());
			System.exit(3);
		} 
		System.exit(0);
	}

	/**
	 * Returns true once a reply has been received and logged, and false if any exception escaped
	 * the request steps. In both cases strReturns[0] is set.
	 */
	public static boolean connect(String strSrcFilePath, String[] strReturns, String strType, String strYear, String strOutput) 
	{
		
		try 
		{
			// A logging failure here is only reported; the submission still goes ahead.
			Utils.SaveLog("connect() starts: s=" + strSrcFilePath + " o=" + strOutput
				+" t=" + strType + " y=" + strYear);
		} 	
		catch (Exception ex) 
		{
			JOptionPane.showMessageDialog(null, "Java Append " + Utils.m_strLogFile + " failed: " + ex.getMessage() + ".", 
				"FutureTax Submission", JOptionPane.INFORMATION_MESSAGE);
			System.out.println(ex.getMessage());
		}

		String charset = "UTF-8";
		
		//	Select target URL
		String strWebService = "";
		// Types t, d and c send attachments as a multipart body; c also marks the parts with XOP
		// Content-IDs (bEDoc). b and w change only the single-part content type further down.
		boolean bAttachment = strType.equals("t") || strType.equals("d") || strType.equals("c");
		boolean bAT1 = strType.equals("b");					//	b: Alberta CIT NetFile
		boolean bWAC = strType.equals("w");
		boolean bEDoc = strType.equals("c");
		if ( bTestWSDL )
		{
			if (strType.equals("e") )
				strWebService = "https://apps-ct.cra-arc.gc.ca/ebci/pfeo/ws/services/FileReturnService?wsdl";
			else if (strType.equals("n") )
				strWebService = "https://apps-ct.cra-arc.gc.ca/ebci/pfno/ws/services/FileReturnService?WSDL";
			else if ( strType.equals("t") || strType.equals("d") || strType.equals("w") )
				strWebService = "https://apps-ct.cra-arc.gc.ca/ebci/tgif/t2ws/services/T2FileReturnService?wsdl";
			else if ( strType.equals("b"))	//	Alberta CIT NetFile
				strWebService = "https://citsoftwarecert.finance.gov.ab.ca/CITNetFile-PublicWebServices-context-root/CITReturnFilingSoap12HttpPort?WSDL";
			else if ( strType.equals("f") )
				strWebService = "https://apps-ct.cra-arc.gc.ca/ebci/efes/frrms/ws/services/FileFormService?wsdl";
			else if ( strType.equals("p") )
				strWebService = "https://apps-ct.cra-arc.gc.ca/ebci/rjpt/epads_ws/services/PadService?wsdl";
			else if ( strType.equals("a") )
			{
				// For types a and o the year becomes part of the path, and its length chooses the
				// service: a four-character year such as "2023" selects one service name, and any
				// other length selects the T2 service.
				strWebService = "https://apps-ct.cra-arc.gc.ca/ebci/awsc/tdd/ws/" + strYear;
				if ( strYear.length() == 4 )
					strWebService += "/CertTestDeliveryService";
				else
					strWebService += "/CertTestT2Service";
			}	
			else if ( strType.equals("o") )
			{
				strWebService = "https://apps-ct.cra-arc.gc.ca/ebci/awsc/tdd/ws/" + strYear;
				if ( strYear.length() == 4 )
					strWebService += "/CertTestNOAService";
				else
					strWebService += "/CertTestT2Service";
			}
			else if ( strType.equals("r") )
				strWebService = "https://apps-ct.cra-arc.gc.ca/ebci/klco/webservices/services/ERC59Service?wsdl";
			else if ( strType.equals("u") )
				strWebService = "https://apps-ct.cra-arc.gc.ca/ebci/tdws/esub/services/TRISWebService?wsdl";
			else if ( strType.equals("c") )
				strWebService = "https://apps-ct.cra-arc.gc.ca/ebci/awsc/tdd/ws/" + strYear + "/CertTestEDocService";
					
		}
		else
		{
			if ( strType.equals("e") )
				strWebService = "https://apps.cra-arc.gc.ca/ebci/pfeo/ws/services/FileReturnService?wsdl";
			else if ( strType.equals("n") )
				strWebService = "https://apps.cra-arc.gc.ca/ebci/pfno/ws/services/FileReturnService?WSDL";
			else if ( strType.equals("t") || strType.equals("d") || strType.equals("w") )
				strWebService = "https://apps.cra-arc.gc.ca/ebci/tgif/t2ws/services/T2FileReturnService?wsdl";
			else if ( strType.equals("b") )	//	Alberta CIT NetFile
				strWebService = "https://citnetfile.finance.gov.ab.ca/CITNetFile-PublicWebServices-context-root/CITReturnFilingSoap12HttpPort?WSDL";
			else if ( strType.equals("f") )
				strWebService = "https://apps.cra-arc.gc.ca/ebci/efes/frrms/ws/services/FileFormService?wsdl";
			else if ( strType.equals("p") )
				strWebService = "https://apps.cra-arc.gc.ca/ebci/rjpt/epads_ws/services/PadService?wsdl";
			else if ( strType.equals("a") )
			{
				// The same year-length rule as the test branch: four characters pick the first
				// service name, anything else the T2 variant.
				if ( strYear.length() == 4 )
					strWebService = "https://apps.cra-arc.gc.ca/ebci/awsc/tdd/ws/" + strYear + "/TaxDataDeliveryService";
				else
					strWebService = "https://apps.cra-arc.gc.ca/ebci/awsc/tdd/ws/" + strYear + "/T2TaxDataDeliveryService";
			}	
			else if ( strType.equals("o") )
			{
				if ( strYear.length() == 4 )
					strWebService = "https://apps.cra-arc.gc.ca/ebci/awsc/tdd/ws/" + strYear + "/NoticeOfAssessmentService";
				else
					strWebService = "https://apps.cra-arc.gc.ca/ebci/awsc/tdd/ws/" + strYear + "/T2NoticeOfAssessmentService";
			}	
			else if ( strType.equals("r") )
				strWebService = "https://apps.cra-arc.gc.ca/ebci/klco/webservices/services/ERC59Service?wsdl";
			else if ( strType.equals("u") )
				strWebService = "https://apps.cra-arc.gc.ca/ebci/tdws/esub/services/TRISWebService";
			else if ( strType.equals("c") )
				strWebService = "https://apps.cra-arc.gc.ca/ebci/awsc/tdd/ws/" + strYear + "/EDocService";
		}
		
		//	Read the request data; with attachments the source holds the envelope
		//	followed by the attachment file paths, separated by '|'
		String xmlString = "";
		String[] strarrTransfer = {""};
		if (bAttachment) 
		{
			String strContents = Utils.ReadTextFile(strSrcFilePath);
			// The source text is split on '|': element 0 is the SOAP envelope, and elements 1
			// onward are the attachment file paths, so "env|a.pdf|b.pdf" gives one envelope and
			// two attachments.
			strarrTransfer = strContents.split("\\|");
			xmlString = strarrTransfer[0];
		}
		else
		{
			xmlString = Utils.ReadTextFile(strSrcFilePath);
		}

		//	Special treatment on setting protocols to TLS1.2
		try 
		{
			// These system properties are set before any connection is opened, so that the HTTPS
			// connection made in Init picks them up.
			System.setProperty("jsse.enableSNIExtension", "false");
			System.setProperty("java.net.useSystemProxies", "true");

			System.setProperty("https.protocols", "TLSv1.2");
			Utils.SaveLog("Set protocols TLSv1.2");

			String strContentType = "";
			if ( bAttachment )
			{
				// The literal "boundaryStr" is a placeholder that Init replaces with the real
				// boundary. For eDoc the result reads multipart/related; boundary="...";
				// type="application/xop+xml"; start-info="text/xml".
				strContentType = "multipart/related; boundary=\"boundaryStr\"; type=";
				if ( bEDoc )
					strContentType += "\"application/xop+xml\"; start-info=";
				strContentType += "\"text/xml\"";
			}
			else
			{
				// Example: type b gives "application/soap+xml; charset=UTF-8", type w gives plain
				// "text/xml" with no charset, and every other single-part type gives "text/xml;
				// charset=UTF-8".
				strContentType = ( bAT1 ? "application/soap+xml" : "text/xml") + (bWAC ? "" : ("; charset=" + charset));
			}	
			MultipartUtility multipart = new MultipartUtility();

			//	Install the socket factory, certificates are checked by the default trust managers
			try 
			{
				// Passing null key and trust managers to init makes JSSE use its defaults. The
				// factory must be installed before Init opens the connection, because only
				// connections created afterwards use it. If this setup fails, it is only logged
				// and the JVM's existing factory is used.
				SSLContext sslContext = SSLContext.getInstance("SSL");
				sslContext.init(null, null, new SecureRandom());
				HttpsURLConnection.setDefaultSSLSocketFactory(new SSLSocketFactoryWrapper(sslContext.getSocketFactory()));
		
				Utils.SaveLog("default certificate validation");
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				Utils.SaveLog("SSL socket factory setup failed: " + e.getMessage());
			}
			
			// Init opens the connection and its output stream, so everything after this point
			// writes straight into the request body.
			multipart.Init(strWebService, charset, strContentType);
			Utils.SaveLog("web service=" + strWebService);
			
			String[] strarrContentId = {""};
			String strContentId = "";
			String strContentIdSave = "";
			
			//	To generate content id
			if ( bEDoc )
			{
				// Each attachment i (from 1) gets a fresh Content-ID, which is filled into the
				// empty href of the xop:Include under the element marked "i". For example, for i=1
				// the text "1"><xop:Include href="" becomes "1"><xop:Include href="cid:<id>". The
				// quotes around i stop "1" from matching "11".
				for ( int i = 1; i < strarrTransfer.length; i++ )
				{
					strContentId = ContentIdGenerator.getContentId();
					xmlString = xmlString.replaceAll("\"" + i + "\"><xop:Include href=\"\"", "\"" + i + "\"><xop:Include href=\"cid:" + strContentId + "\"");
					strContentIdSave += strContentId + "|";
				}
				// strarrContentId[i-1] now holds the ID that was placed in the envelope for
				// attachment i, which the addFilePart loop below depends on.
				strarrContentId = strContentIdSave.split("\\|");
			}
			
			if ( bEDoc )
			{
				strContentId = ContentIdGenerator.getContentId();
				// The envelope part reuses strContentType, which Init has already sent as the
				// request header. Only eDoc gives the envelope its own Content-ID and an XOP type.
				strContentType = "application/xop+xml; charset=" + charset + "; type=\"text/xml\"";
			}
			else
			{
				strContentId = "";
				strContentType = "text/xml; charset=" + charset;
			}
			multipart.addEnvelope(xmlString, strContentType, strContentId);

			if ( bAttachment )
			{
				for ( int i = 1; i < strarrTransfer.length; i++ )
				{
					File file = new File( strarrTransfer[i] );
					// Attachments are written in the same order as their paths in the source file,
					// so each file lines up with the Content-ID placed in the envelope for its
					// index.
					multipart.addFilePart(file, bEDoc ? strarrContentId[i-1] : "");
				}	
			}
			
			// finish sends the request and returns the body even for error statuses, so reaching
			// this line does not mean the server accepted the submission.
			String response = multipart.finish();
			strReturns[0] = response;

			//	Save request and response, obfuscated outside of test mode
			if ( bSaveLog )
			{
				try 
				{
					String strRequest = multipart.GetRequest();
					// Outside test mode, each character of the saved request and response is XORed
					// with nEncrypt. Applying the same XOR again restores the text.
					int nEncrypt = 18;
					if ( !bTestWSDL )
					{
						StringBuilder strBuilder = new StringBuilder(strRequest);
						for (int i = 0; i < strBuilder.length(); i++)
							strBuilder.setCharAt(i, (char) (strBuilder.charAt(i) ^ nEncrypt));
						strRequest = strBuilder.toString();
						strBuilder = new StringBuilder(response);
						for (int i = 0; i < strBuilder.length(); i++)
							strBuilder.setCharAt(i, (char) (strBuilder.charAt(i) ^ nEncrypt));
						response = strBuilder.toString();
					}
					// These files are named by type, so each run overwrites the previous files for
					// the same type in strTempDir.
					Utils.WriteTextFile(strTempDir + "request-" + strType + ".xml", strRequest);
					Utils.WriteTextFile(strTempDir + "response-" + strType + ".xml", response);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					Utils.SaveLog("Failed to save request/response files: " + e.getMessage());
				}
			}

			
			Utils.SaveLog("connect() done");
			return true;
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
			
			// The exception message becomes the text main writes to the output file.
			strReturns[0] = ex.getMessage();
			
			// save stack trace
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(baos);
			ex.printStackTrace(ps);
			ps.close();
			try 
			{
				Utils.SaveLog("Connect error: " + ex.getMessage());
				// On failure, response-<type>.xml holds the stack trace instead of a server reply.
				Utils.WriteTextFile(strTempDir + "response-" + strType + ".xml", baos.toString());
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				JOptionPane.showMessageDialog(null, "Save Exception error: " + e.getMessage() + ".", 
					"FutureTax Submission", JOptionPane.INFORMATION_MESSAGE);
			}
			return false;
		}
	}

}
