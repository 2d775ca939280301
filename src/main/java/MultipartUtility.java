/*
 * Builds and sends one HTTP POST: either a single body, or a multipart/related message whose parts
 * are separated by a boundary built from the current time. It also keeps a text copy of everything
 * it writes. Init must run first, because it sets the headers and opens the output stream.
 * addEnvelope and addFilePart then write part headers through the PrintWriter and raw bytes
 * directly to the underlying stream, and finish closes the body and reads the reply. Every write
 * is mirrored into m_strRequestLog by SaveRequest, which GetRequest returns.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This utility class provides an abstraction layer for sending multipart HTTP
 * POST requests to a web server.
 * 
 */
public class MultipartUtility {
	private String boundary;
	private static final String LINE_FEED = "\r\n";
	private HttpURLConnection httpConn;
	private String charset;
	private OutputStream outputStream;
	private PrintWriter writer;
	/**
	 * True only when the content type given to Init contains "multipart"; otherwise no boundary
	 * lines are written and the envelope is the whole body.
	 */
	private boolean m_bMultipart = true;
	private String m_strRequestLog = "";
	private String m_strHeader = "";

	public void Init(String requestURL, String charset, String strContentType) throws IOException {
		Utils.SaveLog(">MultipartUtility Starts");

		this.charset = charset;
		
		// This decision also controls whether addEnvelope and finish write boundary lines.
		m_bMultipart = strContentType.contains("multipart");
		// creates a unique boundary based on time stamp
		boundary = "===" + System.currentTimeMillis() + "===";

		URL url = new URL(requestURL);
		httpConn = (HttpURLConnection) url.openConnection();
		httpConn.setUseCaches(false);
		httpConn.setDoOutput(true);
		httpConn.setDoInput(true);
		if ( m_bMultipart )
			strContentType = strContentType.replaceAll("boundaryStr", boundary);
		httpConn.setRequestProperty("Content-Type", strContentType);
		httpConn.setRequestProperty("SOAPAction", requestURL);

		httpConn.setRequestMethod("POST");
		// The headers are captured before getOutputStream connects, because HttpURLConnection
		// refuses to report request properties once it is connected. finish appends this snapshot
		// to the request log as an XML comment.
		m_strHeader = "<!-- " + httpConn.getRequestProperties().toString() + " -->";
		Utils.SaveLog(">setRequestMethod Post");

		outputStream = httpConn.getOutputStream();
		Utils.SaveLog(">httpConn getOutputStream");
		
		// With autoflush on, the writer and outputStream share one stream. Each method flushes the
		// writer before writing raw bytes so that headers and data stay in order.
		writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
		Utils.SaveLog(">MultipartUtility done");
	}

	public void addEnvelope(String strXmlEnv, String strContentType, String strContentId) throws IOException {
		Utils.SaveLog(">addEnvelope starts: " + strContentType);

		byte[] byArray = strXmlEnv.getBytes(charset);
		
		if ( m_bMultipart )
		{
			// A part header is the boundary line, Content-Type, an optional Content-ID with binary
			// transfer encoding, and then a blank line that separates headers from the body.
			writer.append("--" + boundary).append(LINE_FEED);
			SaveRequest("--" + boundary + LINE_FEED);
	
			writer.append("Content-Type: " + strContentType).append(LINE_FEED);
			SaveRequest("Content-Type: " + strContentType + LINE_FEED);
			
			if ( strContentId.length() > 0 )
			{
				writer.append("Content-ID: " + strContentId).append(LINE_FEED);

				writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
				
				SaveRequest("Content-ID: " + strContentId + LINE_FEED);
				SaveRequest("Content-Transfer-Encoding: binary" + LINE_FEED);
				
			}
	
			writer.append(LINE_FEED);
			writer.flush();
			SaveRequest(LINE_FEED);
		}
		
		// The envelope bytes go straight to outputStream, not through the writer; the writer was
		// flushed above so its part headers come first.
		outputStream.write(byArray);
		outputStream.flush();
		SaveRequest(strXmlEnv);

		if ( m_bMultipart )
		{
			writer.append(LINE_FEED);
			writer.flush();
			SaveRequest(LINE_FEED);
		}
		
		Utils.SaveLog(">addEnvelope done");
	}
	
