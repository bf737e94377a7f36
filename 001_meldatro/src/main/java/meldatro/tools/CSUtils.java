/*
 * Static helpers for loading and saving: turning a string into a URL, reading all bytes from a URL
 * and writing a file, parsing and pretty-printing JDOM documents, and splitting long text into
 * 76-character lines inside an element and joining it again.
 */
package meldatro.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * URLs, files and XML documents.
 */
public class CSUtils {
    private static final int LINE_LENGTH = 76;

    /**
     * A URL string as it is, else a file path (relative or absolute) as a file URL.
     */
    public static URL string2URL(String s) {
        try {
            // The scheme needs at least two characters before the colon, so "http:..." becomes a
            // URL while a drive path such as "C:\fw.hex" falls through to the file branch, as does
            // any string the URL constructor rejects.
            if (s.matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*"))
                return new URL(s);
        } catch (MalformedURLException e) {
        }
        try {
            return new File(s).toURI().toURL();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public static byte[] getBytesFromFile(URL url) throws IOException {
        InputStream in = url.openStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // Copies until read returns -1 at end of stream; the stream is closed even on error.
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    public static void writeBytesToFile(File file, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    public static Document readXMLDoc(byte[] data) throws IOException {
        try {
            return new SAXBuilder().build(new ByteArrayInputStream(data));
        } catch (JDOMException e) {
            // Parse errors become IOException with only the message.
            throw new IOException(e.getMessage());
        }
    }

    public static byte[] writeXMLDoc(Document doc) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            new XMLOutputter(Format.getPrettyFormat()).output(doc, out);
        } catch (IOException e) {
            // cannot happen on a byte array
        }
        return out.toByteArray();
    }

    /**
     * The text in lines of 76 characters, so the XML stays readable.
     */
    public static Element encodeLongElement(String name, char[] text) {
        // Starts with a newline and ends each chunk with one: 100 characters give a newline, 76
        // characters, a newline, 24 characters and a newline.
        StringBuilder sb = new StringBuilder("\n");
        for (int i = 0; i < text.length; i += LINE_LENGTH)
            sb.append(text, i, Math.min(LINE_LENGTH, text.length - i)).append('\n');
        return new Element(name).setText(sb.toString());
    }

    public static String decodeLongElement(Element e) {
        // Strips all whitespace, undoing the line breaks, so it suits only text in which
        // whitespace has no meaning.
        return e.getText().replaceAll("\\s", "");
    }
}
