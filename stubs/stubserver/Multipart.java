/*
 * Part of the replacement server (stubs/): reads a multipart/form-data request body, as the app's
 * backend would for the contribution upload (HttpMultiPartPost). Stands in for the multipart parser
 * of the real backend.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

class Multipart {

	static class Part {
		String name;
		String filename;
		byte[] data;

		String text() {
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	/** Parts by field name; empty when the content type names no boundary. */
	static Map<String, Part> parse(String contentType, byte[] body) {
		Map<String, Part> parts = new HashMap<>();
		String boundary = null;
		if (contentType != null) {
			for (String p : contentType.split(";")) {
				p = p.trim();
				if (p.startsWith("boundary=")) {
					boundary = p.substring(9).replace("\"", "");
				}
			}
		}
		if (boundary == null) {
			return parts;
		}
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			// "--" after the delimiter ends the body
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2; // CRLF after the delimiter
			int next = indexOf(body, delim, start);
			if (next < 0) {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd < 0 || headEnd > next) {
				break;
			}
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			Part part = new Part();
			for (String line : head.split("\r\n")) {
				if (line.toLowerCase().startsWith("content-disposition:")) {
					part.name = param(line, "name");
					part.filename = param(line, "filename");
				}
			}
			int dataEnd = next - 2; // CRLF before the next delimiter
			int dataStart = headEnd + 4;
			part.data = new byte[Math.max(0, dataEnd - dataStart)];
			System.arraycopy(body, dataStart, part.data, 0, part.data.length);
			if (part.name != null) {
				parts.put(part.name, part);
			}
			pos = next;
		}
		return parts;
	}

	private static String param(String line, String key) {
		for (String p : line.split(";")) {
			p = p.trim();
			if (p.startsWith(key + "=")) {
				return p.substring(key.length() + 1).replace("\"", "");
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer:
		for (int i = from; i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (data[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
