// Stands in for the personal-centre app's EncryptReader (com.dralatro.encrypt); that app's cipher is unknown, so the file is read as stored.
package com.dralatro.encrypt;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

/** Reads the personal-centre app's user file. */
public class EncryptReader extends FileInputStream {

	public EncryptReader(String path) throws FileNotFoundException {
		super(path);
	}
}
