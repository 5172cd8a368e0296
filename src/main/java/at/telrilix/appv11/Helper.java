/*
 * Splits a raw query string on '&' and keeps each parameter's name, up to its first '=',
 * URL-decoded.
 */
package at.telrilix.appv11;

import android.net.Uri;

import java.util.LinkedHashSet;
import java.util.Set;

public class Helper {

	/** The decoded names of a query string's parameters, in their order; none for a null or empty query. */
	public static Set<String> getQueryParameterNames(String query) {
		Set<String> names = new LinkedHashSet<String>();
		if (query == null || query.length() == 0) return names;
		for (String parameter : query.split("&")) {
			int end = parameter.indexOf('=');
			// A name repeated in the query is kept once, at its first place; for
			// "kategorie%20neu=a%26b" the name is "kategorie neu".
			names.add(Uri.decode(end < 0 ? parameter : parameter.substring(0, end)));
		}
		return names;
	}
}
