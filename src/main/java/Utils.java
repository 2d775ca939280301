/*
 * Static helpers shared by FTSubmit and MultipartUtility: whole-file text reading and writing in
 * UTF-8, the time stamp used in the session log, a path check, and SaveLog, which appends one
 * time-stamped line to the session log named by m_strLogFile.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

	//	Path of the session log; main sets it before anything is logged
	static String m_strLogFile = "";

	//	Replaces the file's contents with strText
	public static void WriteTextFile(String strPath, String strText) throws IOException
	{
		Files.write(Paths.get(strPath), strText.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Returns the whole file as text. connect calls it outside any try, so a file that cannot be
	 * read gives an empty text instead of an exception.
	 */
	public static String ReadTextFile(String strPath)
	{
		try 
		{
			return new String(Files.readAllBytes(Paths.get(strPath)), StandardCharsets.UTF_8);
		} 
		catch (IOException ex) 
		{
			return "";
		}
	}

	public static String GetCurrentTime()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}

	public static boolean PathExists(String strPath)
	{
		return new File(strPath).exists();
	}

	//	Appends "<time> <message>" as one line to the session log
	public static void SaveLog(String strMsg) throws IOException
	{
		FileWriter writer = new FileWriter(m_strLogFile, StandardCharsets.UTF_8, true);
		writer.write(GetCurrentTime() + " " + strMsg + "\r\n");
		writer.close();
	}
}
