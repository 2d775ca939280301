/*
 * Makes the Content-IDs that tie an eDoc envelope's xop:Include references to their attachment
 * parts. Each ID is used as is after "cid:" and as the part's Content-ID header, and is put in the
 * envelope through String.replaceAll, so it holds only letters, digits, '-', '.' and '@'.
 */
import java.util.UUID;

public class ContentIdGenerator {

	//	A new unique Content-ID on each call, such as "3f0c...-9b1e@ftsubmit"
	public static String getContentId()
	{
		return UUID.randomUUID().toString() + "@ftsubmit";
	}
}
