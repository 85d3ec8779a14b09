package kr.co.norverio.x2framework.datapath;

import java.io.IOException;
import java.io.InputStream;
import java.util.PropertyResourceBundle;

/**
 * A properties-backed bundle. The constructor throws IOException if the stream cannot be read.
 */
public class X2ResourceBundle extends PropertyResourceBundle {

    public X2ResourceBundle(InputStream stream) throws IOException {
	super(stream);
    }
}
