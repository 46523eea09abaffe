/*
 * Writes the public constructors and methods of a class, looked up by name, into a text file, one
 * per CRLF-terminated line. If the output file can't be created or opened, the method returns
 * silently. A failure to load the class is written into the file instead, and once the stream is
 * open it is flushed and closed in finally.
 */
package it.medieval.library.common;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public final class ClassDumper {
	
	public static final void dump(final String class_name, final String output_file) {
		final FileOutputStream f;
		final String f_name = output_file;
		
		try {
			final File tmp = new File(f_name);
			if (!tmp.exists()) {
				tmp.createNewFile();
			}
			
			// Opens without append, so an existing file is overwritten.
			f = new FileOutputStream(tmp);
			
		} catch (Throwable t) {
			return;
		}
		
		try {
			final Class<?> c = Class.forName(class_name);
			final Constructor<?>[] cc;
			final Method[] mm;
			
			if (c != null) {
				cc = c.getConstructors();
				
				f.write("Constructors>\r\n".getBytes()); //$NON-NLS-1$
				for (Constructor<?> constructor : cc) {
					f.write(("+ " + constructor.toString() + "\r\n").getBytes()); //$NON-NLS-1$ //$NON-NLS-2$
				}
				
				// getMethods includes inherited public methods as well as the declared ones.
				mm = c.getMethods();
				
				f.write("\r\nMethods>\r\n".getBytes()); //$NON-NLS-1$
				for (Method method : mm) {
					f.write(("- " + method.toString() + "\r\n").getBytes()); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			
		} catch (Throwable t) {
			// write the error into the dump
			try {
				f.write(t.toString().getBytes());
			} catch (Throwable t2) {
				// ignore any error
			}
		} finally {
			try {
				f.flush();
				f.close();
			} catch (Throwable t) {
				// ignore any error
			}
		}
	}
}
