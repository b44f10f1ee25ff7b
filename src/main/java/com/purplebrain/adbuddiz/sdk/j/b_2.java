/*
 * Parses a VAST XML response into a document object and builds a follow-up metadata request from
 * an extension's URL. The static a(c) opens the request's stream and parses it with external
 * entities disabled where the parser allows. It maps each failure to a b exception carrying an
 * error code, then wraps the first top-level VAST element. The instance a(...) uses the f held in
 * a_4, which the constructor sets, to build the new request.
 */
package com.purplebrain.adbuddiz.sdk.j;

import com.purplebrain.adbuddiz.sdk.f.a.a.c;
import com.purplebrain.adbuddiz.sdk.f.a.f;
import com.purplebrain.adbuddiz.sdk.j.a.a;
import com.purplebrain.adbuddiz.sdk.j.a.b;
import com.purplebrain.adbuddiz.sdk.j.b.a.d;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class b_2 extends Object {

    public f a_4;
    public com.purplebrain.adbuddiz.sdk.j.b.a_2 b = null;
    public List c_3 = new ArrayList();

    public b_2(com.purplebrain.adbuddiz.sdk.f.a.a_2 bgp,
               com.purplebrain.adbuddiz.sdk.j.b.a_2 vastDocument) {
        // Throws ClassCastException at construction when bgp is not an f.
        this.a_4 = (f) bgp;
        this.b = vastDocument;
    }

    public static com.purplebrain.adbuddiz.sdk.j.b.a_2 a(c request) throws b {
        com.purplebrain.adbuddiz.sdk.j.b.a_2 vastDocument = null;
        InputStream is = null;
        Document xmlDocument;
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // keep external entities out of the parsed document
            try {
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // feature not supported by this parser
            }
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

            is = com.purplebrain.adbuddiz.sdk.e.c.a(com.purplebrain.adbuddiz.sdk.a_2.a(), request);
            xmlDocument = documentBuilder.parse(is);
        } catch (SAXException e) {
            // SAXException maps to XML_PARSING_ERROR and IOException to UNDEFINED_ERROR. The
            // Throwable catch comes last, so any other failure, such as a
            // ParserConfigurationException from newDocumentBuilder, is also reported as
            // XML_PARSING_ERROR.
            throw new b(a.XML_PARSING_ERROR, e);
        } catch (IOException e) {
            throw new b(a.UNDEFINED_ERROR, e);
        } catch (Throwable e) {
            throw new b(a.XML_PARSING_ERROR, e);
        } finally {
            try {
                is.close();
            } catch (Throwable e) {
                // void
            }
        }

        // Only the document's direct children are scanned, and the first one named VAST wins; if
        // there is none the method returns null rather than throwing.
        NodeList childNodes = xmlDocument.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            if ("VAST".equals(childNodes.item(i).getNodeName())) {
                vastDocument = new com.purplebrain.adbuddiz.sdk.j.b.a_2(childNodes.item(i));
                break;
            }
        }

        return vastDocument;
    }

    public final c a(com.purplebrain.adbuddiz.sdk.j.b.a.a source) throws MalformedURLException {
        d extension = (d) source;
        // A malformed URL from f() propagates to the caller as MalformedURLException.
        URL url = new URL(extension.f());

        return new com.purplebrain.adbuddiz.sdk.f.a.a.e(a_4, com.purplebrain.adbuddiz.sdk.f.a.a.d.META_DATA, false,
                com.purplebrain.adbuddiz.sdk.f.e.BOTH, url);
    }
}
