/*
 * Collects one advertisement from a SAX XML stream into a single AdsItem. startElement raises the
 * flag for a recognised element, characters appends text to the matching field while that flag is
 * up, and endElement lowers it. The three callbacks therefore share the flags and the one item.
 * Every matching element in the document adds to the same item, so repeated elements concatenate
 * their text. getAdsData is read after parsing ends.
 */
package com.brinodor.pasangmata.parser;

import com.brinodor.pasangmata.items.AdsItem;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/*
 <item>
 <image/>
 </item>
 <item>
 <text>Sed Ex Aut Eum Quia Minus Ab Ipsum Fugiat. Sed Incidunt Ducim.</text>
 </item>
 <item>
 <url/>
 </item>
 <item>
 <email/>
 </item>
 <item>
 <urlfile/>
 </item>
 <item>
 <msisdn/>
 </item>
 */
public class AdsHandler extends DefaultHandler {

    /**
     * Each flag is true only between the start and end tag of its element. When none is true,
     * characters discards the text, such as whitespace between items.
     */
    private boolean isImage = false;
    private boolean isText = false;
    private boolean isUrl = false;
    private boolean isEmail = false;
    private boolean isUrlFile = false;
    private boolean isMsisdn = false;

    private final String IMAGE = "image";
    private final String TEXT = "text";
    private final String URL = "url";
    private final String EMAIL = "email";
    private final String URL_FILE = "urlfile";
    private final String MSISDN = "msisdn";

    private AdsItem data = new AdsItem();

    public AdsHandler() {

    }

    /**
     * Matches on localName, which SAX fills only when the parser is namespace-aware. Unrecognised
     * elements leave every flag unchanged.
     */
    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        if (localName.equals(IMAGE)) {
            isImage = true;
        } else if (localName.equals(TEXT)) {
            isText = true;
        } else if (localName.equals(URL)) {
            isUrl = true;
        } else if (localName.equals(EMAIL)) {
            isEmail = true;
        } else if (localName.equals(URL_FILE)) {
            isUrlFile = true;
        } else if (localName.equals(MSISDN)) {
            isMsisdn = true;
        }

    }

    @Override
    public void characters(char ch[], int start, int length) throws SAXException {
        // SAX may deliver an element's text in several chunks; each one is appended.
        String value = new String(ch, start, length);
        // Because this is an else-if chain, if two flags are up at once (for example text nested
        // inside image), the text goes only to the field that comes first in this order.
        if (isImage) {
            // Only zero-length chunks are skipped, so whitespace inside a tracked element is
            // appended as is.
            if (!value.equals("")) {
                data.setUrlAdsImage(data.getUrlAdsImage() + value);
            }
        } else if (isText) {
            if (!value.equals("")) {
                data.setAdsText(data.getAdssText() + value);
            }
        } else if (isUrl) {
            if (!value.equals("")) {
                data.setUrl(data.getUrl() + value);
            }
        } else if (isEmail) {
            if (!value.equals("")) {
                data.setEmail(data.getEmail() + value);
            }
        } else if (isUrlFile) {
            if (!value.equals("")) {
                data.setUrlFile(data.getUrlFile() + value);
            }
        } else if (isMsisdn) {
            if (!value.equals("")) {
                data.setMsisdn(data.getMsisdn() + value);
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        if (localName.equals(IMAGE)) {
            isImage = false;
        } else if (localName.equals(TEXT)) {
            isText = false;
        } else if (localName.equals(URL)) {
            isUrl = false;
        } else if (localName.equals(EMAIL)) {
            isEmail = false;
        } else if (localName.equals(URL_FILE)) {
            isUrlFile = false;
        } else if (localName.equals(MSISDN)) {
            isMsisdn = false;
        }
    }

    public AdsItem getAdsData() {
        return data;
    }

}
