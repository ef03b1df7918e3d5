package com.assaabloy.shared.dsr.sargent.config;

import com.assaabloy.shared.dsr.exception.UnrecoverableDsrRuntimeException;
import com.assaabloy.shared.dsr.model.internal.command.DeviceSpecificCommand;
import com.assaabloy.shared.dsr.sargent.config.DoorConfigFilterChain.FilterParamters;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A config filter that works on a set of configuration entities and on the command elements of
 * a device specific command, then hands on to the chain.
 */
public abstract class AbstractConfigFilter<T> implements ConfigFilter<T> {

    /**
     * May change the entities in place; returns the names of the entities to leave out.
     */
    public abstract List<String> doFilter(Set<T> configItems, Map<FilterParamters, Object> map);

    /**
     * May change the command element in place; returns the names of what it removed.
     */
    public abstract List<String> doFilter(Element element, String commandName, Map<FilterParamters, Object> map);

    @Override
    public boolean doFilter(Set<T> configItems, Map<FilterParamters, Object> map, DoorConfigFilterChain<T> chain) {
        chain.addFilteredConfigItems(doFilter(configItems, map));
        chain.doFilter(configItems, map);
        return true;
    }

    /**
     * Filters every command element of the XML and writes the changed XML back to the command.
     */
    @Override
    public boolean doFilter(DeviceSpecificCommand deviceSpecificCommand, Map<FilterParamters, Object> map,
            DoorConfigFilterChain<T> chain) {
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = documentBuilderFactory.newDocumentBuilder()
                    .parse(new InputSource(new StringReader(deviceSpecificCommand.getCommandXml())));
            List<Element> commands = new ArrayList<>();
            NodeList children = document.getDocumentElement().getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    commands.add((Element) children.item(i));
                }
            }
            for (Element command : commands) {
                chain.addFilteredNodes(doFilter(command, command.getNodeName(), map));
            }
            StringWriter xml = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(xml));
            deviceSpecificCommand.setCommandXml(xml.toString());
        } catch (Exception e) {
            throw new UnrecoverableDsrRuntimeException(e);
        }
        chain.doFilter(deviceSpecificCommand, map);
        return true;
    }
}
