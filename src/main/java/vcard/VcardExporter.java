/*
 * Each exportNext call takes the next id given to open and builds the whole card in a
 * StringBuilder from queries on the person's row, phones and e-mail methods. It then writes the
 * card to the output in one UTF-8 write. open must come first, and isDone tells when the ids run
 * out. Any failure while building or writing is caught, stored for getLastError and reported as
 * false. close ends the shared output stream after the last card.
 */
package vcard;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes people of the contacts provider of before API 5 (android.provider.Contacts) to a stream as
 * vCard 2.1, one contact per exportNext: name, phones, e-mails and, when asked, the photo.
 */
@SuppressWarnings("deprecation")
public final class VcardExporter {
	private final ContentResolver resolver;
	private final OutputStream output;
	/**
	 * Contact ids given to open; null until then, or when open got null.
	 */
	private int[] ids;
	/**
	 * Index of the next id to export; exportNext advances it.
	 */
	private int next;
	/**
	 * Text of the latest failure; a later success does not clear it.
	 */
	private String lastError;

	public VcardExporter(final ContentResolver resolver, final OutputStream output, final int flags) {
		this.resolver = resolver;
		this.output = output;
	}

	public final boolean open(final int[] ids) {
		this.ids = ids;
		next = 0;
		if (ids == null) lastError = "No contacts given.";
		return (ids != null);
	}

	public final boolean isDone() {
		// True with no ids, so a caller's loop stops at once after a failed open.
		return (ids == null) || (next >= ids.length);
	}

	public final String getLastError() {
		return lastError;
	}

	public final void close() throws IOException {
		output.close();
	}

	// The first flag is not read here. strip keeps only digits, '+', '*' and '#' of a number;
	// replacePlus writes '+' as "00".
	public final boolean exportNext(final boolean unused, final boolean photo, final boolean strip, final boolean replacePlus) {
		// next is advanced before any query, so a contact that fails is skipped and the next call
		// moves on.
		final Uri person = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, ids[next++]);
		final StringBuilder sb = new StringBuilder("BEGIN:VCARD\r\nVERSION:2.1\r\n");
		Cursor c = null;
		try {
			c = resolver.query(person, new String[] { Contacts.People.NAME }, null, null, null);
			// An absent row or a null name still yields empty N and FN lines.
			final String name = ((c != null) && c.moveToFirst() && !c.isNull(0)) ? c.getString(0) : "";
			if (c != null) c.close();
			sb.append("N:").append(name).append("\r\nFN:").append(name).append("\r\n");
			c = resolver.query(Uri.withAppendedPath(person, Contacts.People.Phones.CONTENT_DIRECTORY), new String[] { Contacts.Phones.NUMBER, Contacts.Phones.TYPE }, null, null, null);
			while ((c != null) && c.moveToNext()) {
				final int type = c.getInt(1);
				// Types other than mobile and work are written as home numbers.
				sb.append((type == Contacts.Phones.TYPE_MOBILE) ? "TEL;CELL:" : ((type == Contacts.Phones.TYPE_WORK) ? "TEL;WORK:" : "TEL;HOME:"));
				// A null number becomes the text "null" through String.valueOf. With strip and
				// replacePlus set, "+39 (02) 123" gives "003902123": spaces and brackets are
				// dropped and '+' becomes "00".
				for (char ch : String.valueOf(c.getString(0)).toCharArray()) {
					if (!strip || Character.isDigit(ch) || (ch == '+') || (ch == '*') || (ch == '#')) sb.append((replacePlus && (ch == '+')) ? "00" : String.valueOf(ch));
				}
				sb.append("\r\n");
			}
			// Closed here because c is reused for the next query; the finally block closes
			// whatever c holds last.
			if (c != null) c.close();
			c = resolver.query(Uri.withAppendedPath(person, Contacts.People.ContactMethods.CONTENT_DIRECTORY), new String[] { Contacts.ContactMethods.DATA }, Contacts.ContactMethods.KIND + "=?", new String[] { Integer.toString(Contacts.KIND_EMAIL) }, null);
			while ((c != null) && c.moveToNext()) {
				sb.append("EMAIL;INTERNET:").append(c.getString(0)).append("\r\n");
			}
			if (photo) {
				final InputStream is = Contacts.People.openContactPhotoInputStream(resolver, person);
				if (is != null) {
					final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					final byte[] buf = new byte[4096];
					int read;
					while ((read = is.read(buf)) > 0) bytes.write(buf, 0, read);
					is.close();
					// The photo bytes go on one Base64 line with no wrapping, followed by an extra
					// blank line.
					sb.append("PHOTO;ENCODING=BASE64;TYPE=JPEG:").append(Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).append("\r\n\r\n");
				}
			}
			sb.append("END:VCARD\r\n");
			// The card is written only once every part has been read, so a failure earlier leaves
			// nothing of this contact in the output.
			output.write(sb.toString().getBytes("UTF-8"));
			return true;
		} catch (Throwable e) {
			lastError = e.toString();
			return false;
		} finally {
			if (c != null) c.close();
		}
	}
}
