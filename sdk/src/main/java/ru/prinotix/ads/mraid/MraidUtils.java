/*
 * Injects the MRAID JavaScript bridge into creative HTML before the creative is shown. The script
 * is read once from a class-path resource and cached in a static field. insertMraidScript then
 * tries three placements in order: inside the first head tag, in a new head after the html tag, or
 * in a new document around the fragment.
 */
package ru.prinotix.ads.mraid;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.prinotix.ads.InputStreamUtils;

public class MraidUtils {

	/**
	 * The optional group needs white space after the tag name, so "<header>" does not match but
	 * "<head lang=x>" does. Case is ignored.
	 */
	private static final Pattern HEAD_TAG = Pattern.compile("<head(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);
	private static final Pattern HTML_TAG = Pattern.compile("<html(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);

	/**
	 * Cached script text. It is filled on first use under the class lock and never reset.
	 */
	private static String mraidScript;

	/**
	 * Puts the MRAID bridge (the resource mraid.js beside this class) into the creative as an
	 * inline script: right after the opening head tag, or in a new head right after the opening
	 * html tag. A fragment without an html tag is wrapped in a minimal document.
	 */
	public static String insertMraidScript(String html) {
		String script = "<script type=\"text/javascript\">\n" + getMraidScript() + "\n</script>";

		Matcher head = HEAD_TAG.matcher(html);
		if (head.find()) {
			// head.end() is the index just past the tag's '>', so the script becomes the head's
			// first child. For "<html><head>" the head tag starts at 6 and the script goes in at
			// 12.
			return new StringBuilder(html).insert(head.end(), script).toString();
		}
		Matcher htmlTag = HTML_TAG.matcher(html);
		if (htmlTag.find()) {
			return new StringBuilder(html).insert(htmlTag.end(), "<head>" + script + "</head>").toString();
		}
		return "<!DOCTYPE html><html><head>" + script + "</head><body>" + html + "</body></html>";
	}

	/**
	 * Synchronized, so concurrent first calls read the resource only once. When the resource is
	 * missing or unreadable, the cache stays null and every call throws IllegalStateException
	 * again.
	 */
	private static synchronized String getMraidScript() {
		if (mraidScript == null) {
			InputStream input = MraidUtils.class.getResourceAsStream("mraid.js");
			if (input == null) {
				throw new IllegalStateException("Resource mraid.js not found beside " + MraidUtils.class.getName());
			}
			try {
				mraidScript = InputStreamUtils.toString(input);
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read mraid.js", e);
			}
		}
		return mraidScript;
	}
}
