/*
 * SAX callbacks that turn a KML document into a DataSet of Placemarks. startElement sets one
 * boolean per recognised element and starts a fresh text buffer, and endElement clears that flag.
 * characters appends text to the buffer and copies it into the placemark being built, which the
 * Placemark end tag adds to the set. The flags, buffer and current placemark are shared between
 * callbacks, so one handler instance serves one parse at a time, and getParsedData is read after
 * parsing ends.
 */
package com.zalvovo.app.map.kml;

import com.zalvovo.app.persistance.model.elements.Placemark;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class KmlHandler extends DefaultHandler
{
    /**
     * Replaced at each startDocument, so it holds only the most recently parsed document.
     */
    private DataSet dataSet;

    /**
     * These flags mark which element's text characters is currently inside; because characters
     * tests them in an if-else chain, only the first flag that is set is used.
     */
    private boolean tag_name = false;

    private boolean tag_description = false;

    private boolean tag_address = false;

    private boolean tag_coordinates = false;

    private boolean tag_distance = false;

    private boolean tag_unit = false;

    /**
     * Text of the current element, reset at each recognised start tag and shared by all flags.
     */
    private StringBuffer buffer;

    public KmlHandler()
    {
        dataSet = new DataSet();
    }

    public DataSet getParsedData()
    {
        return this.dataSet;
    }

    @Override
    public void startDocument() throws SAXException
    {
        dataSet = new DataSet();
    }

    @Override
    public void endDocument() throws SAXException
    {
        // Nothing to do
    }

    /**
     * Matches on localName, which SAX fills only when the parser is namespace-aware; unlisted
     * elements, and kml itself, change nothing.
     */
    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
    {
        if (localName.equals("kml"))
        {

        }
        else if (localName.equals("Placemark"))
        {
            dataSet.setCurrentPlacemark(new Placemark());
        }
        else if (localName.equals("name"))
        {
            tag_name = true;
            buffer = new StringBuffer();
        }
        else if (localName.equals("description"))
        {
            tag_description = true;
            // Text is collected in a buffer because SAX may deliver one element's text in several
            // characters() calls.
            buffer = new StringBuffer();
        }
        else if(localName.equals("address"))
        {
        	tag_address = true;
        	buffer = new StringBuffer();
        }
        else if (localName.equals("coordinates"))
        {
            tag_coordinates = true;
            buffer = new StringBuffer();
        } 
        else if (localName.equals("value"))
        {
            // A value element is stored as the placemark's distance.
            tag_distance = true;
            buffer = new StringBuffer();
        }
        else if (localName.equals("unit"))
        {
            tag_unit = true;
            buffer = new StringBuffer();
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException
    {
        if (localName.equals("kml"))
        {

        }
        else if (localName.equals("Placemark"))
        {
            // Hands the placemark built since the matching start tag to the data set.
            dataSet.addCurrentPlacemark();
        }
        else if (localName.equals("name"))
        {
            tag_name = false;
        }
        else if (localName.equals("description"))
        {
            tag_description = false;
            // The description is set once at the end tag and left untrimmed, while the address
            // below is trimmed.
            dataSet.getCurrentPlacemark().setDescription(buffer.toString());
        }
        else if(localName.equals("address"))
        {
        	tag_address = false;
        	dataSet.getCurrentPlacemark().setAddress(buffer.toString().trim());
        }
        else if (localName.equals("coordinates"))
        {
            tag_coordinates = false;
        }
        else if (localName.equals("value"))
        {
            tag_distance = false;
        }
        else if (localName.equals("unit"))
        {
            tag_unit = false;
        }
    }

    /**
     * For name, coordinates, value and unit, the setter is called again after each chunk with the
     * whole buffer so far, so the last call leaves the full text; a name delivered as "Ri" and
     * "ver" sets "Ri", then "River".
     */
    @Override
    public void characters(char[] ch, int start, int length)
    {
        if (tag_name)
        {
            // Text that arrives before any Placemark start tag gets a placemark created here, so
            // the setters have a target.
            if (dataSet.getCurrentPlacemark() == null)
            {
                dataSet.setCurrentPlacemark(new Placemark());
            }
            dataSet.getCurrentPlacemark().setTitle(buffer.append(ch, start, length).toString());
        }
        else if (tag_description)
        {
            if (dataSet.getCurrentPlacemark() == null)
            {
                dataSet.setCurrentPlacemark(new Placemark());
            }
            buffer.append(ch, start, length);
        }
        else if(tag_address)
        {
           	if (dataSet.getCurrentPlacemark() == null)
        	{
        		dataSet.setCurrentPlacemark(new Placemark());
        	}
        	buffer.append(ch, start, length);
        }
        else if (tag_coordinates)
        {
            if (dataSet.getCurrentPlacemark() == null)
            {
                dataSet.setCurrentPlacemark(new Placemark());
            }
            dataSet.getCurrentPlacemark().setCoordinates(buffer.append(ch, start, length).toString());
        }
        else if (tag_distance)
        {
            if (dataSet.getCurrentPlacemark() == null)
            {
                dataSet.setCurrentPlacemark(new Placemark());
            }
            dataSet.getCurrentPlacemark().setDistance(buffer.append(ch, start, length).toString());
        }
        else if (tag_unit)
        {
            if (dataSet.getCurrentPlacemark() == null)
            {
                dataSet.setCurrentPlacemark(new Placemark());
            }
            dataSet.getCurrentPlacemark().setUnit(buffer.append(ch, start, length).toString());
        }
    }
}
