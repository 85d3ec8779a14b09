package kr.co.norverio.x2framework.datapath;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.PropertyResourceBundle;

/**
 * A properties-backed bundle that holds each byte of the file as one char, for X2Message to decode.
 * The constructor throws IOException if the stream cannot be read.
 */
public class X2ResourceBundle extends PropertyResourceBundle {

    public X2ResourceBundle(InputStream stream) throws IOException {
	super(new InputStreamReader(stream, "ISO-8859-1"));
    }
}