	/**
	 * Adds a upload file section to the request
	 * @param uploadFile a File to be uploaded
	 * @param strContentId Content-ID of the part, empty for none
	 * @throws IOException
	 */
	public void addFilePart(File uploadFile, String strContentId) throws IOException {
		Utils.SaveLog(">addFilePart starts: " + uploadFile.getPath());
		
		// Writes the same part-header layout as addEnvelope, but with the fixed type
		// application/octet-stream. An empty strContentId leaves out the Content-ID and encoding
		// lines.
		writer.append("--" + boundary).append(LINE_FEED);
		SaveRequest("--" + boundary + LINE_FEED);

		writer.append("Content-Type: application/octet-stream").append(LINE_FEED);
		SaveRequest("Content-Type: application/octet-stream" + LINE_FEED);
		
		if ( strContentId.length() > 0 )
		{
			writer.append("Content-ID: " + strContentId).append(LINE_FEED);
			writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);

			SaveRequest("Content-ID: " + strContentId + LINE_FEED);
			SaveRequest("Content-Transfer-Encoding: binary" + LINE_FEED);
		}
		
		writer.append(LINE_FEED);
		writer.flush();
		SaveRequest(LINE_FEED);
		
		FileInputStream inputStream = new FileInputStream(uploadFile);
		try
		{
			byte[] buffer = new byte[4096];
			int bytesRead = -1;
			// The file is copied in 4096-byte chunks, and each chunk is also appended to the request
			// log as text.
			while ((bytesRead = inputStream.read(buffer)) != -1) 
			{
				outputStream.write(buffer, 0, bytesRead);
				SaveRequest(new String(buffer, 0, bytesRead));
			}

			outputStream.flush();
		}
		finally
		{
			inputStream.close();
		}

		writer.append(LINE_FEED);
		writer.flush();
		SaveRequest(LINE_FEED);
		Utils.SaveLog(">addFilePart done");
	}

	/**
	 * Adds a form field to the request
	 * @param name field name
	 * @param value field value
	 */
	public void addFormField(String name, String value) {
		// Unlike the other writers, this method and addHeaderField do not call SaveRequest, so
		// their output does not appear in GetRequest.
		writer.append("--" + boundary).append(LINE_FEED);
		writer.append("Content-Disposition: form-data; name=\"" + name + "\"")
				.append(LINE_FEED);
		writer.append("Content-Type: text/plain; charset=" + charset).append(
				LINE_FEED);
		writer.append(LINE_FEED);
		writer.append(value).append(LINE_FEED);
		writer.flush();
	}
	
	/**
	 * Adds a header field to the request.
	 * @param name - name of the header field
	 * @param value - value of the header field
	 */
	public void addHeaderField(String name, String value) {
		writer.append(name + ": " + value).append(LINE_FEED);
		writer.flush();
	}
	
	/**
	 * Completes the request and receives response from the server.
	 * @return the response body, or the error body if the server
	 * did not return status OK
	 * @throws IOException
	 */
	public String finish() throws IOException {
		Utils.SaveLog(">finish() starts");
		String response = "";

		// Flushing first pushes any buffered part text out before the closing boundary is
		// appended.
		writer.flush();	//	Saved to outputStream to be followed
		if ( m_bMultipart )
		{
			// The closing delimiter is the boundary followed by "--", and it ends the multipart
			// body.
			writer.append("--" + boundary + "--");
			SaveRequest("--" + boundary + "--");
		}
		
		// Closing the writer also closes outputStream, which completes the request body;
		// getResponseCode below then sends it and waits for the reply.
		writer.close();
		SaveRequest(LINE_FEED + m_strHeader);
		
		// checks server's status code first
		int status = httpConn.getResponseCode();
		if (status == HttpURLConnection.HTTP_OK) 
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), charset));
			String line = null;
			while ((line = reader.readLine()) != null) 
			{
				// On status 200 the lines are joined with no separators, so the line breaks of the
				// reply are lost.
				response += line;
			}
			reader.close();
			httpConn.disconnect();
		} 
		else 
		{
			//	Read the response or error body
			BufferedReader br = null;
			// Other 1xx to 3xx statuses are read from the normal input stream, and 4xx and 5xx
			// from the error stream. These lines are kept with CRLF endings.
			if (100 <= status && status <= 399) 
				br = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), charset));
			else
				br = new BufferedReader(new InputStreamReader(httpConn.getErrorStream(), charset));

			String line = null;
			StringBuffer theText = new StringBuffer();
			while ((line = br.readLine()) != null) 
			{
				theText.append(line + "\r\n");
			}
			response = theText.toString();
			br.close();
			httpConn.disconnect();
		}

		Utils.SaveLog(">finish() done with Status: " + status);
		return response;
	}

	public void SaveRequest(String strSrc) throws IOException 
	{
		// The log grows for the life of the object and holds the body text, including file
		// contents, plus the header snapshot added by finish.
		m_strRequestLog += strSrc;
	}

	public String GetRequest() throws IOException 
	{
		return m_strRequestLog;		
	}
		
}
